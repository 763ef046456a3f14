/*
 * Backs the dialog that lists the roles excepted from one special data-permission rule object,
 * whose id comes from CustParam_OperationRuleObjId. When the form is created, perm_exceptrole
 * records are loaded into the entry. The btnnew toolbar item opens a multi-select perm_role list
 * with the current roles checked, and the returned selection replaces the whole entry. btnok packs
 * one record per row into an option and runs donothing_save on perm_exceptrole_edit inside a
 * transaction; on success it notifies the parent form and closes.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.formplugin.oprule.AbstractOperationRuleFromPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 特殊数据权限-例外通用角色设置，直接保存
 */
public class OperationRuleExcRoleEditPlugin extends AbstractOperationRuleFromPlugin {

    private static final Log logger = LogFactory.getLog(OperationRuleExcRoleEditPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Same access rule as the director dialog: super and admin users open it from anywhere,
        // others only from the two listed parent forms.
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (isSuperUser) {
            return;
        }
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (isAdminUser) {
            return;
        }
        FormShowParameter showParam = e.getFormShowParameter();
        String formId = showParam.getParentFormId();
        if (formId != null && (formId.equals("perm_operationruleassign") || formId.equals("ide_formdesigner"))) {
            // 高级设置TAB里的“管理”按钮
            // 形态插件中的管理按钮
            return;
        }

        // 其他来源无权打开
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "OperationRuleExcRoleEditPlugin_0",
            "bos-permission-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        // No selector listener is needed here; roles are chosen through the list form opened in
        // itemClick.
        this.addClickListeners(new String[] {"btnok"});
        this.addItemClickListeners(new String[] {"advcontoolbarap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button)source;
            String key = btn.getKey();
            if (key.equals("btnok")) {
                // The transaction handle is closed by try-with-resources, and the catch marks it
                // for rollback before reporting the error.
                try (TXHandle h = TX.required()) {
                    try {
                        // 同时保存例外
                        String opRuleObjId =
                            (String)getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
                        OperateOption option = OperateOption.create();
                        // Only the rule object id and the new role list are sent to the operation;
                        // no ids of stored records go with them.
                        option.setVariableValue("CustParam_OperationRuleObjId", opRuleObjId);
                        // appIdFromView
                        option.setVariableValue("appIdFromView", getView().getFormShowParameter().getAppId());
                        // 调用来源
                        option.setVariableValue("bos_perm_formop_invokeFromView", "true");

                        // 判新增加例外
                        collectExcRoleInfo(option);

                        // 执行保存
                        String currentFormNum = "perm_exceptrole_edit";
                        DynamicObject curObj = BusinessDataServiceHelper.newDynamicObject(currentFormNum);
                        // The blank perm_exceptrole_edit object only fills executeOperate's data
                        // argument; the payload is in the option.
                        OperationResult opResult = OperationServiceHelper.executeOperate("donothing_save", currentFormNum,
                            new DynamicObject[] {curObj}, option);

                        // 全部保存成功
                        if (opResult.isSuccess()) {

                            // The success message is shown on the parent, and sendFormAction
                            // pushes the parent's pending actions so it appears there after this
                            // dialog closes.
                            IFormView parentView = this.getView().getParentView();
                            if (null != parentView) {
                                parentView.showSuccessNotification(ResManager.loadKDString("例外通用角色设置成功。",
                                    "OperationRuleExcRoleEditPlugin_1", "bos-permission-formplugin", new Object[0]), 3000);
                                this.getView().sendFormAction(parentView);
                            }
                            this.getView().close();

                            return;
                        }
                        // On failure the operation message is shown as a tip and the dialog stays
                        // open for correction.
                        PermResult permResult = OperationHelper.returnPermResultByOpResult(opResult);
                        this.getView().showTipNotification(permResult.getMsg());
                        return;

                    } catch (Exception ex) {
                        logger.warn("OperationRuleExcRoleEditPlugin_click_error.", ex);
                        h.markRollback();
                        getView()
                            .showErrorNotification(ResManager.loadKDString("保存出错：",
                                "OperationRuleExcRoleEditPlugin_2", "bos-permission-formplugin", new Object[0])
                                + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * @Description 收集分录中全部例外角色，作为待插入数据
     */
    private void collectExcRoleInfo(OperateOption option) {
        String opRuleObjId =
            (String)getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        // 获取所有行
        DynamicObjectCollection newDoc = getModel().getEntryEntity("entryentity");
        // Each row becomes one map of operationruleobj and the role's primary key as a string; for
        // example, rows for roles r1 and r2 give two maps.
        List<Map<String, String>> listForInsertObj = new ArrayList<>(newDoc.size());
        if (!CollectionUtils.isEmpty(newDoc)) {
            for (int i = 0; i < newDoc.size(); i++) {
                Map<String, String> newMap = new HashMap<>(8);
                newMap.put("operationruleobj", opRuleObjId);
                newMap.put("role", String.valueOf(
                    newDoc.get(i).getDynamicObject("role").getPkValue()));
                listForInsertObj.add(newMap);
            }
        }
        // 待插入数据
        if (!listForInsertObj.isEmpty()) {
            // With an empty entry this variable is never set, so the operation receives no
            // listForInsertObj at all.
            option.setVariableValue("listForInsertObj", SerializationUtils.toJsonString(listForInsertObj));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btnnew")) {
            // The second argument requests multi-select, and the btnnew callback id routes the
            // result to closedCallBack.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_role", true);
            // Current role ids are preselected so that confirming the list returns the complete
            // intended set, not just additions.
            Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(), "entryentity", "role");
            lsp.setSelectedRows(rowIdSet.toArray());
            lsp.setCloseCallBack(new CloseCallBack(this, "btnnew"));
            getView().showForm(lsp);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Return data of any other type leaves the entry untouched.
        if ("btnnew".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection)returnData;
            List<String> allNewRoleIds = new ArrayList<>();
            for (ListSelectedRow lsr : lsrc) {
                // Role primary keys are read as strings, matching the string ids used to preselect
                // rows.
                String pkStr = (String)lsr.getPrimaryKeyValue();
                allNewRoleIds.add(pkStr);
            }

            // The whole selection replaces the entry, so roles unchecked in the list disappear
            // from it.
            this.fillList(allNewRoleIds);
        }
    }

    /**
     * 重新填充分录
     */
    private void fillList(List<String> allNewRoleIds) {
        // All rows are cleared first, then rebuilt in one batch between beginInit and endInit, and
        // updateView refreshes the client. Rebuilt rows carry only role, so infoid values loaded
        // earlier are dropped.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[] {"role"});
        for (String newRoleId : allNewRoleIds) {
            vs.addRow(new Object[] {newRoleId});
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.loadExcRoleInfo();
    }

    private void loadExcRoleInfo() {
        String opRuleObjId =
            (String)getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        String comma = ",";
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptrole",
            "id"+comma+"role.id", new QFilter[] {new QFilter("operationruleobj", QCP.equals, opRuleObjId)},
            null);
        this.getModel().beginInit();
        // infoid keeps each stored record's id beside its role; rows created later through
        // fillList have no infoid.
        TableValueSetter vs = new TableValueSetter(new String[] {"infoid", "role"});
        for (DynamicObject dObj : doc) {
            vs.addRow(new Object[] {dObj.get("id"), dObj.getString("role.id")});
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }
}
