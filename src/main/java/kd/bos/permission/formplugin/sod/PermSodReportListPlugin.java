/*
 * Drives the risk report list: it filters by task, presets the plan filter, opens report details
 * and wraps the execute and deleteconfig operations. The opening parameters "plan", "task" and
 * "taskFilter" shape the initial filters. Hyperlinks and the labelap label open either the detail
 * list of a report or its plan. Before execute, the plugin checks the user's permission and looks
 * for disabled plans; after a clean success it queues scan tasks for the reports' plans.
 * deleteconfig opens the cleanup settings dialog modally, and closing it flows back through
 * closedCallBack, which refreshes the list.
 */
package kd.bos.permission.formplugin.sod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.sod.SODUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 风险报告列表插件
 * 
 */
public class PermSodReportListPlugin extends AbstractSodListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The label is handled in click, where it opens the detail list of the current row.
        this.addClickListeners("labelap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The plan keys come from the "plan" parameter or, failing that, from the reports of the
        // "task" parameter.
        Collection<Long> planIds = getCustomPlanIds();
        if (CollectionUtils.isEmpty(planIds)) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        if (CollectionUtils.isEmpty(commonFilterColumns)) {
            return;
        }
        // Only the common filter column on plan.name gets defaults, and the loop stops after the
        // first match. The keys are set as strings; for example, plan keys 101 and 102 become
        // {"101", "102"}.
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (!"plan.name".equals(filterColumn.getFieldName())) {
                continue;
            }
            int index = 0;
            Object[] values = new Object[planIds.size()];
            for (Long planId : planIds) {
                values[index++] = planId.toString();
            }
            filterColumn.setDefaultValues(values);
            break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置过滤条件，根据传递的perm_sod_report.task过滤，FieldName=任务
        String taskId = (String)getView().getFormShowParameter().getCustomParam("taskFilter");
        // "taskFilter" is separate from "task": this one restricts the rows, while "task" only
        // presets the plan filter.
        if (StringUtils.isNotBlank(taskId)) {
            e.getQFilters().add(new QFilter("task", "=", taskId));
        }
    }

    /**
     * 获取自定义参数中的风险方案主键
     * 
     * @return 风险方案主键集合
     */
    private Collection<Long> getCustomPlanIds() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A non-empty plan collection passed by the opener wins, and no query runs.
        Collection<Long> planIds = (Collection<Long>)formShowParameter.getCustomParam("plan");
        if (!CollectionUtils.isEmpty(planIds)) {
            return planIds;
        }
        String taskId = (String)formShowParameter.getCustomParam("task");
        if (StringUtils.isBlank(taskId)) {
            // The returned value may be null or empty. The caller treats both as empty through
            // CollectionUtils.isEmpty.
            return planIds;
        }
        planIds = new ArrayList<>();
        QFilter[] filters = new QFilter[] { new QFilter("task", "=", taskId) };
        // The query yields one plan key per report of the task, so a plan shared by several
        // reports appears more than once.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermSodReportListPlugin.getCustomPlanIds",
            "perm_sod_report", "plan", filters, "")) {
            for (Row row : dataSet) {
                planIds.add(row.getLong("plan"));
            }
        }
        return planIds;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("labelap".equals(key)) {
            BillList billList = this.getControl("billlistap");
            // The label acts on the list's current row. With no current row, showReportDetail
            // returns without opening anything.
            ListSelectedRow currentSelectedRow = billList.getCurrentSelectedRowInfo();
            showReportDetail(currentSelectedRow);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认跳转行为
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        String fieldName = args.getFieldName();
        // A null field name is treated like a click on the number column.
        if (fieldName == null || "number".equals(fieldName)) {
            showReportDetail(currentRow);
        } else if ("cardlistcolumnap3".equals(fieldName) || "plan_name".equals(fieldName)) {
            SODUtils.showView(this.getView(), currentRow, "perm_sod_report", "perm_sod_plan", "plan");
        }
    }

    private void showReportDetail(ListSelectedRow selectedRow) {
        if (selectedRow == null) {
            return;
        }
        ListShowParameter formShowParameter = new ListShowParameter();
        Object pk = selectedRow.getPrimaryKeyValue();
        formShowParameter.setCustomParam("group", pk);
        // 通过报告编号对风险报告详情列表标题进行处理
        formShowParameter.setCustomParam("text", selectedRow.getNumber());
        String pageId = this.getView().getPageId();
        // 避免多开时使用相同缓存
        String newPageId = pageId + "|" + pk;
        // For example, page id "abc" and report key 42 give "abc|42".
        formShowParameter.setPageId(newPageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setBillFormId("perm_sod_reportdetail");
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("execute".equals(operateKey)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_sod_plan");
            // Scanning requires this permission item on perm_sod_plan for the current user. The
            // error message names the display name of the plan entity.
            boolean hasNewPermission =
                PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), dataEntityType.getAppId(),
                    dataEntityType.getName(), "55QPEC3/FKPB");
            if (!hasNewPermission) {
                args.setCancel(true);
                this.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“扫描”权限，请联系管理员。",
                        "PermSodReportListPlugin_1", "bos-permission-formplugin", new Object[0]),
                        dataEntityType.getDisplayName()));
                return;
            }

            // 校验报告是否关联已禁用方案
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // Without selected data the check for disabled plans is skipped, and the operation
            // proceeds.
            if (selectedRows == null) {
                return;
            }
            Set<Object> reportIds = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                reportIds.add(selectedRow.getPrimaryKeyValue());
            }
            // The query matches only the selected reports whose plan has enable set to false.
            QFilter[] filters = new QFilter[] { new QFilter("id", "in", reportIds),
                new QFilter("plan.enable", "=", Boolean.FALSE) };
            DynamicObjectCollection disabledCol = QueryServiceHelper.query("perm_sod_report", "id", filters);
            if (!CollectionUtils.isEmpty(disabledCol)) {
                // The tip appears whenever any selected report has a disabled plan, but the
                // operation is cancelled only when that count reaches the number of selected
                // reports. For example, 2 disabled out of 3 selected shows the tip and lets
                // execute continue.
                this.getView().showTipNotification(
                    ResManager.loadKDString("已为禁用状态的方案，不执行扫描。", "PermSodReportListPlugin_2",
                        "bos-permission-formplugin", new Object[0]));
                // 存在选中报告均为已禁用方案，不执行扫描操作
                args.setCancel(disabledCol.size() >= reportIds.size());
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // The follow-up steps also require that there are no errors or validation messages, so a
        // partial success does nothing.
        if (operationResult == null || !operationResult.isSuccess()
            || !CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {
            return;
        }
        String operateKey = args.getOperateKey();
        if ("execute".equals(operateKey)) {
            addPermSodTask();
        } else if ("deleteconfig".equals(operateKey)) {
            showDeleteConfigForm();
        }
    }

    /**
     * 添加任务，批量执行风险扫描
     */
    private void addPermSodTask() {
        BillList billList = this.getControl("billlistap");
        // Selected rows are read from the billlistap control. With none selected, no task is
        // queued and the list is not refreshed.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }

        // 根据报告主键集合获取报告对象并设置方案主键
        Map<Object, DynamicObject> reportObjMap =
            BusinessDataServiceHelper.loadFromCache(selectedRows.getPrimaryKeyValues(), "perm_sod_report");
        // Reports of the same plan collapse into one plan key. For example, three reports on plans
        // 7, 7 and 9 give {7, 9}.
        Set<Long> planIds = new HashSet<>(reportObjMap.size());
        for (Map.Entry<Object, DynamicObject> entry : reportObjMap.entrySet()) {
            planIds.add(entry.getValue().getLong("plan_id"));
        }
        SODUtils.addPermSodTask(this, planIds);
        // 清空选中行及刷新报告列表
        refreshReport();
    }

    private void showDeleteConfigForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("perm_sod_reportdeleteconf");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id lets closedCallBack recognise this dialog and refresh the list when it
        // closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "perm_sod_reportdeleteconf"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Every close is first passed to SODUtils.taskClosedCallBack. The refresh below follows
        // only the delete-configuration dialog.
        SODUtils.taskClosedCallBack(this.getView(), event, true, null);
        if ("perm_sod_reportdeleteconf".equals(event.getActionId())) {
            refreshReport();
        }
    }

    private void refreshReport() {
        ListView listView = (ListView)this.getView();
        // Clearing the selection before refresh keeps rows from a previous batch from staying
        // selected.
        listView.clearSelection();
        listView.refresh();
    }
}
