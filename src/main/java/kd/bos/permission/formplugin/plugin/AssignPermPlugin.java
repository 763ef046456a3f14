package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The base of the permission-assignment forms (roles, users): the trees of all functions and of
 * the function, field and data permissions assigned, the page-cache helper, and the loading,
 * refreshing, clearing and saving of the field permissions (cached per "entityNum@appId" under
 * "fieldPermCache") and of the old-model data permissions (cached per entity node under
 * "dataPermCache" as {rule JSON, change state}; states 0 unchanged, 1 added, 2 deleted,
 * 3 modified). Subclasses fill in how a permission holder's data is loaded and saved.
 */
public abstract class AssignPermPlugin extends AbstractFormPlugin {
    private static final String CALLBACK_CHOOSE_FIELD = "CallBackId_chooseField";
    private static final String KEY_FIELD_PERM_CACHE = "fieldPermCache";
    private static final String KEY_DATA_PERM_CACHE = "dataPermCache";
    private static final String KEY_HAS_SET_FIELD_PERM = "pageCache_hasSetFieldPerm";
    private static final String KEY_HAS_SET_DATA_PERM = "pageCache_hasSetDataPerm";
    private static final String PREFIX_SHOW_PARAM = "FormShowParam_";

    protected PermPageCacheUtil permPageCacheUtil;
    protected AllFuncPermTreeUtil allFuncPermTreeUtil;
    protected AllFuncPermTreeUtil dataRuleTreeUtil;
    protected UserFuncPermTreeUtil userFuncPermTreeUtil;
    protected TreeView allFuncPermTreeView;
    protected TreeView funcPermTreeView;
    protected TreeView fieldPermTreeView;
    protected TreeView dataPermTreeView;
    protected TreeView dataRuleTreeView;
    /** Whether the old data-permission model is on; the subclass reads the switch. */
    protected boolean hasEnableOldDataRule = false;
    /** The property paths of the entity and the permission item in the data rows. */
    protected String entityIdKey;
    protected String permItemIdKey;

    /** The variables are set up, then the listeners added, on each request. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initialVariable();
        addListener();
    }

    /** The page-cache helper and the trees of the form. */
    protected void initialVariable() {
        this.permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        this.allFuncPermTreeView = getControl("tree_allfunctionperm");
        this.funcPermTreeView = getControl("tree_funcperm");
        this.fieldPermTreeView = getControl("tree_fieldperm");
        this.dataPermTreeView = getControl("tree_dataperm");
    }

    /** The listeners every assignment form has: none beyond its subclass's. */
    protected void addListener() {
    }

    /**
     * Puts what the form was opened with into the page cache: its "FormShowParam_" parameters,
     * the apps the current administrator has in charge (where limited) and an empty data-permission cache.
     */
    protected void loadSomeInfoToPageCache() {
        initializeDataPermCache();
        for (Map.Entry<String, Object> p : getView().getFormShowParameter().getCustomParams().entrySet()) {
            if (p.getKey().startsWith(PREFIX_SHOW_PARAM) && p.getValue() != null) {
                permPageCacheUtil.put(p.getKey(), String.valueOf(p.getValue()));
            }
        }
        List<String> chargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
        if (chargeApps != null && !chargeApps.isEmpty()) {
            permPageCacheUtil.put("pageCache_adminChargeApp", SerializationUtils.toJsonString(chargeApps));
        }
    }

    /** The holder's base information; subclasses fill it. */
    protected void loadBaseInfo() {
    }

    /** The holder's permissions; subclasses fill it. */
    protected void loadPermInfo() {
    }

    /** The holder's stored function permissions. */
    protected DynamicObject[] loadFuncPermInfo(String holderId) {
        return new DynamicObject[0];
    }

    /** Checks the form before a save; true lets it go on. */
    protected boolean validateBeforeSave() {
        return true;
    }

    /** Saves the holder's permissions once the holder itself is saved. */
    protected void save(String holderId) {
    }

    /** Saves the holder's field permissions. */
    protected void saveFieldPerm(String holderId) {
    }

    /** The client calls back what the plug-in asked it to; nothing of the base's. */
    public void clientCallBack(ClientCallBackEvent e) {
    }

    /** Before the form closes; nothing of the base's. */
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /** A field chosen on the field-permission form comes back into the field-permission grid. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (CALLBACK_CHOOSE_FIELD.equals(e.getActionId()) && e.getReturnData() instanceof ListSelectedRowCollection) {
            Map<String, String> fields = new LinkedHashMap<>();
            // a row of the field list is keyed "field||name" ("||base-data entity" after a base-data field)
            for (ListSelectedRow row : (ListSelectedRowCollection) e.getReturnData()) {
                String[] field = String.valueOf(row.getPrimaryKeyValue()).split("\\|\\|");
                fields.put(field[0], field.length > 1 ? field[1] : field[0]);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("fields", fields);
            fillFieldPermListBySelField(map);
        }
    }

    /** A change of a field permission's check box in the grid goes into the cache of the focused entity. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (!"fieldperm_not_allow_query".equals(key) && !"fieldperm_not_allow_edit".equals(key)) {
            return;
        }
        String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
        if (entityInfo == null || entityInfo.length < 2) {
            return;
        }
        for (ChangeData change : e.getChangeSet()) {
            String fieldNum = (String) getModel().getValue("fieldperm_fieldnum", change.getRowIndex());
            modifyFieldPermCache(entityInfo[0], entityInfo[1], fieldNum, key, change.getNewValue());
        }
    }

    /**
     * The focused entity of the tree (the key may carry a "$" suffix): {app id, entity number,
     * entity id}; null where no entity node has the focus.
     */
    protected String[] getFocusEntityInfo(String cacheKey) {
        String treeKey = cacheKey.contains("$") ? cacheKey.substring(0, cacheKey.indexOf('$')) : cacheKey;
        TreeView tv = getControl(treeKey);
        String nodeId = tv == null ? null : tv.getTreeState().getFocusNodeId();
        if (nodeId == null || !nodeId.contains("#entity")) {
            return null;
        }
        return new String[]{AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId), AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId),
                nodeId.substring(0, nodeId.indexOf('|'))};
    }

    /** Marks the form's data changed, as a change of the permissions is one of the holder. */
    protected void recordDataChangeFlag() {
        PermFormCommonUtil.setDataChanged(getModel(), true, true);
    }

    /** Removes every row of the entry. */
    protected void clearAllEntryRow(String entryKey) {
        getModel().deleteEntryData(entryKey);
    }

    /** The page-cache key of the entities with field permissions set (with a suffix where given). */
    protected String getPageCacheSetFieldPermKey(String suffix) {
        return KEY_HAS_SET_FIELD_PERM + (suffix == null ? "" : suffix);
    }

    /** The page-cache key of the entities with data permissions set (with a suffix where given). */
    protected String getPageCacheSetDataPermKey(String suffix) {
        return KEY_HAS_SET_DATA_PERM + (suffix == null ? "" : suffix);
    }

    /**
     * Draws a permission tree from the function permissions: with {@code onlySet} true only the
     * entities with permissions set on that tree, with a search text only the nodes holding it.
     */
    protected void refreshPermTreeView(String searchText, TreeView treeView, Boolean onlySet) {
        if (userFuncPermTreeUtil == null || treeView == null) {
            return;
        }
        Set<String> only = null;
        if (Boolean.TRUE.equals(onlySet)) {
            String key = treeView == dataPermTreeView || "tree_dataperm".equals(treeView.getKey())
                    ? getPageCacheSetDataPermKey(null) : getPageCacheSetFieldPermKey(null);
            only = new HashSet<>(userFuncPermTreeUtil.getHasSetPermEntityKeys(key));
        }
        userFuncPermTreeUtil.showTree(treeView, searchText, only);
    }

    /** Whether the node is in the tree whose node map is cached under the key. */
    @SuppressWarnings("unchecked")
    protected boolean checkIfExistInDataPermTree(String cacheKey, String nodeId) {
        String json = permPageCacheUtil.getBigObject(cacheKey);
        Map<String, Object> nodeMap = StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
        return nodeMap != null && nodeMap.containsKey(nodeId);
    }

    // ---- field permissions ----

    /** The field permissions cached: "entityNum@appId" to the rows of its fields. */
    @SuppressWarnings("unchecked")
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromCache() {
        String json = permPageCacheUtil.get(KEY_FIELD_PERM_CACHE);
        return StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
    }

    protected void setFieldPermInfoToCache(Map<String, List<Map<String, String>>> info) {
        permPageCacheUtil.put(KEY_FIELD_PERM_CACHE, SerializationUtils.toJsonString(info));
    }

    /** Shows the entity's field permissions in the field-permission grid. */
    protected void fillFieldPermListByInfo(String entityKey, Map<String, List<Map<String, String>>> info) {
        List<Map<String, String>> rows = info == null ? null : info.get(entityKey);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        getModel().beginInit();
        for (Map<String, String> row : rows) {
            int i = getModel().createNewEntryRow("list_fieldperm");
            fillRow(i, row);
        }
        getModel().endInit();
        getView().updateView("list_fieldperm");
    }

    private void fillRow(int i, Map<String, String> row) {
        getModel().setValue("fieldperm_fieldnum", row.get("fieldperm_fieldnum"), i);
        getModel().setValue("fieldperm_fieldname", row.get("fieldperm_fieldname"), i);
        getModel().setValue("fieldperm_rowcondition", row.get("fieldperm_rowcondition"), i);
        getModel().setValue("fieldperm_not_allow_query", Boolean.parseBoolean(row.get("fieldperm_not_allow_query")), i);
        getModel().setValue("fieldperm_not_allow_edit", Boolean.parseBoolean(row.get("fieldperm_not_allow_edit")), i);
    }

    /** The name of the field among the entity's fields (field_id, field_name), else its key. */
    protected String findFieldName(List<Map<String, String>> fieldInfoList, String fieldNum) {
        if (fieldInfoList != null) {
            for (Map<String, String> field : fieldInfoList) {
                if (fieldNum != null && fieldNum.equals(field.get("field_id"))) {
                    return field.get("field_name");
                }
            }
        }
        return fieldNum;
    }

    /** Adds the fields chosen (map "fields": key to name) to the focused entity's field permissions and grid. */
    @SuppressWarnings("unchecked")
    protected void fillFieldPermListByEntityCache(Map<String, Object> map, String treeKey, Map<String, List<Map<String, String>>> cache) {
        String[] entityInfo = getFocusEntityInfo(treeKey);
        Map<String, String> fields = (Map<String, String>) map.get("fields");
        if (entityInfo == null || fields == null || cache == null) {
            return;
        }
        List<Map<String, String>> rows = cache.computeIfAbsent(entityInfo[1] + "@" + entityInfo[0], k -> new ArrayList<>());
        Set<String> have = new HashSet<>();
        rows.forEach(r -> have.add(r.get("fieldperm_fieldnum")));
        getModel().beginInit();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (have.contains(field.getKey())) {
                continue;
            }
            Map<String, String> row = new HashMap<>();
            row.put("fieldperm_fieldnum", field.getKey());
            row.put("fieldperm_fieldname", field.getValue());
            row.put("fieldperm_rowcondition", "");
            row.put("fieldperm_not_allow_query", "false");
            row.put("fieldperm_not_allow_edit", "false");
            rows.add(row);
            fillRow(getModel().createNewEntryRow("list_fieldperm"), row);
        }
        getModel().endInit();
        getView().updateView("list_fieldperm");
        recordDataChangeFlag();
    }

    /**
     * Sets a field's check box in the entity's cache: not-allow-query sets the rule "10",
     * not-allow-edit "20", each clearing the other; clearing the one set leaves no rule.
     */
    protected void modifyFieldPermCacheByEntity(Map<String, List<Map<String, String>>> cache, String entityKey, String fieldNum,
                                                String entryFieldKey, Object value) {
        List<Map<String, String>> rows = cache == null ? null : cache.get(entityKey);
        if (rows == null) {
            return;
        }
        boolean on = Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
        for (Map<String, String> row : rows) {
            if (fieldNum != null && fieldNum.equals(row.get("fieldperm_fieldnum"))) {
                boolean query = "fieldperm_not_allow_query".equals(entryFieldKey);
                row.put(entryFieldKey, String.valueOf(on));
                if (on) {
                    row.put(query ? "fieldperm_not_allow_edit" : "fieldperm_not_allow_query", "false");
                }
                row.put("fieldperm_rowcondition", on ? (query ? "10" : "20") : "");
            }
        }
    }

    /** Removes the fields from the focused entity's field permissions and the grid is drawn again. */
    protected void delFieldPermListByEntityCache(List<String> fieldNums, String entityKey, String treeKey,
                                                 Map<String, List<Map<String, String>>> cache) {
        String key = entityKey;
        if (key == null) {
            String[] entityInfo = getFocusEntityInfo(treeKey);
            if (entityInfo == null) {
                return;
            }
            key = entityInfo[1] + "@" + entityInfo[0];
        }
        if (cache == null || cache.get(key) == null) {
            return;
        }
        cache.get(key).removeIf(r -> fieldNums.contains(r.get("fieldperm_fieldnum")));
        clearAllEntryRow("list_fieldperm");
        fillFieldPermListByInfo(key, cache);
        recordDataChangeFlag();
    }

    /** Applies a field's check box to the cache; subclasses say where the cache is. */
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey, Object value) {
    }

    /** Adds the chosen fields; subclasses say where the cache is. */
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
    }

    /** Opens the field list of the focused entity to choose fields for field permissions. */
    protected void showFieldForm(String treeKey) {
        String[] entityInfo = getFocusEntityInfo(treeKey);
        if (entityInfo == null) {
            getView().showTipNotification(kd.bos.permission.cache.helper.ConstantsHelper.getDesc_PleaseChooseEntNodeFirst());
            return;
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true);
        lsp.setCustomParam("paramEntityName", entityInfo[1]);
        lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CHOOSE_FIELD));
        getView().showForm(lsp);
    }

    // ---- data permissions of the old model ----

    /** Makes sure the data-permission cache holds a map. */
    protected void initializeDataPermCache() {
        if (StringUtils.isEmpty(permPageCacheUtil.get(KEY_DATA_PERM_CACHE))) {
            permPageCacheUtil.put(KEY_DATA_PERM_CACHE, SerializationUtils.toJsonString(new HashMap<>()));
        }
    }

    /** Keeps the node's rule and change state in the data-permission cache. */
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
    }

    /** The grid's rule of the node left goes into the cache: state 3 where it differs from the stored one. */
    protected void recordPreviousDataPerm() {
    }

    /** The data permissions cached for every entity node. */
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        return new HashMap<>();
    }

    /** The rule stored for the node; subclasses say whose. */
    protected String loadDataPermFromDb(String focusNodeId) {
        return null;
    }

    /**
     * Compares the grid's rule (under "rule" in the map) with the cached one of the node and keeps
     * it with its change state: a node with no cached rule is added (1), an empty rule of a stored
     * one is deleted (2), another rule modified (3).
     */
    protected void checkAndUpdateDataPermStatus(String nodeId, Map<String, Object> ruleMap) {
        String[] cached = getStrArrFromDataPermissionMap(ruleMap, nodeId);
        FilterGrid grid = getControl("filtergrid_dataperm");
        FilterCondition condition = grid == null ? null : grid.getFilterGridState().getFilterCondition();
        String current = condition == null || condition.getFilterRow().isEmpty() ? null : SerializationUtils.toJsonString(condition);
        String state;
        if (cached == null) {
            state = StringUtils.isEmpty(current) ? null : "1";
        } else if (current != null && current.equals(cached[0])) {
            state = cached[1];
        } else if (StringUtils.isEmpty(current)) {
            state = "1".equals(cached[1]) ? null : "2";
        } else {
            state = "1".equals(cached[1]) ? "1" : "3";
        }
        if (state == null) {
            ruleMap.remove(nodeId);
        } else {
            ruleMap.put(nodeId, new String[]{current, state});
        }
        ruleMap.remove("orgId");
        permPageCacheUtil.put(KEY_DATA_PERM_CACHE, SerializationUtils.toJsonString(ruleMap));
    }

    /** The node's {rule, state} in the map, whether kept as an array or a list. */
    protected String[] getStrArrFromDataPermissionMap(Map<String, Object> map, String nodeId) {
        Object v = map == null ? null : map.get(nodeId);
        if (v instanceof String[]) {
            return (String[]) v;
        }
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            String[] arr = new String[list.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = list.get(i) == null ? null : String.valueOf(list.get(i));
            }
            return arr;
        }
        return null;
    }

    /** The rule of the entity in the data permissions of the ids (perm_dataperm's entitytypelist). */
    protected String queryDataPermDetailById(List<String> dataPermIds, String entityKey) {
        String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
        String appId = entityKey.substring(entityKey.indexOf('@') + 1);
        for (DynamicObject dataPerm : BusinessDataServiceHelper.load("perm_dataperm", "entitytypelist",
                new QFilter[]{new QFilter("id", "in", dataPermIds)})) {
            for (DynamicObject row : dataPerm.getDynamicObjectCollection("entitytypelist")) {
                if (entityNum.equals(row.getString("entitytype")) && appId.equals(row.getString("bizapp"))) {
                    return row.getString("rule");
                }
            }
        }
        return null;
    }

    /** Adds the entity's rule to the data permission and queues it for saving. */
    protected void insertDataPermEntryRow(String appId, String entityNum, String rule, DynamicObject dataPerm, Set<DynamicObject> forSave) {
        DynamicObjectCollection rows = dataPerm.getDynamicObjectCollection("entitytypelist");
        DynamicObject row = rows.addNew();
        row.set("entitytype", entityNum);
        row.set("bizapp", appId);
        row.set("rule", rule);
        forSave.add(dataPerm);
    }

    /** Removes the entity's rule from the data permission; a data permission left with none is queued for deletion. */
    protected void deleteDataPermEntryRow(String appId, String entityNum, DynamicObject dataPerm, Set<DynamicObject> forSave,
                                          Set<String> forDelete) {
        DynamicObjectCollection rows = dataPerm.getDynamicObjectCollection("entitytypelist");
        rows.removeIf(r -> entityNum.equals(r.getString("entitytype")) && appId.equals(r.getString("bizapp")));
        if (rows.isEmpty()) {
            forDelete.add(dataPerm.getString("id"));
        } else {
            forSave.add(dataPerm);
        }
    }

    /** Replaces the entity's rule in the data permission. */
    protected void updateDataPermEntryRow(String appId, String entityNum, String rule, DynamicObject dataPerm, Set<DynamicObject> forSave) {
        for (DynamicObject row : dataPerm.getDynamicObjectCollection("entitytypelist")) {
            if (entityNum.equals(row.getString("entitytype")) && appId.equals(row.getString("bizapp"))) {
                row.set("rule", rule);
            }
        }
        forSave.add(dataPerm);
    }

    /** Links the data permission to the holder; subclasses say which holder. */
    protected void insertObjDataPerm(DynamicObject dataPerm, Set<DynamicObject> forInsert) {
    }

    /** Empties the data-permission filter grid. */
    protected void clearDataPermFilterGrid() {
        FilterGrid grid = getControl("filtergrid_dataperm");
        if (grid != null) {
            grid.SetValue(new FilterCondition());
        }
    }

    /** Shows the rule of the focused data-permission node: the cached one, else the stored one. */
    protected void refreshFilterGrid() {
        String nodeId = dataPermTreeView == null ? null : dataPermTreeView.getTreeState().getFocusNodeId();
        clearDataPermFilterGrid();
        if (nodeId == null || !nodeId.contains("#entity")) {
            return;
        }
        initializeDataPermCache();
        @SuppressWarnings("unchecked")
        Map<String, Object> ruleMap = SerializationUtils.fromJsonString(permPageCacheUtil.get(KEY_DATA_PERM_CACHE), Map.class);
        String[] cached = getStrArrFromDataPermissionMap(ruleMap, nodeId);
        String rule = cached != null ? ("2".equals(cached[1]) ? null : cached[0]) : loadDataPermFromDb(nodeId);
        FilterGrid grid = getControl("filtergrid_dataperm");
        if (grid != null) {
            grid.setEntityNumber(AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId));
            if (rule != null) {
                grid.SetValue(SerializationUtils.fromJsonString(rule, FilterCondition.class));
            }
        }
    }

    /** Shows again the rule of the node after a save. */
    protected void refreshDataPerm(String focusNodeId) {
        permPageCacheUtil.put(KEY_DATA_PERM_CACHE, SerializationUtils.toJsonString(new HashMap<>()));
        refreshFilterGrid();
    }
}
