/*
 * Supplies the rows of a field-picker list bound to the perm_choosefieldpage entity by swapping in
 * its own list data provider. The provider reads the target entity number from the
 * "paramEntityName" custom parameter and splits the list's filters into selected IDs and other
 * conditions. It then builds one row per field, holding a composite id, the field id and the
 * display name. When the parent page cache marks the tree node as a report form, rows come from
 * the basedata fields in the entity's report filter panel; otherwise they come from a parsed
 * property list. getData writes the total to the page cache under "totalColumn_<number>", and the
 * count methods read it back from there, so they return 0 until getData has run.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ChooseFieldPlugin extends AbstractListPlugin implements PagerClickListener {
	private static final String PERM_CHOOSEFIELDPAGE_ENTITY = "perm_choosefieldpage";

	@Override
	public void pagerClick(PagerClickEvent event) {

	}

	@Override
	public void initialize() {
		super.initialize();
		// The list control "billlistap" must show perm_choosefieldpage rows, because the rows
		// built in getData are instances of that entity.
		BillList bList = (BillList) this.getControl("billlistap");
		bList.setBillFormId(PERM_CHOOSEFIELDPAGE_ENTITY);
	}

	/**
	 * Finds the opener's view by its page id without loading its plugins; getData reads only that
	 * view's page cache.
	 */
	private IFormView getParentView() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String parentPageId = formShowParameter.getParentPageId();
		IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
		return parentView;
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Every page request of the list now goes through the inner provider instead of a database
		// query.
		args.setListDataProvider(new ChooseFieldProviderImpl());

	}

	/**
	 * An inner class, so it can reach the outer plugin's view, custom parameters and page cache.
	 */
	class ChooseFieldProviderImpl extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			ChoiceFieldPageCustomQuery customQuery = new ChoiceFieldPageCustomQuery();
			String number = (String) ChooseFieldPlugin.this.getView().getFormShowParameter()
					.getCustomParam("paramEntityName");
			Map<String, Object> formViewCustomParam = ChooseFieldPlugin.this.getView().getFormShowParameter()
					.getCustomParams();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
			List<QFilter> filters = this.getQFilters();
			// Stays null when the list has no filters, and that null is passed on to the property
			// lookups.
			List<String> selectedIDs = null;
			StringBuilder filterStr = new StringBuilder("1=1");
			if (null != filters && !filters.isEmpty()) {
				selectedIDs = new ArrayList<String>();
				for (QFilter qFilter : filters) {
					// An "id" filter with an array value lists IDs that are already chosen, so its
					// elements are collected instead of becoming a condition; for example ids
					// {"a","b"} give selectedIDs ["a","b"].
					if (qFilter.getProperty().equals("id") && qFilter.getValue() instanceof Object[]) {
						Object[] objs = (Object[]) qFilter.getValue();
						for (int i = 0; i < objs.length; i++) {
							selectedIDs.add(objs[i].toString());
						}
					} else {
						String filterItem = qFilter.toCurrentString();
						filterStr.append(" and ").append(filterItem);
					}
				}
			}
			// 区分业务类和报表类的属性
			List<Map<String, String>> propertyMap = null;
			FormConfig formConfig = FormMetadataCache.getFormConfig(number);
			// The report property list is used only when the caller did not pass
			// "param_ifShowBaseDataProp" and the form's model type is "report"; in every other
			// case the entity metadata is parsed.
			if ((!formViewCustomParam.containsKey("param_ifShowBaseDataProp")) && null != formConfig
					&& Objects.equals("report", formConfig.getModelType())) {
				propertyMap = FormHelper.getReportPropertyMapList(number, selectedIDs, filters);
			} else {
				propertyMap = customQuery.parseProperty(mainEntityType, selectedIDs, formViewCustomParam, null, filters);
			}

			DynamicObjectCollection col = new DynamicObjectCollection(
					EntityMetadataCache.getDataEntityType(PERM_CHOOSEFIELDPAGE_ENTITY), null);
			// 获取父页面对象
			IFormView parentView = getParentView();
			if (parentView != null) {
				String treeNodeIsReportForm = (String) parentView.getPageCache().get("treeNodeIsReportForm");
				if ("true".equals(treeNodeIsReportForm)) {
					FormRoot formRoot = FormMetadataCache.getRootControl(number);
					if (null != formRoot) {
						List<Control> items = formRoot.getItems();
						for (Control item : items) {
							if (item instanceof ReportFilter) {
								ReportFilter reportFilter = (ReportFilter) item;
								List<Control> reportFilterItems = reportFilter.getItems();
								// Only the first child of the report filter is read, and it is
								// cast to Container to get its field controls.
								if (!reportFilterItems.isEmpty()) {
									Container container = (Container) reportFilterItems.get(0);
									List<Control> reportFilterFields = container.getItems();
									int i = 0;
									MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
									Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
									for (Control reportFilterField : reportFilterFields) {
										String fieldEntNum = "";
										String fieldId = reportFilterField.getKey();
										IDataEntityProperty iDataEntityProperty = allFields.get(fieldId);
										if (null == iDataEntityProperty) {
											continue;
										}
										String fieldNumber = iDataEntityProperty.getDisplayName().getLocaleValue();
										// Only basedata and multi-basedata controls produce rows;
										// every other filter field is skipped, and so is any key
										// that is not among the entity's fields.
										if (reportFilterField instanceof MulBasedataEdit) {
											fieldEntNum = ((MulBasedataProp) iDataEntityProperty).getBaseEntityId();
										} else if (reportFilterField instanceof BasedataEdit) {
											fieldEntNum = ((BasedataProp) iDataEntityProperty).getBaseEntityId();
										} else {
											continue;
										}
										DynamicObject dObj = BusinessDataServiceHelper
												.newDynamicObject(PERM_CHOOSEFIELDPAGE_ENTITY);
										String idStr = "";
										// 如果是基础资料的话，id除了字段的名称，还需要拼上关联表的标识
										if (StringUtils.isNotEmpty(fieldEntNum)) {
											// For example, fieldId "org", name "Org" and base
											// entity "bos_org" give the id "org||Org||bos_org".
											idStr = fieldId + "||" + fieldNumber + "||" + fieldEntNum;
										} else {
											idStr = fieldId + "||" + fieldNumber;
										}
										dObj.set("id", idStr);
										dObj.set("fieldid", fieldId);
										dObj.set("fieldnumber", fieldNumber);
										// i counts every accepted field, but only those inside the
										// requested page are kept; start 20 and limit 10 keep
										// indexes 20 to 29.
										if (i >= start && i < start + limit) {
											col.add(dObj);
										}
										i++;
									}
									// The cached total here is the number of all accepted fields.
									// When no row falls in the requested page, the method goes on
									// to build rows from the property list below.
									if (!col.isEmpty()) {
										this.getQueryResult().setDataCount(i);
										ChooseFieldPlugin.this.getPageCache().put("totalColumn_" + number,
												String.valueOf(i));
										this.getQueryResult().setCollection(col);
										return col;
									}
								}
							}
						}
					}
				}
			}

			int i = 0;
			// propertyMap must not be null here; both branches above assign it from a helper call.
			for (Map<String, String> propMap : propertyMap) {
				String fieldId = propMap.get("field_id");
				String fieldNumber = propMap.get("field_name");
				String fieldEntNum = propMap.get("field_entityNum");
				DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(PERM_CHOOSEFIELDPAGE_ENTITY);
				String idStr = "";
				// 如果是基础资料的话，id除了字段的名称，还需要拼上关联表的标识
				if (StringUtils.isNotEmpty(fieldEntNum)) {
					idStr = fieldId + "||" + fieldNumber + "||" + fieldEntNum;
				} else {
					idStr = fieldId + "||" + fieldNumber;
				}
				dObj.set("id", idStr);
				dObj.set("fieldid", fieldId);
				dObj.set("fieldnumber", fieldNumber);
				if (i >= start && i < start + limit) {
					col.add(dObj);
				}
				i++;
			}
			// As in the report branch, the total is the full list size, so the pager can show
			// more pages than the one returned.
			this.getQueryResult().setDataCount(propertyMap.size());
			ChooseFieldPlugin.this.getPageCache().put("totalColumn_" + number, String.valueOf(propertyMap.size()));
			this.getQueryResult().setCollection(col);
			return col;
		}

		@Override
		public int getDataCount() {
			return this.getRealCount();
		}

		@Override
		public int getRealCount() {
			String number = (String) ChooseFieldPlugin.this.getView().getFormShowParameter()
					.getCustomParam("paramEntityName");
			// 获取缓存的字段的总数量
			String totalCount = ChooseFieldPlugin.this.getPageCache().get("totalColumn_" + number);
			// A missing cache entry, which happens before the first getData call, gives a count of
			// 0.
			return StringUtils.isEmpty(totalCount) ? 0 : Integer.parseInt(totalCount);
		}

		@Override
		public int getBillDataCount() {
			return this.getDataCount();
		}

		@Override
		public List<SummaryResult> getSummaryResults() {
			// Null means the list shows no summary row.
			return null;
		}
	}

}
