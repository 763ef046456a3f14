/*
 * Edits which business objects belong to one operation rule, whose id arrives as the
 * "operationrule_id" custom parameter. When the form is created, the rule's enabled objects are
 * loaded, limited to apps the current user administers. They are sorted through a TreeMap and
 * written into the "operationruleobj_list" entry grid. The toolbar add button opens the
 * "entitytypes" F7, whose listeners first filter the pick list and then save the picked objects
 * and reload the grid. Deleting rows saves the removal through the inherited saveOperationRuleObj
 * before the rows go, then reloads the grid and clears extended-app dirty data.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.OperationRuleHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 设置业务对象操作规则。
 */
public class OperationRuleBatchAssignPlugin extends AbstractOperationRuleAssignFromPlugin {

    /**
     * Item key of the toolbar add button that opens the business-object picker.
     */
    private static final String BAR_ADD = "bar_add";

    /**
     * Wires the toolbar click and both F7 listeners. The before listener narrows the list shown,
     * and the after listener saves whatever rows were picked.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        final BasedataEdit entityObjectF7 = (BasedataEdit) this.getControl("entitytypes");
        entityObjectF7.addBeforeF7SelectListener(evt -> {
            beforeEntityObjectF7Select((ListShowParameter) evt.getFormShowParameter());
        });
        entityObjectF7.addAfterF7SelectListener(evt -> {
            saveOperationRuleObj(evt.getListSelectedRowCollection());
        });
    }

    /**
     * Only the add button is handled here. Clicking the F7 in code makes the same before and after
     * select listeners fire as a manual pick.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        if (BAR_ADD.equals(evt.getItemKey())) {
            final BasedataEdit entityObjectF7 = (BasedataEdit) this.getControl("entitytypes");
            entityObjectF7.click();
        }
    }

    /**
     * Each time the form is created, the grid is filled from stored data.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        this.loadOpRuleData();
    }

    /**
     * Returns quietly when no rule id was passed, and shows an error when the rule record cannot
     * be found. In both cases the grid stays unfilled.
     */
    private void loadOpRuleData() {
        final String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("operationrule_id");
        if (StringUtils.isEmpty(operationRuleId)) {
            return;
        }
        final DynamicObject ruleObj = BusinessDataServiceHelper.loadSingleFromCache(operationRuleId, "perm_operationrule");
        if (ruleObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新或关闭页面。", "OperationRuleBatchAssignPlugin_0", "bos-permission-formplugin", new Object[0]));
            return;
        }
        ((Label) this.getControl("rulename")).setText(ruleObj.getString("name"));
        this.loadOpRuleObjData(operationRuleId);
    }

    /**
     * Clears the grid first, so reloading after an add or delete does not duplicate rows. Only
     * rule objects of this rule that are enabled and belong to an app the current user administers
     * are read.
     */
    private void loadOpRuleObjData(final String operationRuleId) {
        this.getModel().deleteEntryData("operationruleobj_list");
        final QFilter ruleFilter = new QFilter("operationrule", "=", operationRuleId);
        final QFilter enableFilter = new QFilter("objenabled", "=", Boolean.TRUE);
        final List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(RequestContext.get().getCurrUserId());
        final QFilter appFilter = new QFilter("bizapp", "in", adminChargeApps);
        final QFilter[] filters = { ruleFilter, enableFilter, appFilter };
        final Map<Object, DynamicObject> ruleObjMap = BusinessDataServiceHelper.loadFromCache("perm_operationruleobj", filters);
        // The TreeMap orders rows by the key from getOrderKey, so the grid shows them in that key
        // order and not in load order.
        final TreeMap<String, Map<String, Object>> orderObjMap = new TreeMap<String, Map<String, Object>>();
        final Set<String> ruleObjIdSet = new HashSet<String>(ruleObjMap.size());
        this.orderOpRuleData(operationRuleId, ruleObjMap, orderObjMap, ruleObjIdSet);
        // When no record has a usable business object, the grid stays empty after the clear above.
        if (ruleObjIdSet.isEmpty()) {
            return;
        }
        final Set<String> ruleIdSet = new HashSet<String>(1);
        ruleIdSet.add(operationRuleId);
        // Hands the ordered rows, the single rule id and the collected rule-object ids to the
        // inherited loader.
        this.loadOpRuleObjData(orderObjMap, ruleIdSet, ruleObjIdSet, true);
    }

    /**
     * Turns each loaded rule object into a row map under its order key and records its id. Records
     * whose business object is missing are logged and skipped, so they appear neither in the grid
     * nor in ruleObjIdSet.
     */
    private void orderOpRuleData(final String operationRuleId, final Map<Object, DynamicObject> objMap, final TreeMap<String, Map<String, Object>> orderObjMap, final Set<String> ruleObjIdSet) {
        for (final Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            final String ruleObjId = entry.getKey().toString();
            final DynamicObject ruleEntityObj = entry.getValue();
            final DynamicObject entityObj = ruleEntityObj.getDynamicObject("entitytype");
            if (entityObj == null) {
                OperationRuleBatchAssignPlugin.logger.error(ruleObjId + "：业务对象（bos_objecttype）不存在。");
            }
            else {
                final String entity = entityObj.getString("name");
                // Cloud and app names default to the business-object name. With no bizapp, both
                // sort parts for an object named "Order" are "Order". With a bizapp but no
                // bizcloud, only the app name is replaced.
                String cloud = entity;
                String app = entity;
                final DynamicObject appObj = ruleEntityObj.getDynamicObject("bizapp");
                DynamicObject cloudObj = null;
                if (appObj != null) {
                    app = appObj.getString("name");
                    cloudObj = appObj.getDynamicObject("bizcloud");
                    if (cloudObj != null) {
                        cloud = cloudObj.getString("name");
                    }
                }
                final Map<String, Object> dataMap = new HashMap<String, Object>(16);
                dataMap.put("operationruleobj_id", ruleObjId);
                dataMap.put("operationrule_id", operationRuleId);
                dataMap.put("entitytype", entityObj);
                dataMap.put("bizapp", appObj);
                dataMap.put("bizcloud", cloudObj);
                dataMap.put("enable", Boolean.TRUE);
                ruleObjIdSet.add(ruleObjId);
                // Because the rule-object id is part of the key, two objects with the same cloud,
                // app and name still get separate rows.
                orderObjMap.put(this.getOrderKey(cloud, app, entity, ruleObjId), dataMap);
            }
        }
    }

    /**
     * Passes null maps, so every lookup in the longer overload hits an empty map and sets the
     * three columns to null.
     */
    @Override
    protected void setOtherEntryColumn(final int row, final Map<String, Object> rowMap, final boolean isPublicNode) {
        this.setOtherEntryColumn(row, rowMap, isPublicNode, null, null, null);
    }

    /**
     * Each column value is looked up in its map by a key taken from the row map. The cloud lookup
     * uses the cloud's "id", the app lookup the app's "number" and the object lookup the object's
     * "id". A missing row value gives the key "", and the column is set to whatever the map holds
     * for "", usually null.
     */
    @Override
    protected void setOtherEntryColumn(final int row, final Map<String, Object> rowMap, final boolean isPublicNode, Map<Object, DynamicObject> cloudDynMap, Map<Object, DynamicObject> appDynMap, Map<Object, DynamicObject> formDynMap) {
        cloudDynMap = ((null == cloudDynMap) ? new HashMap<Object, DynamicObject>(0) : cloudDynMap);
        final Object bizcloudObj = rowMap.get("bizcloud");
        final DynamicObject bizcloud = (null == bizcloudObj) ? null : ((DynamicObject) bizcloudObj);
        final String bizcloudId = (null == bizcloud) ? "" : bizcloud.getString("id");
        this.getModel().setValue("bizcloud", cloudDynMap.get(bizcloudId), row);
        appDynMap = ((null == appDynMap) ? new HashMap<Object, DynamicObject>(0) : appDynMap);
        final Object appObj = rowMap.get("bizapp");
        final DynamicObject app = (null == appObj) ? null : ((DynamicObject) appObj);
        final String appId = (null == app) ? "" : app.getString("number");
        this.getModel().setValue("bizapp", appDynMap.get(appId), row);
        formDynMap = ((null == formDynMap) ? new HashMap<Object, DynamicObject>(0) : formDynMap);
        final Object formObj = rowMap.get("entitytype");
        final DynamicObject form = (null == formObj) ? null : ((DynamicObject) formObj);
        final String formNum = (null == form) ? "" : form.getString("id");
        this.getModel().setValue("entitytype", formDynMap.get(formNum), row);
    }

    /**
     * Clears any preselection, keeps only objects of apps the current user administers, and
     * excludes the primary keys of objects already in the grid so that none can be added twice.
     */
    private void beforeEntityObjectF7Select(final ListShowParameter listShowParameter) {
        listShowParameter.getListSelectedRowCollection().clear();
        final List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        final List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(RequestContext.get().getCurrUserId());
        qFilters.add(new QFilter("bizappid", "in", adminChargeApps));
        // Rows with no business object add nothing to the exclusion list, and with an empty list
        // no "not in" filter is added.
        final int rowCount = this.getModel().getEntryRowCount("operationruleobj_list");
        final List<Object> selectedIds = new ArrayList<Object>(rowCount);
        for (int i = 0; i < rowCount; ++i) {
            final DynamicObject entityObject = (DynamicObject) this.getModel().getValue("entitytype", i);
            if (entityObject != null) {
                selectedIds.add(entityObject.getPkValue());
            }
        }
        // 排除已添加的业务对象
        if (!selectedIds.isEmpty()) {
            qFilters.add(new QFilter("id", "not in", selectedIds));
        }
    }

    /**
     * An empty pick does nothing. More than 2000 rows shows a tip and saves nothing.
     */
    private void saveOperationRuleObj(final ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        if (selectedRows.size() > 2000) {
            this.getView().showTipNotification(ResManager.loadKDString("业务对象单次选择请控制在1000以内。", "OperationRuleBatchAssignPlugin_1", "bos-permission-formplugin", new Object[0]));
            return;
        }
        final Map<String, List<String>> entityAppMap = new HashMap<String, List<String>>(selectedRows.size());
        // Each picked primary key maps to a null app list. Duplicate keys collapse into one entry.
        selectedRows.forEach(row -> entityAppMap.put(row.getPrimaryKeyValue().toString(), null));
        final String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("operationrule_id");
        // Boolean.TRUE asks the inherited save to add the objects. The grid is reloaded right
        // after, so it shows the stored state.
        this.saveOperationRuleObj(operationRuleId, null, entityAppMap, Boolean.TRUE);
        this.loadOpRuleObjData(operationRuleId);
    }

    /**
     * The removal has to be saved here, while the row indexes still point at the rows about to be
     * deleted. Rows sharing one entitytype_id are grouped, so for example two rows of object X
     * with apps A and B give X mapped to [A, B]. Boolean.FALSE marks the save as a removal.
     */
    @Override
    public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
        final int[] rowIndexes = e.getRowIndexs();
        final Map<String, List<String>> entityAppMap = new HashMap<String, List<String>>(rowIndexes.length);
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("operationruleobj_list");
        for (final int row : rowIndexes) {
            final DynamicObject entryObj = (DynamicObject) entryEntity.get(row);
            final String entityNum = entryObj.getString("entitytype_id");
            final String appId = entryObj.getString("bizapp_id");
            entityAppMap.computeIfAbsent(entityNum, v -> new ArrayList<>(entryEntity.size())).add(appId);
        }
        final String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("operationrule_id");
        this.saveOperationRuleObj(operationRuleId, null, entityAppMap, Boolean.FALSE);
    }

    /**
     * After the rows are gone, the grid is rebuilt from stored data and the rule's extended-app
     * dirty data is cleared.
     */
    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        final String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("operationrule_id");
        this.loadOpRuleObjData(operationRuleId);
        OperationRuleHelper.clearExtAppDirtyData(operationRuleId);
    }

}
