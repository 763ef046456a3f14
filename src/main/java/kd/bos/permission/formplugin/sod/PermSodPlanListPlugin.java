/*
 * Handles operations on the SOD plan list. Execute queues a task for every plan that succeeded.
 * Show report opens perm_sod_report for the selected plans. When a task dialog closes, a
 * showreport callback is registered, and when that callback returns data the report list is
 * opened.
 */
package kd.bos.permission.formplugin.sod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.sod.SODUtils;

/**
 * 权限SOD计划列表插件
 *
 */
public class PermSodPlanListPlugin extends AbstractSodListPlugin {
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		OperationResult operationResult = args.getOperationResult();
		if(operationResult == null) {
			return;
		}
		String operateKey = args.getOperateKey();
		if("execute".equals(operateKey)) {
			// Only plans the operation reports as successful get a task. The primary keys are cast
			// to Long, so plan ids must be long values.
			this.addPermSodTask(operationResult.getSuccessPkIds());
		}else if("showreport".equals(operateKey)) {
			this.showReportList();
		}
	}
	
	private void addPermSodTask(List<Object> successPkIds) {
		if(CollectionUtils.isEmpty(successPkIds)) {
			return;
		}
		// A set drops duplicate ids, so each plan is passed to SODUtils.addPermSodTask once.
		Set<Long> planIds = new HashSet<>(successPkIds.size());
		for(Object successPkId : successPkIds) {
			planIds.add((Long)successPkId);
		}
		
		SODUtils.addPermSodTask(this, planIds);
	}
	
	private void showReportList() {
		Map<String,Object> customParameters = new HashMap<>(1);
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// With no selection the plan parameter is left out and perm_sod_report opens without a
		// plan filter.
		if(!CollectionUtils.isEmpty(selectedRows)) {
			Set<Long> planIds = new HashSet<>(selectedRows.size());
			for(ListSelectedRow selectedRow : selectedRows) {
				planIds.add((Long)selectedRow.getPrimaryKeyValue());
			}
			customParameters.put("plan", planIds);
		}
		SODUtils.showListForm(this.getView(), "perm_sod_report", customParameters);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		if("showreport".equals(event.getActionId())) {
			if(event.getReturnData() == null) {
				return;
			}
			// Reads the selection again at this point, so the report follows the rows selected
			// when the dialog closes.
			this.showReportList();
		}else {
			CloseCallBack closeCallBack = new CloseCallBack(this, "showreport");
			SODUtils.taskClosedCallBack(this.getView(), event, false, closeCallBack);
		}
	}
	
}
