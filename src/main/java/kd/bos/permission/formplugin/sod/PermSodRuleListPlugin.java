/*
 * Backs the internal-control rule list. It replaces the list's data provider with its own. It
 * gates three toolbar operations (newplan, showplan and showreport) on the current user's add or
 * view permission. After a successful operation it opens the matching form. The permission check
 * in beforeDoOperation can cancel the operation, and only a successful result leads
 * afterDoOperation to open anything. For newplan, the rules selected in the list are passed to the
 * new plan form.
 */
package kd.bos.permission.formplugin.sod;

import java.util.TreeMap;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.sod.SODUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 内控规则列表界面插件
 *
 */
public class PermSodRuleListPlugin extends AbstractSodTreeListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every load of this list goes through PermSodRuleListDataProvider instead of the default
        // provider.
        args.setListDataProvider(new PermSodRuleListDataProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object src = args.getSource();
        // Only Donothing operations are checked. Other operation types, and Donothing keys not
        // listed in the switch, pass through with permError still null.
        if (!(src instanceof Donothing)) {
            return;
        }
        Donothing opt = (Donothing)src;
        // A null permError means the operation is allowed to continue.
        String permError = null;
        switch (opt.getOperateKey()) {
            // Creating a plan needs the add permission on perm_sod_plan, while the two cases below
            // need only view permission on perm_sod_plan or perm_sod_report.
            case "newplan":
                MainEntityType newPlanModel = EntityMetadataCache.getDataEntityType("perm_sod_plan");
                boolean hasNew = PermissionServiceHelper.hasNewPermission(
                        RequestContext.get().getCurrUserId(), newPlanModel.getAppId(), newPlanModel.getName());
                if (!hasNew) {
                    // The entity's display name fills the %s in the localized text. showplan and
                    // showreport share the resource key PermSodRuleListPlugin_2.
                    permError = String.format(ResManager.loadKDString(
                    		"无“%s”的“新增”权限，请联系管理员。",
                            "PermSodRuleListPlugin_1", "bos-permission-formplugin", new Object[0]), newPlanModel.getDisplayName());
                }
                break;
            case "showplan":
                MainEntityType planModel = EntityMetadataCache.getDataEntityType("perm_sod_plan");
                boolean hasView = PermissionServiceHelper.hasViewPermission(
                        RequestContext.get().getCurrUserId(), planModel.getAppId(), planModel.getName());
                if (!hasView) {
                    permError = String.format(ResManager.loadKDString(
                    		"无“%s”的“查询”权限，请联系管理员。",
                            "PermSodRuleListPlugin_2", "bos-permission-formplugin", new Object[0]), planModel.getDisplayName());
                }
                break;
            case "showreport":
                MainEntityType reportModel = EntityMetadataCache.getDataEntityType("perm_sod_report");
                boolean hasView2 = PermissionServiceHelper.hasViewPermission(
                        RequestContext.get().getCurrUserId(), reportModel.getAppId(), reportModel.getName());
                if (!hasView2) {
                    permError = String.format(ResManager.loadKDString(
                    		"无“%s”的“查询”权限，请联系管理员。",
                            "PermSodRuleListPlugin_2", "bos-permission-formplugin", new Object[0]), reportModel.getDisplayName());
                }
                break;
        }
        // Cancelling keeps the operation from running, and the user sees only the error
        // notification.
        if (permError != null) {
            args.setCancel(true);
            getView().showErrorNotification(permError);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult result = args.getOperationResult();
        // A missing or failed result opens nothing, so no form below opens for an operation that
        // did not succeed.
        if (result == null || !result.isSuccess()) {
            return;
        }
        switch (args.getOperateKey()) {
            case "newplan":
                showNewPlanForm();
                break;
            case "showplan":
                // The plan and report lists are opened without custom parameters.
                SODUtils.showListForm(getView(), "perm_sod_plan", null);
                break;
            case "showreport":
                SODUtils.showListForm(getView(), "perm_sod_report", null);
                break;
        }
    }

    /**
     * 打开新增方案界面，并把列表中选中的规则（按编码排序）传给新方案。
     */
    private void showNewPlanForm() {
        BillShowParameter view = new BillShowParameter();
        view.setFormId("perm_sod_plan");
        view.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rules = billList.getSelectedRows();
        // With no selected rows, no perm_sod_rule parameter is set on the new plan form.
        if (!CollectionUtils.isEmpty(rules)) {
            // Keying by rule number makes values() come out in number order. For example, selected
            // rows numbered R2 then R1 pass [pk of R1, pk of R2]. Two rows with the same number
            // keep only the later primary key.
            TreeMap<String, Object> codePk = new TreeMap<>();
            rules.forEach(row -> codePk.put(row.getNumber(), row.getPrimaryKeyValue()));
            view.setCustomParam("perm_sod_rule", codePk.values());
        }
        // ADDNEW status together with MainNewTabPage opens the plan as a new bill in its own main
        // tab.
        view.setBillStatus(BillOperationStatus.ADDNEW);
        getView().showForm(view);
    }
}
