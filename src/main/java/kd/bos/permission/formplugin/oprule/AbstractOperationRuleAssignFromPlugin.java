/*
 * Backs a grid of operation-rule assignments ("operationruleobj_list"), in which each row links
 * one operation rule to a business object and app and shows counts of directors, excluded users,
 * user groups and roles. loadOpRuleObjData fills the grid from a prepared row map, using batched
 * count queries and cached lookups, and subclasses add their own columns through
 * setOtherEntryColumn. Hyperlink clicks open either the rule edit tab or a modal editor. When a
 * modal closes, closedCallBack refreshes only the clicked row, using the ids and row index the
 * modal returns. saveOperationRuleObj creates or toggles perm_operationruleobj records for
 * entity/app pairs and saves them through the standard save operation.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 操作规则分配的列表展示
 */
public abstract class AbstractOperationRuleAssignFromPlugin extends AbstractOperationRuleFromPlugin {

    // 缓存公共规则的业务对象数
    private Map<String, Integer> publicRuleEntities = null;

    /**
     * Routes hyperlink clicks in the grid by column name: "name" opens the rule edit tab, and the
     * count columns open modal editors. The hidden row values read here are the ones written by
     * loadOpRuleObjData.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid operationRuleList = this.getControl("operationruleobj_list");
        operationRuleList.addHyperClickListener(evt -> {
            int rowIndex = evt.getRowIndex();
            String fieldName = evt.getFieldName();
            if (fieldName.equals("name")) {
                // A negative row index means no data row was clicked, so nothing opens.
                if (rowIndex < 0)
                    return;
                String operationRuleId = (String) getModel().getValue("operationrule_id", rowIndex);
                String operationRuleObjId = (String) getModel().getValue("operationruleobj_id", rowIndex);
                Boolean isEnable = (Boolean) getModel().getValue("enable", rowIndex);
                Boolean ispublic = (Boolean) getModel().getValue("ispublic", rowIndex);
                Boolean ispreset = (Boolean) getModel().getValue("ispreset", rowIndex);

                // The focused node id is read from the page cache; when it is absent or blank,
                // showOperationRuleEditPage opens nothing.
                String focusNodeId = this.getPageCache().get("pageCache_FocusNodeId");
                // The Boolean flags are passed as the text "true" or "false". isAdd is false, so
                // the existence check and the edit lock in showOperationRuleEditPage both apply.
                showOperationRuleEditPage(operationRuleId, focusNodeId, ispublic.toString(), ispreset.toString(), operationRuleObjId, isEnable, false);
            } else if (fieldName.equals("director")) {
                showSpecifyDirector(rowIndex);
            } else if (fieldName.equals("exceptuser")) {
                showExceptUser(rowIndex);
            } else if (fieldName.equals("exceptrole")) {
                showExceptRole(rowIndex);
            } else if ("entities".equals(fieldName)) {
                // 将业务对象配置到操作规则
                showBatchEditPage(rowIndex);
            }
        });
    }

    /**
     * 根据数据填充单据类扩展的其他列
     */
    protected void setOtherEntryColumn(int row, Map<String, Object> rowMap, boolean isPublicNode) {

    }

    /**
     * 根据数据填充单据类扩展的其他列（带预加载的云、应用、业务对象数据）
     */
    protected void setOtherEntryColumn(int row, Map<String, Object> rowMap, boolean isPublicNode,
                                       Map<Object, DynamicObject> cloudDynMap, Map<Object, DynamicObject> appDynMap, Map<Object, DynamicObject> formDynMap) {

    }

    /**
     * 保存操作规则应用对象与业务对象
     */
    protected List<DynamicObject> saveOperationRuleObj(String opRuleId, String opObjId, Map<String, List<String>> entityAppMap, Boolean enable) {
        // The list collects both reused and newly built records and is what the method returns;
        // the capacity is only a sizing hint.
        List<DynamicObject> objList = new ArrayList<DynamicObject>(entityAppMap.size());
        // An empty map returns an empty list without any load or save.
        if (entityAppMap.isEmpty()) {
            return objList;
        }

        Set<String> allAppIds = new HashSet<String>(entityAppMap.size());
        // Entity type records are loaded by primary key from the map keys, then indexed by their
        // "number" so that later lookups by entity number find them.
        DynamicObject[] entityObjectArr = BusinessDataServiceHelper.load(entityAppMap.keySet().toArray()
                , EntityMetadataCache.getDataEntityType("bos_objecttype"));
        Map<Object, DynamicObject> entityObjectMap = new HashMap<Object, DynamicObject>(8);
        if (null != entityObjectArr && entityObjectArr.length > 0) {
            for (DynamicObject dyn : entityObjectArr) {
                entityObjectMap.put(dyn.get("number"), dyn);
            }
        }
        // Work continues on a copy so the caller's lists are never changed when app ids are
        // crossed off below.
        Map<String, List<String>> tempEntityAppMap = new HashMap<String, List<String>>(entityAppMap.size());
        // count is the total number of app ids across all entities, and it sizes the id batch for
        // new records.
        int count = copyEntityAppMap(entityAppMap, tempEntityAppMap, allAppIds, entityObjectMap);

        Set<String> entityNumbers = tempEntityAppMap.keySet();
        QFilter filter = null;
        // A blank opObjId means a batch save over every record of the rule whose entity is in the
        // map; otherwise only the single record with that id is loaded.
        boolean batchSave = StringUtils.isEmpty(opObjId);
        if (batchSave) {
            filter = new QFilter("operationrule", "=", opRuleId);
            filter = filter.and(new QFilter("entitytype", "in", entityNumbers));
        } else {
            filter = new QFilter("id", "=", opObjId);
        }
        QFilter[] filters = new QFilter[]{filter};
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("perm_operationruleobj", filters);
        // Every loaded record gets the requested enabled flag and is saved again, and its app is
        // crossed off the pending list, so only entity/app pairs without a record remain. Example:
        // entity A with apps [x, y] and an existing A/x record leaves only A/y to create.
        for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            obj.set("objenabled", enable);
            objList.add(obj);
            String entity = obj.getString("entitytype_id");
            List<String> appIds = tempEntityAppMap.get(entity);
            if (appIds == null) {
                // 业务对象不在本次处理范围内
                tempEntityAppMap.remove(entity);
                continue;
            }
            appIds.remove(obj.getString("bizapp_id"));
            if (appIds.isEmpty()) {
                tempEntityAppMap.remove(entity);
            }
        }

        // When disabling, only existing records are updated; no records are created for the
        // missing pairs.
        if (enable) {
            // 不需要启用的直接跳过
            addNewOperationRuleObj(objList, opRuleId, count, tempEntityAppMap, entityObjectMap, allAppIds);
        }
        // After this call objList holds only the records whose save succeeded.
        saveOperationRuleObj(opObjId, objList);

        return objList;
    }

    /**
     * 增加新的操作规则应用对象
     */
    private void addNewOperationRuleObj(List<DynamicObject> objList, String opRuleId, int count, Map<String, List<String>> tempEntityAppMap,
                                        Map<Object, DynamicObject> entityObjectMap, Set<String> allAppIds) {
        // Every requested pair already had a record, so nothing new is built.
        if (tempEntityAppMap.isEmpty()) {
            return;
        }

        int index = 0;
        ORM orm = ORM.create();
        // Ids are generated in one batch of count. count also includes pairs that already had
        // records, so the batch can be larger than needed; the per-id fallback below covers any
        // shortfall.
        String[] ids = orm.genStringIds("perm_operationruleobj", count);
        // The rule record is loaded once and shared by all new records.
        DynamicObject ruleObj = BusinessDataServiceHelper.loadSingleFromCache(opRuleId, "perm_operationrule");
        // The type is taken from a throwaway new object so that each record can be built with its
        // preassigned id.
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("perm_operationruleobj").getDynamicObjectType();
        Map<Object, DynamicObject> appObjMap = null;
        for (Map.Entry<String, List<String>> entry : tempEntityAppMap.entrySet()) {
            List<String> appIds = entry.getValue();
            if (CollectionUtils.isEmpty(appIds)) {
                continue;
            }

            String entity = entry.getKey();
            DynamicObject entityTypeObj = entityObjectMap.get(entity);
            for (String appId : appIds) {
                String id;
                if (ids.length > index) {
                    id = ids[index++];
                } else {
                    id = orm.genStringId("perm_operationruleobj");
                }
                DynamicObject opObj = new DynamicObject(dynamicObjectType, id);
                objList.add(opObj);

                opObj.set("id", id);
                opObj.set("operationrule", ruleObj);
                opObj.set("entitytype", entityTypeObj);
                opObj.set("objenabled", Boolean.TRUE);
                // App records are loaded lazily, once, on the first new record, for all collected
                // app ids, and are then looked up per app id.
                if (appObjMap == null) {
                    appObjMap = BusinessDataServiceHelper.loadFromCache(allAppIds.toArray(), "bos_devportal_bizapp");
                }
                opObj.set("bizapp", appObjMap.get(appId));
            }
        }
    }

    /**
     * 复制业务对象与应用的映射，避免修改传入的数据；未指定应用时取业务对象所属的应用
     * 返回需要的应用对象总数
     */
    private int copyEntityAppMap(Map<String, List<String>> entityAppMap, Map<String, List<String>> tempEntityAppMap, Set<String> allAppIds, Map<Object, DynamicObject> entityObjectMap) {
        // count sums the sizes of the copied lists, including the defaulted single app for
        // entities given no apps.
        int count = 0;

        /**
         * 扩展应用与原始应用的映射关系
         */
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

        for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet()) {
            List<String> appIds = entry.getValue();
            // Null lists become empty lists and other lists are copied, so the removals in
            // saveOperationRuleObj never touch the caller's map.
            if (appIds == null) {
                appIds = new ArrayList<String>();
            } else {
                appIds = new ArrayList<String>(appIds);
            }
            // When no app is given, the entity's own app is used, converted from extension app to
            // original app; an unknown entity keeps "". Example: {A: null, B: [x, y]} gives A →
            // [A's original app] and B → [x, y], with count 3.
            if (appIds.isEmpty()) {
                DynamicObject entityObj = entityObjectMap.get(entry.getKey());
                String appId = "";
                if (entityObj != null) {
                    appId = entityObj.getString("bizappid_id");
                    if (StringUtils.isNotEmpty(appId)) {
                        //扩展应用转为原始应用
                        appId = extAppAndOrgnlAppRel.get(appId);
                    }
                }
                appIds.add(appId);
            }
            // All app ids are gathered for the single app load in addNewOperationRuleObj.
            allAppIds.addAll(appIds);
            count += appIds.size();
            tempEntityAppMap.put(entry.getKey(), appIds);
        }
        return count;
    }

    /**
     * 保存数据
     */
    private void saveOperationRuleObj(String opObjId, List<DynamicObject> objList) {
        // Nothing to save, so the save operation is skipped.
        if (objList.isEmpty()) {
            objList.clear();
            return;
        }

        // The option carries the permission-skip flags, plus the app id from this form's show
        // parameter as "appnumber".
        OperateOption operateOption = getOperateOption();
        operateOption.setVariableValue("appnumber", this.getView().getFormShowParameter().getAppId());

        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "perm_operationruleobj", objList.toArray(new DynamicObject[0]), operateOption);
        // A null result clears the list, so the caller sees no saved records.
        if (operationResult == null) {
            objList.clear();
            return;
        }
        // billNos maps each primary key to its entity number for the result display. The same pass
        // removes records whose key is not among the successful ids.
        Map<Object, String> billNos = new HashMap<Object, String>(objList.size());
        Iterator<DynamicObject> iterator = objList.iterator();
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            Object pkValue = obj.getPkValue();
            billNos.put(pkValue, obj.getString("entitytype_id"));
            if (!operationResult.getSuccessPkIds().contains(pkValue)) {
                iterator.remove();
            }
        }

        operationResult.setBillNos(billNos);
        // The result is shown for batch saves (null opObjId) or whenever errors or validation
        // messages exist, with its message set to the success text.
        if (opObjId == null || !operationResult.getAllErrorOrValidateInfo().isEmpty()) {
            operationResult.setMessage(ResManager.loadKDString("保存成功。",
                    "AbstractOperationRuleAssignFromPlugin_10", "bos-permission-formplugin",
                    new Object[0]));
            this.getView().showOperationResult(operationResult, ConstantsHelper.getSave());
        }
    }

    /**
     * A fresh option is built for each save. It has three variables set to "true" that ask the
     * save operation to skip the right check and the data-permission checks.
     */
    private OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();

        /**
         * 跳过数据权限
         */
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(Boolean.TRUE));
        return operateOption;
    }

    /**
     * 加载操作规则对象数据
     */
    protected void loadOpRuleObjData(Map<String, Map<String, Object>> ruleObjMap, Set<String> ruleIdSet, Set<String> ruleObjIdSet, boolean isPublicNode) {
        // The grid is cleared first, so an empty or null map leaves an empty grid.
        this.getModel().deleteEntryData("operationruleobj_list");
        publicRuleEntities = null;
        if (CollectionUtils.isEmpty(ruleObjMap)) {
            return;
        }

        // Rule flags and per-record counts are fetched in five batched queries up front rather
        // than one query per row.
        Map<String, Boolean> myDeptMap = getRuleIdInfoMap(ruleIdSet);
        Map<String, Integer> directorMap = getDirectorMap(ruleObjIdSet);
        Map<String, Integer> exceptUserMap = getExceptUserMap(ruleObjIdSet);
        Map<String, Integer> oprexusrGrpMap = getExceptUserGroupMap(ruleObjIdSet);
        Map<String, Integer> oprexRoleMap = getExceptRoleMap(ruleObjIdSet);

        // The first pass collects ids of the referenced cloud, app and entity objects; values that
        // are not DynamicObject are skipped.
        Set<String> cloudIdSet = new HashSet<String>(8);
        Set<String> appIdSet = new HashSet<String>(8);
        Set<String> formNumSet = new HashSet<String>(8);
        for (Map.Entry<String, Map<String, Object>> entry : ruleObjMap.entrySet()) {
            Map<String, Object> rowMap = entry.getValue();

            Object cloudObj = rowMap.get("bizcloud");
            if (null != cloudObj && cloudObj instanceof DynamicObject) {
                cloudIdSet.add(((DynamicObject) cloudObj).getString("id"));
            }

            Object appObj = rowMap.get("bizapp");
            if (null != appObj && appObj instanceof DynamicObject) {
                appIdSet.add(((DynamicObject) appObj).getString("number"));
            }

            Object formObj = rowMap.get("entitytype");
            if (null != formObj && formObj instanceof DynamicObject) {
                formNumSet.add(((DynamicObject) formObj).getString("id"));
            }
        }

        // Each lookup map is loaded once, or left empty when no id was collected, and all three
        // are handed to setOtherEntryColumn for subclass columns.
        Map<Object, DynamicObject> cloudDynMap = CollectionUtils.isEmpty(cloudIdSet) ? new HashMap(0) : BusinessDataServiceHelper.loadFromCache(
                "bos_devportal_bizcloud", new QFilter[]{new QFilter("id", "in", cloudIdSet)});
        Map<Object, DynamicObject> appDynMap = CollectionUtils.isEmpty(appIdSet) ? new HashMap(0) : BusinessDataServiceHelper.loadFromCache(
                "bos_devportal_appruntime", new QFilter[]{new QFilter("id", "in", appIdSet)});
        Map<Object, DynamicObject> formDynMap = CollectionUtils.isEmpty(formNumSet) ? new HashMap(0) : BusinessDataServiceHelper.loadFromCache(
                "bos_objecttype", new QFilter[]{new QFilter("id", "in", formNumSet)});

        // beginInit and endInit bracket the bulk setValue calls. updateView at the end pushes the
        // filled grid to the client.
        getModel().beginInit();

        int index = 0;
        // Rows are created in one batch. The loop walks the same map in the same order as the
        // first pass, so rows[index] pairs with the current entry.
        int[] rows = getModel().batchCreateNewEntryRow("operationruleobj_list", ruleObjMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : ruleObjMap.entrySet()) {
            int row = rows[index++];

            Map<String, Object> rowMap = entry.getValue();
            String ruleObjId = (String) rowMap.get("operationruleobj_id");
            getModel().setValue("operationruleobj_id", ruleObjId, row);

            String operationRuleId = (String) rowMap.get("operationrule_id");
            getModel().setValue("operationrule_id", operationRuleId, row);

            getModel().setValue("operation_key", rowMap.get("operation_key"), row);
            getModel().setValue("ispublic", rowMap.get("ispublic"), row);
            getModel().setValue("ispreset", rowMap.get("ispreset"), row);
            getModel().setValue("enable", rowMap.get("enable"), row);
            // The director label is shown only for rules whose conditions contain "my department"
            // criteria, and other rules get a blank cell. getRuleIdInfoMap holds only true
            // entries, hence getOrDefault.
            if (myDeptMap.getOrDefault(operationRuleId, false)) {
                getModel().setValue("director", getLinkLabel(directorMap.get(ruleObjId)), row);
            } else {
                getModel().setValue("director", "", row);
            }
            // A missing count entry means the record has no rows in that table, which gives the
            // "未添加" label.
            getModel().setValue("exceptuser", getUserLinkLabel(exceptUserMap.get(ruleObjId), oprexusrGrpMap.get(ruleObjId)), row);
            getModel().setValue("exceptrole", getLinkLabel(oprexRoleMap.get(ruleObjId)), row);

            setOtherEntryColumn(row, rowMap, isPublicNode, cloudDynMap, appDynMap, formDynMap);
        }
        getModel().endInit();
        getView().updateView("operationruleobj_list");
    }

    /**
     * 显示新增编辑操作规则Dialog
     */
    protected void showOperationRuleEditPage(String operationRuleId,
                                             String focusNodeId, String isPublic, String isPreset,
                                             String operationRuleObjId, Boolean isEnable, boolean isAdd) {
        // Without a focus node nothing opens; the node id also supplies nodeType below.
        if (focusNodeId == null || focusNodeId.trim().length() == 0) {
            return;
        }

        // 编辑时校验规则是否仍存在
        if (!isAdd) {
            // When editing, the rule must still exist; a deleted rule shows a refresh tip instead
            // of a page.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(operationRuleId, "perm_operationrule", "id");
            if (null == dyn) {
                getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                        "AdminGroupTreeListPlugin_7", "bos-permission-formplugin",
                        new Object[0]));
                return;
            }
        }

        /** 在新页签中打开操作规则编辑页面 */
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("formId", "perm_operationrule_edit");//显示的FormId

        FormShowParameter fsp = FormShowParameter.createFormShowParameter(param);

        // 每个规则的编辑页使用独立的pageId
        String newPageId = operationRuleId + "-op-" + getView().getPageId();

        // The page id combines the rule id with this view's page id, so each rule has at most one
        // edit tab per host page; for example, rule "r1" on page "p9" gives "r1-op-p9".
        fsp.setPageId(newPageId);

        // 检查pageId是否已经存在
        IFormView fv = getView().getView(newPageId);
        // If that tab is already open, the user is switched to it and no second lock is requested.
        if (fv != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, getView());
            return;
        }

        // The callback action id is "perm_operationrule_edit|" followed by the focus node id.
        // closedCallBack in this class has no case for it and only passes it to the superclass.
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_operationrule_edit|" + focusNodeId));

        //单据标签页设置 tabap

        OpenStyle openStyle = fsp.getOpenStyle();

        // The editor opens as a new main tab inside the container "tabap".
        openStyle.setShowType(ShowType.MainNewTabPage);

        openStyle.setTargetKey("tabap");

        fsp.setCustomParam("paramOperationRuleId", operationRuleId);

        //新增直接打开；编辑时先申请互斥锁，申请失败则以查看状态打开
        if (isAdd) {
            fsp.setStatus(OperationStatus.ADDNEW);
        } else {
            StringBuilder sbErrorInfo = new StringBuilder();
            // Editing requests a "modify" mutex on the rule. If the mutex is not granted, the
            // returned message is shown and the page opens in view status.
            boolean require = MutexHelper.require("perm_operationrule", operationRuleId, "modify", sbErrorInfo);

            if (!require) {
                // 占用不成功时,展示页面仅为查看状态，并展示占用信息
                getView().showMessage(sbErrorInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }

        // nodeType is the text from the last '#' on, inclusive; for example, "123#entity" gives
        // "#entity".
        String nodeType = focusNodeId.substring(focusNodeId.lastIndexOf('#'));
        fsp.setCustomParam("nodeType", nodeType);
        // For entity nodes, the full node id is passed as the business object id.
        if (focusNodeId.endsWith("#entity")) {
            fsp.setCustomParam("paramBizObjectId", focusNodeId);
        }
        if (StringUtils.isNotEmpty(isPublic)) {
            fsp.setCustomParam("paramIspulic", isPublic);
            // A public flag of "1" or "true" clears the business object id set above.
            if ("1".equals(isPublic) || "true".equals(isPublic)) {
                fsp.setCustomParam("paramBizObjectId", null);
            }
        }
        if (StringUtils.isNotEmpty(isPreset)) {
            fsp.setCustomParam("paramIspreset", isPreset);
            // Preset rules always open in view status, overriding the status chosen above.
            if ("true".equals(isPreset)) {
                fsp.setStatus(OperationStatus.VIEW);
            }
        }
        if (isEnable != null) {
            fsp.setCustomParam("paramIsEnable", isEnable);
        }
        if (StringUtils.isNotEmpty(operationRuleObjId)) {
            fsp.setCustomParam("paramOpRuleObjId", operationRuleObjId);
        }
        getView().showForm(fsp);
    }

    /**
     * 将业务对象配置到操作规则
     */
    private void showBatchEditPage(int pRowIndex) {
        // The batch page opens without the enabled-state check that the other editors use.
        showModalForm(pRowIndex, "perm_opruleassign_batch", false);
    }

    /**
     * 指定主管
     */
    protected void showSpecifyDirector(int pRowIndex) {
        if (pRowIndex == -1) {
            return;
        }

        // The director editor opens only for rules that contain "my department" conditions;
        // checkDirectorShowable shows the error itself.
        boolean isShowable = checkDirectorShowable(pRowIndex);
        if (!isShowable) {
            return;
        }

        showModalForm(pRowIndex, "perm_director_edit", true);
    }

    /**
     * 显示模态页面
     */
    private void showModalForm(int rowIndex, String formId, boolean enableValidate) {
        if (rowIndex == -1) {
            return;
        }

        // Editors opened with enableValidate require the row to be enabled; otherwise a tip is
        // shown and nothing opens.
        if (enableValidate && !enableValidate(rowIndex)) {
            return;
        }

        String operationRuleId = (String) getModel().getValue("operationrule_id", rowIndex);
        String operationRuleObjId = (String) getModel().getValue("operationruleobj_id", rowIndex);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the form id, which is what the switch in closedCallBack matches on.
        fsp.setCloseCallBack(new CloseCallBack(this, formId));

        // These three parameters are what closedCallBack reads back from the returned map to
        // refresh the same row.
        fsp.setCustomParam("operationrule_id", operationRuleId);
        fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleObjId);
        fsp.setCustomParam("rowIndex", rowIndex);

        this.getView().showForm(fsp);
    }

    /**
     * 启用状态校验
     */
    private boolean enableValidate(int rowIndex) {
        Boolean isEnable = (Boolean) getModel().getValue("enable", rowIndex);
        // The Boolean is unboxed here, so the "enable" cell must hold a value.
        if (!isEnable) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先启用当前参数。",
                            "AbstractOperationRuleAssignFromPlugin_11", "bos-permission-formplugin",
                            new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 权限分配界面点击排除人员超链弹出排除人员编辑页面
     */
    protected void showExceptUser(int pRowIndex) {
        // With no row, a tip is shown for 2000 ms instead of opening the editor.
        if (pRowIndex == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条规则。",
                    "AbstractOperationRuleAssignFromPlugin_3", "bos-permission-formplugin",
                    new Object[0]), 2000);
            return;
        }
        showModalForm(pRowIndex, "perm_exceptuser_edit", true);
    }

    /**
     * 点击“指定主管”超级链接时，如果规则未配置“我的部门”相关条件，则弹出提示信息
     */
    private boolean checkDirectorShowable(int pFocusRow) {
        String operationRuleId = (String) getModel().getValue("operationrule_id", pFocusRow);
        // The rule text is queried directly for this single rule id.
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_operationrule", "id, rule",
                new QFilter[]{new QFilter("id", "=", operationRuleId)}, null);
        DynamicObject dObj = null;
        // A rule that cannot be found does not block the director editor.
        if (doc == null || doc.size() < 1) {
            // 查不到规则时不拦截
            return true;
        } else {
            dObj = doc.get(0);
        }
        String rule = dObj.getString("rule");
        // Backslashes are normalized before the text search so that escaped JSON quotes match the
        // patterns in ifMyDept.
        rule = PermCommonUtil.replaceBackSlach(rule);
        if (!ifMyDept(rule)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前参数未配置“我的部门”等相关条件，不能配置指定主管。",
                    "AbstractOperationRuleAssignFromPlugin_4", "bos-permission-formplugin",
                    new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 权限分配界面点击排除角色超链弹出排除角色编辑页面
     */
    private void showExceptRole(int pRowIndex) {
        // Goes through showModalForm, so the row must be enabled.
        showModalForm(pRowIndex, "perm_exceptrole_edit", true);
    }

    /**
     * Dialog关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The superclass handles the callback first; this class then refreshes one row for the
        // modal editors.
        super.closedCallBack(event);

        Object returnDataObj = event.getReturnData();
        // A close that returns no map leaves the row unchanged.
        if (!(returnDataObj instanceof Map)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        String operationRuleId = (String) returnData.get("operationrule_id");
        Set<String> ruleIdSet = new HashSet<String>(1);
        ruleIdSet.add(operationRuleId);

        String ruleObjId = (String) returnData.get("CustParam_OperationRuleObjId");
        Set<String> ruleObjIdSet = new HashSet<String>(1);
        ruleObjIdSet.add(ruleObjId);

        // rowIndex is the row that was clicked when the modal opened, so the refresh targets that
        // row.
        int rowIndex = (int) returnData.get("rowIndex");

        String actionId = event.getActionId();
        // Each case re-queries only the one rule or record and rewrites a single cell, matching
        // how loadOpRuleObjData filled it.
        switch (actionId) {
            case "perm_director_edit":
                Map<String, Boolean> myDeptMap = getRuleIdInfoMap(ruleIdSet);
                if (myDeptMap.getOrDefault(operationRuleId, Boolean.FALSE)) {
                    Map<String, Integer> directorMap = getDirectorMap(ruleObjIdSet);
                    getModel().setValue("director", getLinkLabel(directorMap.get(ruleObjId)), rowIndex);
                } else {
                    getModel().setValue("director", "", rowIndex);
                }
                break;
            case "perm_exceptuser_edit":
                Map<String, Integer> exceptUserMap = getExceptUserMap(ruleObjIdSet);
                Map<String, Integer> oprexusrGrpMap = getExceptUserGroupMap(ruleObjIdSet);
                getModel().setValue("exceptuser", getUserLinkLabel(exceptUserMap.get(ruleObjId), oprexusrGrpMap.get(ruleObjId)), rowIndex);
                break;
            case "perm_exceptrole_edit":
                Map<String, Integer> oprexRoleMap = getExceptRoleMap(ruleObjIdSet);
                getModel().setValue("exceptrole", getLinkLabel(oprexRoleMap.get(ruleObjId)), rowIndex);
                break;
            case "perm_opruleassign_batch":
                String ruleId = (String) returnData.get("operationrule_id");
                // The entities cell shows the number of enabled public records for the returned
                // rule id, read through getPublicRuleEntities.
                publicRuleEntities = null;
                Integer entityCount = getPublicRuleEntities(ruleId, true).get(ruleId);
                publicRuleEntities = null;
                getModel().setValue("entities", getLinkLabel(entityCount), rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 判断所选实体的适配方案中，是否包含“我的部门”相关要素。
     *
     * @param rule 规则
     */
    protected boolean ifMyDept(String rule) {
        // A plain text search for compareType 106, 109 or 117, written either as a quoted string
        // or as a bare number, so both JSON forms match; for example, '"compareType":109' returns
        // true.
        if (rule.contains("\"compareType\":\"106\"") || rule.contains("\"compareType\":\"109\"") || rule.contains("\"compareType\":\"117\"")
                || rule.contains("\"compareType\":106") || rule.contains("\"compareType\":109") || rule.contains("\"compareType\":117")) {
            return true;
        }
        return false;
    }

    /**
     * 返回包含“我的部门”相关条件的规则id为key的map
     */
    private Map<String, Boolean> getRuleIdInfoMap(Set<String> ruleIdSet) {
        // An empty set returns an empty map without querying.
        if (ruleIdSet.isEmpty()) {
            return new HashMap<String, Boolean>(0);
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ruleIdSet)};
        Map<Object, DynamicObject> ruleObjMap = BusinessDataServiceHelper.loadFromCache("perm_operationrule", "id,rule", filters);
        Map<String, Boolean> myDeptMap = new HashMap<>(ruleObjMap.size());
        // Only rules with non-empty text that contain a "my department" condition are added,
        // always as TRUE and keyed by the rule id as a string.
        ruleObjMap.entrySet().forEach(entry -> {
                    String rule = entry.getValue().getString("rule");
                    if (StringUtils.isNotEmpty(rule)) {
                        rule = PermCommonUtil.replaceBackSlach(rule);
                        if (ifMyDept(rule)) {
                            myDeptMap.put(entry.getKey().toString(), Boolean.TRUE);
                        }
                    }
                }
        );
        return myDeptMap;
    }

    /**
     * 返回每种操作有几个指定主管map
     */
    private Map<String, Integer> getDirectorMap(Set<String> ruleObjIdSet) {
        // Counts non-null fdirectorid values per record; the other three helpers count all rows
        // with "*".
        return getEveryObjIdNumMap("t_perm_director", "fdirectorid", ruleObjIdSet);
    }

    /**
     * 返回每种操作有几个用户map
     */
    private Map<String, Integer> getExceptUserMap(Set<String> ruleObjIdSet) {
        return getEveryObjIdNumMap("t_perm_exceptuser", "*", ruleObjIdSet);
    }

    /**
     * 返回每种操作有几个用户组map
     */
    private Map<String, Integer> getExceptUserGroupMap(Set<String> ruleObjIdSet) {
        return getEveryObjIdNumMap("t_perm_oprexusrgrp", "*", ruleObjIdSet);
    }

    /**
     * 返回每种操作有几个角色map
     */
    private Map<String, Integer> getExceptRoleMap(Set<String> ruleObjIdSet) {
        return getEveryObjIdNumMap("t_perm_oprexrole", "*", ruleObjIdSet);
    }

    /**
     * 获取公共规则的统计信息
     */
    protected Map<String, Integer> getPublicRuleEntities(String ruleId, boolean isPublic) {
        // Once set, the field is returned for every later call regardless of ruleId or isPublic,
        // until loadOpRuleObjData or closedCallBack clears it.
        if (publicRuleEntities != null) {
            return publicRuleEntities;
        }
        // A non-public request caches an empty map.
        if (!isPublic) {
            publicRuleEntities = new HashMap<String, Integer>(0);
        } else {
            // Selects the enabled records of public rules; the tab characters are only whitespace
            // inside the SQL.
            String sql = "select \t" +
                    "ro.foperationruleid opruleid, \t" +
                    "ro.fbizappid, \t" +
                    "ro.fentitytypeid entnum, \t" +
                    "ro.fobjenabled " +
                    " from \t" +
                    "t_perm_operationruleobj ro " +
                    " inner join t_perm_operationrule r on \t" +
                    "ro.foperationruleid = r.fid " +
                    " where \t" +
                    "r.fispublic = '1' \t" +
                    "and ro.fobjenabled = '1' ";
            List<Object> params = new ArrayList<Object>(1);
            // With a rule id the query is limited to that rule and the id is bound as a parameter;
            // a null id counts all public rules.
            if (ruleId != null) {
                sql += " and r.fid = ? ";
                params.add(ruleId);
            }
            // Records pointing at entity numbers missing from this set are skipped. Example: rule
            // r1 with records on A and B, where only A is listed, gives r1 → 1.
            Set<String> allOriEntityNums = FormHelper.getAllOriEntityNum();
            Map<String, Integer> resultMap = new HashMap<String, Integer>(8);
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, sql, params.toArray())) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String entityNum = row.getString("entnum");
                    boolean entityExistFlag = allOriEntityNums.contains(entityNum);
                    if (!entityExistFlag) {
                        continue;
                    }
                    String opRuleId = row.getString("opruleid");
                    Integer entityCount = resultMap.get(opRuleId);
                    if (entityCount == null) {
                        resultMap.put(opRuleId, 1);
                    } else {
                        resultMap.put(opRuleId, entityCount + 1);
                    }
                }
            }
            publicRuleEntities = resultMap;
        }
        return publicRuleEntities;
    }

    /**
     * 获取每个规则对象id在指定数据表中记录数的map
     * countName 字段，注意，如果是*，不应该加引号
     */
    private Map<String, Integer> getEveryObjIdNumMap(String tableName, String countName, Set<String> ruleObjIdSet) {
        // An empty set skips the query, which would otherwise contain an empty in() list.
        if (ruleObjIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        StringBuilder sb = new StringBuilder();
        // countName is spliced in unquoted. For two ids on t_perm_oprexrole this builds "select
        // count(*) num , foperationruleobjid groupFieldName from t_perm_oprexrole where 1=1 and
        // foperationruleobjid in(?,?) group by foperationruleobjid".
        sb.append("select count(").append(countName).append(") num ").append(", foperationruleobjid groupFieldName");
        sb.append(" from ").append(tableName);
        sb.append(" where 1=1 ");
        // One placeholder is added per id, and the ids are bound in the set's iteration order by
        // the overload below.
        String placeholders = String.join(",", Collections.nCopies(ruleObjIdSet.size(), "?"));
        sb.append(" and foperationruleobjid in(").append(placeholders).append(")");
        sb.append(" group by foperationruleobjid ");
        return getEveryObjIdNumMap(sb.toString(), ruleObjIdSet.toArray());
    }

    /**
     * 获取每个规则对象id在指定数据表中记录数的map
     */
    private Map<String, Integer> getEveryObjIdNumMap(String sql, Object[] params) {
        // Only record ids with at least one row appear in the result; an absent id means a count
        // of zero.
        Map<String, Integer> map = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, sql, params)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String foperationruleobjid = row.getString("groupFieldName");
                Integer num = row.getInteger("num");
                map.put(foperationruleobjid, num);
            }
        }
        return map;
    }

    /**
     * 显示为指定样式的链接文案： 未添加  or          已添加（n）
     */
    protected String getLinkLabel(Integer count) {
        // Null, zero or negative gives the "未添加" label; for example, 3 gives "已添加（3）".
        if (count != null && count > 0) {
            return String.format(ResManager.loadKDString("已添加（%1$s）",
                    "AbstractOperationRuleAssignFromPlugin_6", "bos-permission-formplugin",
                    new Object[0]), count);
        }
        return ResManager.loadKDString("未添加",
                "AbstractOperationRuleAssignFromPlugin_5", "bos-permission-formplugin",
                new Object[0]);
    }

    /**
     * 显示为指定样式的链接文案： 用户（n）、用户组（n）
     */
    protected String getUserLinkLabel(Integer userCount, Integer userGroupCount) {
        // Null or non-positive counts are treated as empty. For example, (0, 2) gives "用户组（2）",
        // (3, null) gives "用户（3）", and both empty falls back to the "未添加" label.
        boolean isUserEmpty = userCount == null || userCount <= 0;
        boolean isUserGroupEmpty = userGroupCount == null || userGroupCount <= 0;
        if (isUserEmpty) {
            if (isUserGroupEmpty) {
                return getLinkLabel(null);
            }
            return String.format(ResManager.loadKDString("用户组（%1$s）",
                    "AbstractOperationRuleAssignFromPlugin_7", "bos-permission-formplugin",
                    new Object[0]), userGroupCount);
        }
        if (isUserGroupEmpty) {
            return String.format(ResManager.loadKDString("用户（%1$s）",
                    "AbstractOperationRuleAssignFromPlugin_8", "bos-permission-formplugin",
                    new Object[0]), userCount);
        }
        return String.format(ResManager.loadKDString("用户（%1$s）、用户组（%2$s）",
                "AbstractOperationRuleAssignFromPlugin_9", "bos-permission-formplugin",
                new Object[0]), userCount, userGroupCount);
    }
}
