/*
 * Edits an SOD plan: its rule entry rows and three filter conditions, over users, roles and
 * business roles. New plans get entry rows for the rule ids passed in the perm_sod_rule custom
 * parameter. When data is bound, each filter grid is pointed at its entity, its columns are
 * reordered, and the stored JSON condition is restored into it. Before any operation the grid
 * conditions are written back as JSON, so saving stores what the user sees. Save-and-execute
 * queues a check task for the saved plan. When that task's dialog closes with data, the
 * perm_sod_report list opens filtered to this plan.
 */
package kd.bos.permission.formplugin.sod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.sod.SODUtils;

/**
 * 权限SOD计划表单插件
 *
 */
public class PermSodPlanFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Collection<Object> ruleIds = 
				(Collection<Object>)this.getView().getFormShowParameter().getCustomParam("perm_sod_rule");
		this.loadRules(ruleIds);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		// Entity numbers must be set before binding, because afterBindData reads the grids' filter
		// columns and restores conditions that refer to those entities' fields.
		this.initFilterGrid();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		this.textToFilterCondition("userfilter", "userfiltergridap");
		this.textToFilterCondition("rolefilter", "rolefiltergridap");
		this.textToFilterCondition("bizrolefilter", "bizrolefiltergridap");
		
		// A plan whose number is exactly RP-00000000 gets an entry row for every rule returned by
		// SODUtils.getAllRules, added each time the data is bound.
		if("RP-00000000".equals(this.getModel().getValue("number"))) {
			Map<Object,DynamicObject> ruleMap = SODUtils.getAllRules(false, true, "number");
			this.loadRules(ruleMap.keySet());
		}
	}
	
	private void loadRules(Collection<Object> ruleIds) {
		if(CollectionUtils.isEmpty(ruleIds)) {
			return;
		}
		
		TableValueSetter vs = new TableValueSetter();
		// Each rule id becomes one row with only the rule field set, and all rows are created in a
		// single batch call on entryentity.
		vs.addField("rule");
		for(Object ruleId : ruleIds) {
			Object[] values = new Object[] {ruleId};
			vs.addRow(values);
		}

		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		model.batchCreateNewEntryRow("entryentity", vs);
	}
	
	private void initFilterGrid() {
		FilterGrid userfiltergridap = this.getControl("userfiltergridap");
		userfiltergridap.setEntityNumber("bos_user");
		
		FilterGrid rolefiltergridap = this.getControl("rolefiltergridap");
		rolefiltergridap.setEntityNumber("perm_role");
		
		FilterGrid bizrolefiltergridap = this.getControl("bizrolefiltergridap");
		bizrolefiltergridap.setEntityNumber("perm_busirole");
	}
	
	private void textToFilterCondition(String property,String filterGridKey) {
		FilterGrid filterGrid = this.getControl(filterGridKey);
		this.orderFilterGridField(filterGrid);
		
		// The JSON is read from the large-text tag field when the control has one. A blank value
		// leaves the grid empty, but the view is still refreshed.
		Object value = this.getModel().getValue(this.getTagFieldKey(property));
		if(StringUtils.isNotBlank(value)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(
					value.toString(), FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}
		
		this.getView().updateView(filterGridKey);
	}
	
	private void orderFilterGridField(FilterGrid filterGrid) {
		// Puts number first, then name, then all other columns sorted by fieldName. For example,
		// status, name, number, code becomes number, name, code, status. Columns with the same
		// fieldName among the others collapse to the last one seen.
		TreeMap<Object,Map<String,Object>> orderFilterColumnMap = new TreeMap<>();
		List<Map<String,Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String,Object>> orderFilterColumns = new ArrayList<>(filterColumns.size());
		for(Map<String,Object> filterColumn : filterColumns) {
			Object fieldName = filterColumn.get("fieldName");
			if(Objects.equals(fieldName, "number")) {
				orderFilterColumns.add(0, filterColumn);
			}else if(Objects.equals(fieldName, "name")) {
				orderFilterColumns.add(filterColumn);
			}else {
				orderFilterColumnMap.put(fieldName, filterColumn);
			}
		}
		orderFilterColumns.addAll(orderFilterColumnMap.values());
		filterGrid.setFilterColumns(orderFilterColumns);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Runs before every operation, not only save, so the model always holds the grids' current
		// conditions as JSON.
		this.filterConditionToText("userfilter", "userfiltergridap");
		this.filterConditionToText("rolefilter", "rolefiltergridap");
		this.filterConditionToText("bizrolefilter", "bizrolefiltergridap");
	}
	
	private void filterConditionToText(String property,String filterGridKey) {
		FilterGrid filterGrid = this.getControl(filterGridKey);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		String value = SerializationUtils.toJsonString(filterCondition);
		this.getModel().setValue(this.getTagFieldKey(property), value);
	}
	
	private String getTagFieldKey(String property) {
		Control control = this.getControl(property);
		// Large-text controls keep their full content in a separate tag field; for any other
		// control the property key itself is used.
		if(control instanceof LargeTextEdit) {
			return ((LargeTextEdit)control).getTagFieldKey();
		}
		if(control instanceof LargeTextOtherEdit) {
			return ((LargeTextOtherEdit)control).getTagFieldKey();
		}
		
		return property;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		OperationResult operationResult = args.getOperationResult();
		if(operationResult == null) {
			return;
		}
		if("saveandexecute".equals(args.getOperateKey())) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if(CollectionUtils.isEmpty(successPkIds)) {
				return;
			}
			// Only the first successful primary key is used, since this form saves a single plan.
			Long planId = (Long)successPkIds.get(0);
			// This flag is put into the form's custom parameters before SODUtils.addPermSodTask is
			// called.
			this.getView().getFormShowParameter().getCustomParams().put("permSodTaskShowMessage", false);
			String errorMessage = SODUtils.addPermSodTask(this, planId.longValue());
			if(errorMessage != null) {
				// A non-null message from SODUtils.addPermSodTask is added to the operation result
				// as an error tied to the plan id, so the result shown for the operation includes
				// it.
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo(null, ErrorLevel.Error, planId);
				operateErrorInfo.setMessage(errorMessage);
				operationResult.addErrorInfo(operateErrorInfo);
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Two steps: the task dialog closes into the else branch, which registers the showreport
		// callback; when that callback returns data, the report list opens for this plan's id.
		if("showreport".equals(event.getActionId())) {
			if(event.getReturnData() == null) {
				return;
			}
			Map<String,Object> customParameters = new HashMap<>(1);
			Set<Long> planIds = new HashSet<>(1);
			planIds.add(this.getModel().getDataEntity().getLong("id"));
			customParameters.put("plan", planIds);
			SODUtils.showListForm(this.getView(), "perm_sod_report", customParameters);
		}else {
			CloseCallBack closeCallBack = new CloseCallBack(this, "showreport");
			SODUtils.taskClosedCallBack(this.getView(), event, false, closeCallBack);
		}
	}
	
}
