/*
 * The base of the forms that assign one kind of object (users, roles) to a fixed one (a role, a user)
 * by business dimension. The form shows two grids side by side: with the page-cache flag
 * "pgcache_isleftdim" the dimension members are on the left and the assigned objects on the right,
 * otherwise the objects are on the left and their members on the right; the "dimtab" tabs choose the
 * dimension type, kept in the field "dimtype". Edits are kept in the page cache until saved:
 * "pgcache_loadedAndModifiedDataMap" holds, by left id, the DimUserEdit rows loaded for it with their
 * status; "pgcache_batchAddDataMap" holds right-hand items added for left rows not yet loaded, under
 * the key "kind$leftId$leftId..."; "pgcache_notLoadedButDel_LeftIds" holds "kind$id" of left rows
 * deleted before being loaded. Saving dispatches the form's task, which reads those entries through
 * the page id and stores them; its answer comes back to taskCallBack.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public abstract class MultiDimAssignPermPlugin extends AbstractFormPlugin implements TabSelectListener,
        RowClickEventListener, ItemClickListener {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    private static final String PGCACHE_KEYSWILLBEDELETED = "pgcache_keysWillBeDeleted";
    private static final String PGCACHE_CURITEMKEY = "pgcache_curItemKey";

    /** The kind of the assigned objects ("user", "role"): the prefix of their batch-add items and keys. */
    protected String propKey;
    /** The name of the assigned objects, as messages show it. */
    protected String propName;
    // The keys of the assigned objects' grids, fields and toolbar items, named after their kind.
    protected String LEFT_PROP_ENTRY;
    protected String LEFT_PROP;
    protected String RIGHT_PROP_ENTRY;
    protected String RIGHT_PROP;
    protected String PROP_INCLUDESUBORG;
    protected String PROP_ALL_INCLUDE;
    protected String PROP_ALL_NOTINCLUDE;
    protected String PROP_STARTTIME;
    protected String PROP_ENDTIME;
    protected String BARITEM_LEFT_PROP_ADD;
    protected String BARITEM_LEFT_PROP_DELETE;
    protected String BARITEM_RIGHT_PROP_ADD;
    protected String BARITEM_RIGHT_PROP_DELETE;
    /** Page-cache key prefix of the dimension tabs kept for one left object. */
    protected String PGCACHE_PROPHASDIMTABKEYS;

    /** Names the keys after the kind of the assigned objects. */
    protected void initVariable(String propKey) {
        this.propKey = propKey;
        this.propName = "role".equals(propKey)
                ? ResManager.loadKDString("角色", "MultiDimAssignPermPlugin_0", SYSTEM_TYPE)
                : ResManager.loadKDString("用户", "MultiDimAssignPermPlugin_1", SYSTEM_TYPE);
        LEFT_PROP_ENTRY = "left_" + propKey + "_entry";
        LEFT_PROP = "left_" + propKey;
        RIGHT_PROP_ENTRY = "right_" + propKey + "_entry";
        RIGHT_PROP = "right_" + propKey;
        PROP_INCLUDESUBORG = propKey + "_includesuborg";
        PROP_ALL_INCLUDE = propKey + "_all_include";
        PROP_ALL_NOTINCLUDE = propKey + "_all_notinclude";
        PROP_STARTTIME = propKey + "_starttime";
        PROP_ENDTIME = propKey + "_endtime";
        BARITEM_LEFT_PROP_ADD = "baritem_left_" + propKey + "_add";
        BARITEM_LEFT_PROP_DELETE = "baritem_left_" + propKey + "_delete";
        BARITEM_RIGHT_PROP_ADD = "baritem_right_" + propKey + "_add";
        BARITEM_RIGHT_PROP_DELETE = "baritem_right_" + propKey + "_delete";
        PGCACHE_PROPHASDIMTABKEYS = "pgcache_" + propKey + "HasDimTabKeys";
    }

    /** Listens to the toolbars, the dimension tabs and the four grids. */
    protected void addListener() {
        this.addItemClickListeners("toolbar_left", "toolbar_right", "toolbarap");
        Tab tab = this.getControl("dimtab");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        for (String key : new String[] {LEFT_PROP_ENTRY, RIGHT_PROP_ENTRY, "left_dim_entry", "right_dim_entry"}) {
            EntryGrid grid = this.getControl(key);
            if (grid != null) {
                grid.addRowClickListener(this);
            }
        }
    }

    /** Starts the edit afresh: the layout from the show parameter "isLeftDim", no pending edits. */
    protected void init() {
        Object isLeftDim = this.getView().getFormShowParameter().getCustomParam("isLeftDim");
        this.getPageCache().put("pgcache_isleftdim", String.valueOf(Boolean.parseBoolean(String.valueOf(isLeftDim))));
        this.clearEditCache();
    }

    private void clearEditCache() {
        this.getPageCache().remove(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        this.getPageCache().remove(PGCACHE_BATCHADDDATAMAP);
        this.getPageCache().remove(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        this.getPageCache().remove("pgcache_dataChanged");
        for (String key : this.getJsonList(PGCACHE_KEYSWILLBEDELETED)) {
            this.getPageCache().remove(key);
        }
        this.getPageCache().remove(PGCACHE_KEYSWILLBEDELETED);
    }

    /** Keeps a page-cache key that is to go when the edit starts afresh. */
    protected void recordKeysWillBeDeleted(String key) {
        List<String> keys = this.getJsonList(PGCACHE_KEYSWILLBEDELETED);
        if (!keys.contains(key)) {
            keys.add(key);
            this.getPageCache().put(PGCACHE_KEYSWILLBEDELETED, SerializationUtils.toJsonString(keys));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Tab tab = (Tab)this.getCurControl("dimtab");
        this.getModel().setValue("dimtype", tab.getCurrentTab());
    }

    private boolean isLeftDim() {
        return Boolean.parseBoolean(this.getPageCache().get("pgcache_isleftdim"));
    }

    private String leftEntryKey() {
        return this.isLeftDim() ? "left_dim_entry" : LEFT_PROP_ENTRY;
    }

    private String rightEntryKey() {
        return this.isLeftDim() ? RIGHT_PROP_ENTRY : "right_dim_entry";
    }

    private String leftDataKey() {
        return this.isLeftDim() ? "left_dimnum" : LEFT_PROP;
    }

    private String rightDataKey() {
        return this.isLeftDim() ? RIGHT_PROP : "right_dimnum";
    }

    /** The kind of the left rows as batch-add keys name it: the dimension type or the objects' kind. */
    private String leftKind() {
        return this.isLeftDim() ? (String)this.getModel().getValue("dimtype") : propKey;
    }

    /**
     * The control or key of the current layout: "dimtab", "left_entrygrid", "right_entrygrid", and
     * the keys "left_entrygridkey", "right_entrygridkey", "left_entrydatakey", "right_entrydatakey".
     */
    protected Object getCurControl(String name) {
        switch (name) {
            case "left_entrygrid":
                return this.getControl(this.leftEntryKey());
            case "right_entrygrid":
                return this.getControl(this.rightEntryKey());
            case "left_entrygridkey":
                return this.leftEntryKey();
            case "right_entrygridkey":
                return this.rightEntryKey();
            case "left_entrydatakey":
                return this.leftDataKey();
            case "right_entrydatakey":
                return this.rightDataKey();
            default:
                return this.getControl(name);
        }
    }

    /** Removes the dimension tabs built last. */
    protected void delAllDimTabKeys() {
        Tab tab = this.getControl("dimtab");
        List<String> keys = this.getJsonList("pgcache_dimtabkeys");
        tab.deleteControls(keys.toArray(new String[0]));
        this.getPageCache().remove("pgcache_dimtabkeys");
    }

    /** Selects the first left row, as if the user clicked it. */
    protected void selFirstRowInLeftEg() {
        EntryGrid leftEg = (EntryGrid)this.getCurControl("left_entrygrid");
        if (this.getModel().getEntryRowCount(this.leftEntryKey()) > 0) {
            leftEg.selectRows(0);
            leftEg.entryRowClick(0);
        }
    }

    /** With one organisation and no assignment yet, that organisation is the one left row. */
    protected void handleIfIsSingleOrg(IDataModel dataModel, String dimType) {
        DynamicObject org = QueryServiceHelper.queryOne(dimType, "id, name", null);
        if (org == null) {
            return;
        }
        int row = dataModel.createNewEntryRow("left_dim_entry");
        dataModel.setValue("left_dimtype", dimType, row);
        dataModel.setValue("left_dimnum", org.getLong("id"), row);
        dataModel.setValue("left_dimname", org.getString("name"), row);
        this.selFirstRowInLeftEg();
    }

    // ---- the edits kept in the page cache ----

    private List<String> getJsonList(String key) {
        String json = this.getPageCache().get(key);
        List<String> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(json)) {
            for (Object o : SerializationUtils.fromJsonString(json, List.class)) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    /** The loaded and edited rows by left id, each a JSON list of DimUserEdit. */
    protected Map<String, String> getLoadedAndModifiedDataMap() {
        String json = this.getPageCache().get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(json)) {
            JSONObject obj = JSON.parseObject(json);
            obj.forEach((k, v) -> map.put(k, v == null ? null : String.valueOf(v)));
        }
        return map;
    }

    /** The rows loaded for a left id, with their edits; empty where it was not loaded. */
    protected List<DimUserEdit> getLoadedAndModifiedDataByLeftId(Object leftId) {
        String json = this.getLoadedAndModifiedDataMap().get(String.valueOf(leftId));
        return StringUtils.isEmpty(json) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(json, DimUserEdit.class);
    }

    /** Keeps the rows of a left id with their edits. */
    protected void recordLoadedAndModifiedDataToCache(Object leftId, List<DimUserEdit> dimUserEdits) {
        Map<String, String> map = this.getLoadedAndModifiedDataMap();
        map.put(String.valueOf(leftId), SerializationUtils.toJsonString(dimUserEdits));
        this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
    }

    private Map<String, List<String>> getBatchAddDataMap() {
        String json = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(json)) {
            JSONObject obj = JSON.parseObject(json);
            obj.forEach((k, v) -> map.put(k, new ArrayList<>(JSON.parseArray(JSON.toJSONString(v), String.class))));
        }
        return map;
    }

    private void putBatchAddDataMap(Map<String, List<String>> map) {
        this.getPageCache().put(PGCACHE_BATCHADDDATAMAP, SerializationUtils.toJsonString(map));
    }

    /**
     * The right-hand items added for the left ids while they were not loaded ("kind$id"); with remove
     * set the left ids are taken out of their keys, so the items are handed over once.
     */
    protected Set<String> getAndRemoveBatchAddDataByLeftEntryId(Collection<?> leftIds, boolean remove) {
        Set<String> result = new LinkedHashSet<>();
        String kind = this.leftKind();
        Map<String, List<String>> map = this.getBatchAddDataMap();
        Map<String, List<String>> kept = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String[] split = entry.getKey().split("\\$");
            List<String> ids = new ArrayList<>();
            for (int i = 1; i < split.length; i++) {
                ids.add(split[i]);
            }
            boolean matched = false;
            if (split[0].equals(kind)) {
                for (Object leftId : leftIds) {
                    if (ids.contains(String.valueOf(leftId))) {
                        matched = true;
                        if (remove) {
                            ids.remove(String.valueOf(leftId));
                        }
                    }
                }
            }
            if (matched) {
                result.addAll(entry.getValue());
            }
            if (!ids.isEmpty()) {
                List<String> items = kept.computeIfAbsent(split[0] + "$" + String.join("$", ids), k -> new ArrayList<>());
                for (String item : entry.getValue()) {
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
            }
        }
        if (remove) {
            this.putBatchAddDataMap(kept);
        }
        return result;
    }

    /**
     * The ids of the left rows: those stored for the fixed object (of the dimension type where the
     * members are on the left), with those loaded or added here and not all deleted, less those
     * deleted before being loaded.
     */
    protected List<String> getLeftEntryDataIds(String propKey, String dimType) {
        boolean isLeftDim = this.isLeftDim();
        boolean fixedRole = "user".equals(propKey);
        DynamicObject fixed = (DynamicObject)this.getModel().getValue(fixedRole ? "role" : "user");
        Set<String> ids = new LinkedHashSet<>();
        if (fixed == null) {
            return new ArrayList<>(ids);
        }
        String column = isLeftDim ? "forgid" : fixedRole ? "fuserid" : "froleid";
        String sql = "select distinct " + column + " from t_perm_userrole where "
                + (fixedRole ? "froleid" : "fuserid") + " = ?";
        Object[] params = new Object[] {fixed.getPkValue()};
        if (isLeftDim) {
            sql += " and fdimtype = ?";
            params = new Object[] {fixed.getPkValue(), dimType};
        }
        ids.addAll(DB.query(DBRoute.permission, sql, params, rs -> {
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        }));
        for (Map.Entry<String, String> entry : this.getLoadedAndModifiedDataMap().entrySet()) {
            List<DimUserEdit> edits = StringUtils.isEmpty(entry.getValue()) ? new ArrayList<>()
                    : SerializationUtils.fromJsonStringToList(entry.getValue(), DimUserEdit.class);
            boolean kept = edits.isEmpty() && !isLeftDim;
            boolean ofType = false;
            for (DimUserEdit edit : edits) {
                boolean sameType = !isLeftDim || edit.getDimType().equals(dimType);
                ofType |= sameType;
                kept |= sameType && !DimUserEdit.DataStatus.DELETE.equals(edit.getDataStatus());
            }
            if (kept) {
                ids.add(entry.getKey());
            } else if (ofType) {
                ids.remove(entry.getKey());
            }
        }
        String kind = isLeftDim ? dimType : propKey;
        for (String key : this.getBatchAddDataMap().keySet()) {
            String[] split = key.split("\\$");
            if (split[0].equals(kind)) {
                for (int i = 1; i < split.length; i++) {
                    ids.add(split[i]);
                }
            }
        }
        for (String del : this.getJsonList(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS)) {
            String[] split = del.split("\\$");
            if (split[0].equals(kind)) {
                ids.remove(split[1]);
            }
        }
        return new ArrayList<>(ids);
    }

    // ---- what the administrator may see ----

    /** The users the administrator is in charge of, where only those may be shown; null shows all. */
    protected List<Long> getAdminChargeUser() {
        if (!PermCommonUtil.isEnableJustShowAdminCharged()) {
            return null;
        }
        return this.queryIds("select distinct u.fuserid from t_perm_admingroupadduser u join t_perm_useradmingroup g "
                + "on g.fadmingroupid = u.fusergroupid where g.fuserid = ?");
    }

    /** The organisations and business units the administrator is in charge of for the type; null: no limit. */
    protected List<Long> getAdminChargeOrgAndBizUnit(String dimType) {
        if (!PermCommonUtil.isEnableJustShowAdminCharged() || !IsoDimHelper.checkOrgDim(dimType)) {
            return null;
        }
        List<Long> ids = this.queryIds("select distinct o.forgid from t_perm_admingrouporg o join t_perm_useradmingroup g "
                + "on g.fadmingroupid = o.fusergroupid where g.fuserid = ?");
        ids.addAll(this.queryIds("select distinct o.forgid from t_perm_admingroupbizunit o join t_perm_useradmingroup g "
                + "on g.fadmingroupid = o.fusergroupid where g.fuserid = ?"));
        return ids;
    }

    private List<Long> queryIds(String sql) {
        return DB.query(DBRoute.permission, sql, new Object[] {RequestContext.get().getCurrUserId()}, rs -> {
            List<Long> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
            return result;
        });
    }

    /** Drops the members the administrator is not in charge of. */
    protected void removeUnChargeOrg(String dimType, List<Long> dimIds) {
        List<Long> chargeList = this.getAdminChargeOrgAndBizUnit(dimType);
        if (chargeList != null) {
            dimIds.removeIf(id -> !chargeList.contains(id));
        }
    }

    /**
     * Whether the selected rows hold an object the administrator is not in charge of; if so a tip
     * tells that the operation is refused, and true is returned.
     */
    protected boolean checkAdminChargeAndHint(String opName, boolean checkLeft) {
        String curDimType = (String)this.getModel().getValue("dimtype");
        boolean propsOnRight = this.isLeftDim() != checkLeft;
        List<Long> chargeList = propsOnRight ? this.getAdminChargeUser()
                : this.getAdminChargeOrgAndBizUnit(curDimType);
        if (chargeList == null || ("role".equals(propKey) && propsOnRight)) {
            return false;
        }
        String entryKey = checkLeft ? this.leftEntryKey() : this.rightEntryKey();
        String dataKey = checkLeft ? this.leftDataKey() : this.rightDataKey();
        EntryGrid grid = this.getControl(entryKey);
        for (int row : grid.getSelectRows()) {
            DynamicObject obj = (DynamicObject)this.getModel().getValue(dataKey, row);
            if (obj != null && !chargeList.contains(obj.getLong("id"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("无权%s：所选数据不在管辖范围内。",
                        "MultiDimAssignPermPlugin_2", SYSTEM_TYPE), opName));
                return true;
            }
        }
        return false;
    }

    // ---- the toolbars ----

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前为查看状态，不能修改。", "MultiDimAssignPermPlugin_3",
                    SYSTEM_TYPE));
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        this.getPageCache().put(PGCACHE_CURITEMKEY, itemKey);
        if ("baritem_save".equals(itemKey)) {
            if (this.validateBeforeSave()) {
                this.dispatch();
            }
        } else if ("baritem_right_dim_add".equals(itemKey) || "baritem_left_dim_add".equals(itemKey)) {
            Set<String> curData = this.validateOrGetCurData();
            if (curData != null) {
                String curDimType = (String)this.getModel().getValue("dimtype");
                ListShowParameter lsp = ShowFormHelper.createShowListForm(curDimType, true, 0);
                lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", curData));
                lsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addDim"));
                this.getView().showForm(lsp);
            }
        } else if (itemKey.equals(BARITEM_LEFT_PROP_DELETE) || "baritem_left_dim_delete".equals(itemKey)) {
            this.deleteLeftRows();
        } else if (itemKey.equals(BARITEM_RIGHT_PROP_DELETE) || "baritem_right_dim_delete".equals(itemKey)) {
            this.deleteRightRows();
        } else if (itemKey.contains("all_include") || itemKey.contains("all_notinclude")) {
            // Every right row takes the flag, each change reaching propertyChanged as if edited.
            String includeSubKey = this.isLeftDim() ? PROP_INCLUDESUBORG : "dim_includesuborg";
            int count = this.getModel().getEntryRowCount(this.rightEntryKey());
            for (int row = 0; row < count; row++) {
                this.getModel().setValue(includeSubKey, itemKey.contains("all_include"), row);
            }
        }
    }

    private boolean isLeftItem() {
        String itemKey = this.getPageCache().get(PGCACHE_CURITEMKEY);
        return itemKey != null && itemKey.startsWith("baritem_left_");
    }

    private List<String> selectedIds(String entryKey, String dataKey) {
        EntryGrid grid = this.getControl(entryKey);
        List<String> ids = new ArrayList<>();
        for (int row : grid.getSelectRows()) {
            DynamicObject obj = (DynamicObject)this.getModel().getValue(dataKey, row);
            if (obj != null) {
                ids.add(String.valueOf(obj.getPkValue()));
            }
        }
        return ids;
    }

    private Set<String> gridIds(String entryKey, String dataKey) {
        Set<String> ids = new LinkedHashSet<>();
        int count = this.getModel().getEntryRowCount(entryKey);
        for (int row = 0; row < count; row++) {
            DynamicObject obj = (DynamicObject)this.getModel().getValue(dataKey, row);
            if (obj != null) {
                ids.add(String.valueOf(obj.getPkValue()));
            }
        }
        return ids;
    }

    /**
     * Before items are picked: the ids already in the grid they go to; null, with a tip, where they
     * go to the right and no left row is selected.
     */
    protected Set<String> validateOrGetCurData() {
        if (this.isLeftItem()) {
            return this.gridIds(this.leftEntryKey(), this.leftDataKey());
        }
        List<String> leftIds = this.selectedIds(this.leftEntryKey(), this.leftDataKey());
        if (leftIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择左侧的数据。", "MultiDimAssignPermPlugin_4",
                    SYSTEM_TYPE));
            return null;
        }
        return leftIds.size() == 1 ? this.gridIds(this.rightEntryKey(), this.rightDataKey()) : new LinkedHashSet<>();
    }

    /** Objects picked: new left rows where the objects are on the left, else items for the selected left rows. */
    protected void addPropsToView(Set<String> selIdSet) {
        if (this.isLeftDim()) {
            this.addToSelectedLeftRows(propKey, selIdSet);
            return;
        }
        Set<String> present = this.gridIds(LEFT_PROP_ENTRY, LEFT_PROP);
        List<String> deleted = this.getJsonList(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        for (String id : selIdSet) {
            if (present.contains(id)) {
                continue;
            }
            int row = this.getModel().createNewEntryRow(LEFT_PROP_ENTRY);
            this.getModel().setValue(LEFT_PROP, id, row);
            deleted.remove(propKey + "$" + id);
            if (this.getLoadedAndModifiedDataByLeftId(id).isEmpty()) {
                this.recordLoadedAndModifiedDataToCache(id, new ArrayList<>());
            }
        }
        this.getPageCache().put(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS, SerializationUtils.toJsonString(deleted));
        this.getView().updateView(LEFT_PROP_ENTRY);
    }

    /** Dimension members picked: new left rows where the members are on the left, else items for the selected left rows. */
    protected void addDimsToView(Set<String> selIdSet) {
        String curDimType = (String)this.getModel().getValue("dimtype");
        if (!this.isLeftDim()) {
            this.addToSelectedLeftRows(curDimType, selIdSet);
            return;
        }
        Set<String> present = this.gridIds("left_dim_entry", "left_dimnum");
        List<Long> ids = new ArrayList<>();
        for (String id : selIdSet) {
            if (!present.contains(id)) {
                ids.add(Long.valueOf(id));
            }
        }
        Map<Object, DynamicObject> dims = IsoDimHelper.getDimDynMapByDs(ids, curDimType);
        for (Long id : ids) {
            DynamicObject dim = dims.get(id);
            int row = this.getModel().createNewEntryRow("left_dim_entry");
            this.getModel().setValue("left_dimtype", curDimType, row);
            this.getModel().setValue("left_dimnum", id, row);
            this.getModel().setValue("left_dimname", dim == null ? null : dim.getString("name"), row);
        }
        this.getView().updateView("left_dim_entry");
    }

    /**
     * Keeps the picked items, as "kind$id", for the selected left rows under "leftKind$id$id...";
     * with one left row selected its right grid is loaded again and takes them in.
     */
    private void addToSelectedLeftRows(String itemKind, Set<String> selIdSet) {
        List<String> leftIds = this.selectedIds(this.leftEntryKey(), this.leftDataKey());
        if (leftIds.isEmpty()) {
            return;
        }
        Map<String, List<String>> map = this.getBatchAddDataMap();
        String key = this.leftKind() + "$" + String.join("$", leftIds);
        List<String> items = map.computeIfAbsent(key, k -> new ArrayList<>());
        for (String id : selIdSet) {
            if (!items.contains(itemKind + "$" + id)) {
                items.add(itemKind + "$" + id);
            }
        }
        this.putBatchAddDataMap(map);
        EntryGrid leftEg = this.getControl(this.leftEntryKey());
        int[] rows = leftEg.getSelectRows();
        if (rows.length == 1) {
            leftEg.entryRowClick(rows[0]);
        }
    }

    /** Deletes the selected left rows: their loaded rows are marked deleted, the others remembered. */
    private void deleteLeftRows() {
        String entryKey = this.leftEntryKey();
        EntryGrid grid = this.getControl(entryKey);
        int[] rows = grid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "MultiDimAssignPermPlugin_5",
                    SYSTEM_TYPE));
            return;
        }
        List<String> leftIds = this.selectedIds(entryKey, this.leftDataKey());
        this.getAndRemoveBatchAddDataByLeftEntryId(leftIds, true);
        List<String> deleted = this.getJsonList(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        String kind = this.leftKind();
        Map<String, String> loaded = this.getLoadedAndModifiedDataMap();
        for (String id : leftIds) {
            if (loaded.containsKey(id)) {
                List<DimUserEdit> edits = this.getLoadedAndModifiedDataByLeftId(id);
                edits.removeIf(edit -> DimUserEdit.DataStatus.INSERT.equals(edit.getDataStatus()));
                List<DimUserEdit> kept = new ArrayList<>();
                for (DimUserEdit edit : edits) {
                    if (!this.isLeftDim() || kind.equals(edit.getDimType())) {
                        edit.setDataStatus(DimUserEdit.DataStatus.DELETE);
                    }
                    kept.add(edit);
                }
                this.recordLoadedAndModifiedDataToCache(id, kept);
            }
            if ((!loaded.containsKey(id) || !this.isLeftDim() && this.getLoadedAndModifiedDataByLeftId(id).isEmpty())
                    && !deleted.contains(kind + "$" + id)) {
                deleted.add(kind + "$" + id);
            }
        }
        this.getPageCache().put(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS, SerializationUtils.toJsonString(deleted));
        this.getModel().deleteEntryRows(entryKey, rows);
        this.getModel().deleteEntryData(this.rightEntryKey());
        this.getPageCache().put("pgcache_dataChanged", "true");
    }

    /** Deletes the selected right rows of the one selected left row: their edits are marked deleted. */
    private void deleteRightRows() {
        List<String> leftIds = this.selectedIds(this.leftEntryKey(), this.leftDataKey());
        List<String> rightIds = this.selectedIds(this.rightEntryKey(), this.rightDataKey());
        if (leftIds.size() != 1 || rightIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "MultiDimAssignPermPlugin_5",
                    SYSTEM_TYPE));
            return;
        }
        String curDimType = (String)this.getModel().getValue("dimtype");
        List<DimUserEdit> edits = this.getLoadedAndModifiedDataByLeftId(leftIds.get(0));
        List<DimUserEdit> kept = new ArrayList<>();
        for (DimUserEdit edit : edits) {
            boolean selected = curDimType.equals(edit.getDimType()) && rightIds.contains(this.rightIdOf(edit));
            if (selected && DimUserEdit.DataStatus.INSERT.equals(edit.getDataStatus())) {
                continue;
            }
            if (selected) {
                edit.setDataStatus(DimUserEdit.DataStatus.DELETE);
            }
            kept.add(edit);
        }
        this.recordLoadedAndModifiedDataToCache(leftIds.get(0), kept);
        this.getPageCache().put("pgcache_dataChanged", "true");
        EntryGrid leftEg = this.getControl(this.leftEntryKey());
        leftEg.entryRowClick(leftEg.getSelectRows()[0]);
    }

    private String rightIdOf(DimUserEdit edit) {
        if (!this.isLeftDim()) {
            return String.valueOf(edit.getDimId());
        }
        return "role".equals(propKey) ? edit.getRoleId() : String.valueOf(edit.getUserId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        boolean includeSub = name.equals(PROP_INCLUDESUBORG) || "dim_includesuborg".equals(name);
        boolean start = name.equals(PROP_STARTTIME) || "dim_starttime".equals(name);
        boolean end = name.equals(PROP_ENDTIME) || "dim_endtime".equals(name);
        if (!(includeSub || start || end)) {
            return;
        }
        List<String> leftIds = this.selectedIds(this.leftEntryKey(), this.leftDataKey());
        if (leftIds.size() != 1) {
            return;
        }
        int row = e.getChangeSet()[0].getRowIndex();
        DynamicObject rightObj = (DynamicObject)this.getModel().getValue(this.rightDataKey(), row);
        if (rightObj == null) {
            return;
        }
        Object newValue = e.getChangeSet()[0].getNewValue();
        String curDimType = (String)this.getModel().getValue("dimtype");
        List<DimUserEdit> edits = this.getLoadedAndModifiedDataByLeftId(leftIds.get(0));
        for (DimUserEdit edit : edits) {
            if (curDimType.equals(edit.getDimType()) && String.valueOf(rightObj.getPkValue()).equals(this.rightIdOf(edit))) {
                if (includeSub) {
                    edit.setIncludeSub(Boolean.TRUE.equals(newValue));
                } else if (start) {
                    edit.setStartTime((Date)newValue);
                } else {
                    edit.setEndTime((Date)newValue);
                }
                if (DimUserEdit.DataStatus.NONE.equals(edit.getDataStatus())) {
                    edit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                }
            }
        }
        this.recordLoadedAndModifiedDataToCache(leftIds.get(0), edits);
        this.getPageCache().put("pgcache_dataChanged", "true");
    }

    /**
     * Whether there are edits not saved; if so the user is asked whether to drop them, the answer
     * coming back under the callback id, and true is returned.
     */
    protected boolean ifDataChanged(String callBackId) {
        if (!"true".equals(this.getPageCache().get("pgcache_dataChanged"))) {
            return false;
        }
        this.getView().showConfirm(ResManager.loadKDString("数据已修改，是否放弃修改？", "MultiDimAssignPermPlugin_6",
                SYSTEM_TYPE), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            this.getPageCache().remove("pgcache_dataChanged");
        }
    }

    // ---- saving ----

    /**
     * Whether the edits may be saved: a fixed object is chosen, something changed, and every
     * left row keeps at least one right-hand item; otherwise the form says why.
     */
    protected boolean validateBeforeSave() {
        boolean fixedRole = "user".equals(propKey);
        DynamicObject fixed = (DynamicObject)this.getModel().getValue(fixedRole ? "role" : "user");
        if (fixed == null) {
            this.getView().showTipNotification(fixedRole
                    ? ResManager.loadKDString("请选择角色", "MultiDimAssignPermPlugin_7", SYSTEM_TYPE)
                    : ResManager.loadKDString("请选择用户", "MultiDimAssignPermPlugin_8", SYSTEM_TYPE));
            return false;
        }
        String entryKey = this.leftEntryKey();
        String dataKey = this.leftDataKey();
        int count = this.getModel().getEntryRowCount(entryKey);
        // An empty grid is refused only where nothing is stored either, so removing every row can be saved.
        long stored = DB.query(DBRoute.permission, "select count(*) from t_perm_userrole where "
                + (fixedRole ? "froleid" : "fuserid") + " = ?", new Object[] {fixed.getPkValue()},
                rs -> rs.next() ? rs.getLong(1) : 0L);
        if (count == 0 && stored == 0L) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先添加“%s”。",
                    "MultiDimAssignPermPlugin_10", SYSTEM_TYPE), this.isLeftDim() ? this.dimTypeName() : propName));
            return false;
        }
        if (!"true".equals(this.getPageCache().get("pgcache_dataChanged"))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiDimAssignPermPlugin_9",
                    SYSTEM_TYPE));
            return false;
        }
        for (int row = 0; row < count; row++) {
            DynamicObject left = (DynamicObject)this.getModel().getValue(dataKey, row);
            if (left == null) {
                continue;
            }
            String leftId = String.valueOf(left.getPkValue());
            boolean hasItem = !this.getAndRemoveBatchAddDataByLeftEntryId(java.util.Collections.singletonList(leftId), false)
                    .isEmpty();
            List<DimUserEdit> edits = this.getLoadedAndModifiedDataByLeftId(leftId);
            boolean loaded = this.getLoadedAndModifiedDataMap().containsKey(leftId);
            for (DimUserEdit edit : edits) {
                hasItem |= !DimUserEdit.DataStatus.DELETE.equals(edit.getDataStatus());
            }
            if (!hasItem && loaded) {
                String leftName = this.isLeftDim() ? (String)this.getModel().getValue("left_dimname", row) : left.getString("name");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s” 未选择%2$s。",
                        "MultiDimAssignPermPlugin_11", SYSTEM_TYPE), leftName,
                        this.isLeftDim() ? propName : this.dimTypeName()));
                return false;
            }
        }
        return true;
    }

    private String dimTypeName() {
        String curDimType = (String)this.getModel().getValue("dimtype");
        return curDimType == null ? "" : IsoDimHelper.getCtrlTypeName(curDimType);
    }

    /** Runs the form's task, as a background job, on this page's edits. */
    private void dispatch() {
        Map<String, Object> params = this.getTaskParameters();
        if (params == null) {
            return;
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setName(this.getJobName());
        jobInfo.setTaskClassname(this.getTaskClassName());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(this.getJobNameLocaleString().getLocaleValue());
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "taskcloseback"));
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /** What the task is given: this page's id and who saves from which form. */
    protected Map<String, Object> getTaskParameters() {
        Map<String, Object> params = new HashMap<>();
        String formNum = this.getModel().getDataEntityType().getName();
        params.put("pageId", this.getView().getPageId());
        params.put("formNum", formNum);
        params.put("appId", kd.bos.permission.cache.helper.AppHelper.getCurAppId(formNum,
                this.getView().getFormShowParameter().getAppId()));
        params.put("oper_id", RequestContext.get().getCurrUserId());
        params.put("oper_org_id", RequestContext.get().getOrgId());
        params.put("client_type", RequestContext.get().getClient());
        params.put("client_ip", RequestContext.get().getLoginIP());
        params.put("client_name", RequestContext.get().getClient());
        return params;
    }

    /**
     * The task's answer: its message is shown; after a save the log is written and the edit starts
     * afresh from what is stored.
     */
    protected void taskCallBack(Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }
        Object taskInfo = ((Map<?, ?>)returnData).get("taskinfo");
        if (taskInfo == null) {
            return;
        }
        JSONObject info = JSON.parseObject(String.valueOf(taskInfo));
        String data = info.getString("data");
        if (!info.getBooleanValue("taskEnd") || StringUtils.isEmpty(data)) {
            return;
        }
        JSONObject result = JSON.parseObject(data);
        String msg = result.getString("msg");
        switch (String.valueOf(result.getString("msgType"))) {
            case "successNotice":
                this.getView().showSuccessNotification(msg);
                this.addSavePermLog();
                this.init();
                break;
            case "errorNotice":
                this.getView().showErrorNotification(msg);
                break;
            default:
                this.getView().showTipNotification(msg);
                break;
        }
    }

    protected abstract String getJobName();

    protected abstract LocaleString getJobNameLocaleString();

    protected abstract String getTaskClassName();

    /** Writes the operation log of a save. */
    protected abstract void addSavePermLog();
}
