/*
 * Lets a user edit the exception users and exception user groups of one operation rule, which is
 * identified by the CustParam_OperationRuleObjId custom parameter. When new data is created, both
 * entry grids are filled from the stored perm_exceptuser and perm_exceptusrgrp records. Toolbar
 * items then add rows through a user picker or a user-group list, or remove the selected rows, and
 * every such change sets a page-cache flag. On OK each grid is compared with the stored records.
 * The resulting delete, insert and update lists and the flags go as JSON into an OperateOption,
 * and a donothing_save on perm_exceptuser_edit applies them inside a transaction.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.formplugin.oprule.AbstractOperationRuleFromPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Keeps no instance state; everything shared between events lives in the model's two entries and
 * in the page cache under CHANGE_USER and CHANGE_USERGROUP.
 */
public class OperationRuleExcUserEditPlugin extends AbstractOperationRuleFromPlugin {

	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	private static final Log logger = LogFactory.getLog(OperationRuleExcUserEditPlugin.class);

	/**
	 * Page-cache key set to "1" whenever the user grid is rebuilt or rows are deleted from it; it
	 * is read on OK and passed on as is, so it is null when the grid was never touched.
	 */
	private static final String CHANGE_USER = "CHANGE_USER";

	/**
	 * Same flag for the user-group grid, set by group deletions and by rebuilding the group grid
	 * from the list selection.
	 */
	private static final String CHANGE_USERGROUP = "CHANGE_USERGROUP";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The userref multi-select field is the picker behind the btnnew item. The null check
		// covers layouts without the control, and the listener passes externalUserType and
		// isOrgBaseAdmin custom params to the F7 list before it opens.
		MulBasedataEdit userEdit = this.getControl("userref");
		if (userEdit != null) {
			userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
				@Override
				public void beforeF7Select(BeforeF7SelectEvent evt) {
					evt.getFormShowParameter().setCustomParam("externalUserType", "all");
					evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
				}
			});
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// Only btnok is acted on in click; the new and delete actions arrive as toolbar item
		// clicks through itemClick, which is why both toolbars are also registered.
		this.addClickListeners("btnnew", "btndel", "btnok", "btncancel", "btnnew_usrgrp", "btndel_usrgrp");
		this.addItemClickListeners("advcontoolbarap", "advcontoolbarap_usrgrp");
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Super users and then admin users return early and skip every check below.
		boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
		if(isSuperUser){
			return;
		}
		boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if( isAdminUser){
			return;
		}
		// Other users may only open the form from perm_operationruleassign or ide_formdesigner; a
		// null parent form id cancels the opening with the same no-access message as any other
		// parent.
		String formId = e.getFormShowParameter().getParentFormId();
		if(formId==null){
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。",
					"OperationRuleExcUserEditPlugin_0", SYSTEM_TYPE, new Object[0]));
		}else{
			if(!(formId.equals("perm_operationruleassign")||formId.equals("ide_formdesigner"))){
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。",
						"OperationRuleExcUserEditPlugin_0", SYSTEM_TYPE, new Object[0]));
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button btn = (Button) source;
			String key = btn.getKey();
			// Every other button key registered in initialize is ignored here.
			if (key.equals("btnok")) {
				// The whole save runs in a required transaction. Any exception inside marks it for
				// rollback, is logged as a warning and is shown to the user with the exception
				// message appended.
				try (TXHandle txHandle = TX.required()) {
					try {
						String opRuleObjId = (String) this.getView().getFormShowParameter()
								.getCustomParam("CustParam_OperationRuleObjId");
						OperateOption option = OperateOption.create();
						option.setVariableValue("CustParam_OperationRuleObjId", opRuleObjId);
						
						// Either flag may be null when its grid was never changed in this session;
						// the value is forwarded without a default.
						String changeUser = this.getPageCache().get(CHANGE_USER);
						option.setVariableValue("CHANGE_USER", changeUser);
						String changeUserGroup = this.getPageCache().get(CHANGE_USERGROUP);
						option.setVariableValue("CHANGE_USERGROUP", changeUserGroup);
						
						String appIdFromView = this.getView().getFormShowParameter().getAppId();
						option.setVariableValue("appIdFromView", appIdFromView);
						// Both app id and this marker travel with the option so the save operation
						// can tell the call came from this view.
						option.setVariableValue("bos_perm_formop_invokeFromView", "true");
						
						// collect exceptuser info
						collectExcUserInfo(option);

						// collect exceptusrgrp info
						collectExcUserGroupInfo(option);

						// The saved object is a blank new perm_exceptuser_edit record; the data to
						// apply travels in the option variables set above, not in the object
						// itself.
						String currentFormNum = "perm_exceptuser_edit";
						DynamicObject curObj = BusinessDataServiceHelper.newDynamicObject(currentFormNum);

						OperationResult opResult = OperationServiceHelper.executeOperate("donothing_save",
								"perm_exceptuser_edit", new DynamicObject[] { curObj }, option);
						// On success the parent view, if any, shows a notification for 3000 ms and
						// receives this view's form action, and this form closes. On failure the
						// result becomes a PermResult whose message is shown, and the form stays
						// open for another try.
						if (opResult.isSuccess()) {
							IFormView parentView = this.getView().getParentView();
							if (null != parentView) {
								parentView.showSuccessNotification(ResManager.loadKDString("例外用户设置成功。",
										"OperationRuleExcUserEditPlugin_1", SYSTEM_TYPE, new Object[0]),3000);
								this.getView().sendFormAction(parentView);
							}
							this.getView().close();
						} else {
							PermResult permResult = OperationHelper.returnPermResultByOpResult(opResult);
							this.getView().showTipNotification(permResult.getMsg());
						}
					} catch (Exception ex) {
						logger.warn("OperationRuleExcUserEditPlugin_click_error.", ex);
						txHandle.markRollback();
						this.getView().showErrorNotification(ResManager.loadKDString("保存出错：",
								"OperationRuleExcUserEditPlugin_2", SYSTEM_TYPE, new Object[0]) + ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * @Description: 收集例外管理用户信息
	 */
	private void collectExcUserInfo(OperateOption option) {
		// Compares the user grid with the stored perm_exceptuser rows of this rule. Grid rows
		// carry the stored record id in infoid, which loadExcUserInfo set, and rows added in this
		// session have an empty infoid.
		StringBuilder sb = new StringBuilder("id").append(", ")
				.append("operationruleobj").append(", ").append("user");
		String selectedFields = sb.toString();
		String opRuleObjId = (String) this.getView().getFormShowParameter()
				.getCustomParam("CustParam_OperationRuleObjId");
		DynamicObject[] oldDoc = BusinessDataServiceHelper.load("perm_exceptuser", selectedFields,
				new QFilter[] { new QFilter("operationruleobj", "=", opRuleObjId) });

		DynamicObjectCollection newDoc = getModel().getEntryEntity("entryentity");
		MainEntityType met = EntityMetadataCache.getDataEntityType("perm_exceptuser");
		List<String> forDeleteIds = new ArrayList<>();
		// Delete pass: a stored id not matched by any non-empty infoid is deleted. Example: stored
		// ids A, B and C against grid infoids A, empty and C put only B in forDeleteIds.
		for (DynamicObject oldDObj : oldDoc) {
			String oldId = oldDObj.getString("id");
			boolean flag = false;
			for (DynamicObject newDObj : newDoc) {
				String newId = newDObj.getString("infoid");
				if (StringUtils.isEmpty(newId)) {
					continue;
				}
				if (oldId.equals(newId)) {// 已存在, 修改
					flag = true;
					break;
				}
			}
			if (!flag) {// 需要删除
				forDeleteIds.add(oldId);
			}
		}
		// The delete variable is set only when something is to be deleted, so its absence means no
		// deletions.
		if (!(forDeleteIds == null || forDeleteIds.size() == 0)) {
			option.setVariableValue("forDeleteIds_excUser", SerializationUtils.toJsonString(forDeleteIds));
		}

		List<Map<String, String>> listForInsertObj = new ArrayList<>();
		List<Map<String, String>> listForUpdateObj = new ArrayList<>();
		// Insert/update pass, one grid row at a time. With no stored rows, every grid row becomes
		// a new object.
		for (int i = 0; i < newDoc.size(); i++) {
			DynamicObject newDObj = (DynamicObject) newDoc.get(i);

			String newId = newDObj.getString("infoid");
			Map<String, String> newMap = new HashMap<>(8);
			Map<String, String> updateMap = new HashMap<>(8);
			DynamicObject forSaveObj = null;
			// With stored rows, an empty infoid gives a new unsaved object and an infoid equal to
			// a stored id picks that stored object. An infoid matching no stored id leaves
			// forSaveObj null, and the row is then skipped.
			if (oldDoc.length != 0) {
				for (DynamicObject oldDObj : oldDoc) {
					String oldId = oldDObj.getString("id");
					if (StringUtils.isEmpty(newId)) {
						forSaveObj = new DynamicObject(met, null);
						break;
					}
					if (!(newId.equals(oldId))) {
						forSaveObj = null;
					} else if (newId.equals(oldId)) {// update
						forSaveObj = oldDObj;
						break;
					}
				}
			} else {
				forSaveObj = new DynamicObject(met, null);
			}
			if (null != forSaveObj) {
				// The name column holds the user reference, and its primary key becomes the user
				// value sent to the save.
				String strUserId = String.valueOf(newDObj.getDynamicObject("name").getPkValue());
				String curId = forSaveObj.getString("id");
				// New objects built above have no id and go to the insert list. A loaded object
				// keeps its id as OpRuleExcUserObjPkId, so an update entry is produced for every
				// kept row even when its user is unchanged. Example: stored A, and a grid row with
				// infoid A, yields one update entry with OpRuleExcUserObjPkId A.
				if (StringUtils.isEmpty(curId)) {// 新增
					newMap.put("operationruleobj", opRuleObjId);
					newMap.put("user", strUserId);
					listForInsertObj.add(newMap);
				} else {// 修改
					updateMap.put("operationruleobj", opRuleObjId);
					updateMap.put("user", strUserId);
					updateMap.put("OpRuleExcUserObjPkId", curId);
					listForUpdateObj.add(updateMap);
				}
			}
		}
		// Each list is only put into the option when it is non-empty, as with the delete ids.
		if (!(listForInsertObj.isEmpty())) {
			option.setVariableValue("listForInsertObj_exceptUser", SerializationUtils.toJsonString(listForInsertObj));
		}
		if (!(listForUpdateObj.isEmpty())) {
			option.setVariableValue("listForUpdateObj_exceptUser", SerializationUtils.toJsonString(listForUpdateObj));
		}
	}

	/**
	 * @Description: 收集例外管理用户组信息
	 */
	private void collectExcUserGroupInfo(OperateOption option) {
		// Same comparison for user groups, over entryentity_usrgrp with the infoid_usrgrp ids that
		// loadExcUserGroupInfo set. It produces forDeleteIds_excUserGroup and the _exceptUserGroup
		// insert and update lists.
		StringBuilder sb = new StringBuilder("id").append(", ")
				.append("operationruleobj").append(", ").append("usergroup");
		String selectedFields = sb.toString();
		String opRuleObjId = (String) this.getView().getFormShowParameter()
				.getCustomParam("CustParam_OperationRuleObjId");
		DynamicObject[] oldDoc = BusinessDataServiceHelper.load("perm_exceptusrgrp", selectedFields,
				new QFilter[] { new QFilter("operationruleobj", "=", opRuleObjId) });

		DynamicObjectCollection newDoc = getModel().getEntryEntity("entryentity_usrgrp");
		MainEntityType met = EntityMetadataCache.getDataEntityType("perm_exceptusrgrp");
		ArrayList<String> forDeleteIds = new ArrayList<>();
		for (DynamicObject oldDObj : oldDoc) {
			String oldId = oldDObj.getString("id");
			boolean flag = false;
			for (DynamicObject newDObj : newDoc) {
				String newId = newDObj.getString("infoid_usrgrp");
				if (StringUtils.isEmpty(newId)) {
					continue;
				}
				if (oldId.equals(newId)) {// existed, do nothing!
					flag = true;
					break;
				}
			}
			if (!flag) {// 需要删除
				forDeleteIds.add(oldId);
			}
		}
		if (!CollectionUtils.isEmpty(forDeleteIds)) {
			option.setVariableValue("forDeleteIds_excUserGroup", SerializationUtils.toJsonString(forDeleteIds));
		}

		List<Map<String, String>> listForInsertObj = new ArrayList<>();
		List<Map<String, String>> listForUpdateObj = new ArrayList<>();
		for (int i = 0; i < newDoc.size(); i++) {
			DynamicObject newDObj = (DynamicObject) newDoc.get(i);

			String newId = newDObj.getString("infoid_usrgrp");
			Map<String, String> newMap = new HashMap<>(8);
			Map<String, String> updateMap = new HashMap<>(8);
			DynamicObject forSaveObj = null;
			if (oldDoc.length != 0) {
				for (DynamicObject oldDObj : oldDoc) {
					String oldId = oldDObj.getString("id");
					if (StringUtils.isEmpty(newId)) {
						forSaveObj = new DynamicObject(met, null);
						break;
					}
					if (!(newId.equals(oldId))) {
						forSaveObj = null;
					} else if (newId.equals(oldId)) {// update
						forSaveObj = oldDObj;
						break;
					}
				}
			} else {
				forSaveObj = new DynamicObject(met, null);
			}
			if (null != forSaveObj) {
				String usrGroupId = String.valueOf(newDObj.getDynamicObject("usergroup").getPkValue());
				String curId = forSaveObj.getString("id");
				// Unlike the user version, an id of "0" also counts as unsaved and sends the row
				// to the insert list.
				if (StringUtils.isEmpty(curId) || "0".equals(curId)) {// 新增
					newMap.put("operationruleobj", opRuleObjId);
					newMap.put("usergroup", usrGroupId);
					listForInsertObj.add(newMap);
				} else {// 修改
					updateMap.put("operationruleobj", opRuleObjId);
					updateMap.put("usergroup", usrGroupId);
					// The group record id goes under OpRuleExcUserGroupPkId, a different key from
					// the user update entries.
					updateMap.put("OpRuleExcUserGroupPkId", curId);
					listForUpdateObj.add(updateMap);
				}

			}
		}
		if (!(listForInsertObj.isEmpty())) {
			option.setVariableValue("listForInsertObj_exceptUserGroup", SerializationUtils.toJsonString(listForInsertObj));
		}
		if (!(listForUpdateObj.isEmpty())) {
			option.setVariableValue("listForUpdateObj_exceptUserGroup", SerializationUtils.toJsonString(listForUpdateObj));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// btnnew loads userref with the ids already in the grid's name column, de-duplicated, so
		// the picker opens with the current users selected. Clicking it opens the F7, and the
		// final selection comes back through propertyChanged on userref.
		if (itemKey.equals("btnnew")) {
			MulBasedataEdit userRef = this.getView().getControl("userref");
			Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(this.getModel(), "entryentity",
					"name");
			this.getModel().setValue("userref",
					rowIdSet.stream().map(x -> Long.valueOf(x)).distinct().toArray());
			userRef.click();
		} else if (itemKey.equals("btnnew_usrgrp")) {
			// btnnew_usrgrp opens a multi-select bos_usrgrp list limited to the normal group type,
			// with the groups already in the grid preselected. The choice returns through
			// closedCallBack under action id btnnew_usrgrp.
			ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usrgrp", true);
			lsp.getListFilterParameter().getQFilters()
					.add(new QFilter("usergrouptypeid", "=", PermHelperConst.NORMAL_USERGROUPTYPE_ID));
			Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(this.getModel(), "entryentity_usrgrp",
					"usergroup");
			lsp.setSelectedRows(rowIdSet.toArray());
			lsp.setCloseCallBack(new CloseCallBack(this, "btnnew_usrgrp"));
			this.getView().showForm(lsp);
		} else if (itemKey.equals("btndel")) {
			// Selected row indexes come from the client's entry state, and nothing happens when no
			// row is selected. Deleting only edits the grid and sets the flag; the stored records
			// go on OK, because their ids are then missing from the grid.
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
			if (rowIndexs.length > 0) {
				// The rows are removed with model init mode on, so the entry is refreshed
				// explicitly with updateView afterwards.
				this.getModel().beginInit();
				this.getModel().deleteEntryRows("entryentity", rowIndexs);
				this.getModel().endInit();
				this.getView().updateView("entryentity");

				this.getPageCache().put(CHANGE_USER, "1");
			}
		} else if (itemKey.equals("btndel_usrgrp")) {
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			int[] rowIndexs = proxy.getEntryState("entryentity_usrgrp").getSelectedRows();
			if (rowIndexs.length > 0) {
				this.getModel().deleteEntryRows("entryentity_usrgrp", rowIndexs);

				this.getPageCache().put(CHANGE_USERGROUP, "1");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if (propName.equals("userref")) {
			// Only the first change-set entry is read, and its new value is the full current
			// selection of userref. The user grid is therefore replaced by it, not appended to.
			DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
			fillList(doc);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Any other action id, or return data that is not a ListSelectedRowCollection (null
		// included), is ignored.
		if (("btnnew_usrgrp").equals(actionId)) {
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
				List<String> allNewIds = new ArrayList<>();
				for (ListSelectedRow lsr : lsrc) {
					// Primary keys are cast to Long and passed on as strings.
					Long pk = (Long) lsr.getPrimaryKeyValue();
					allNewIds.add(String.valueOf(pk));
				}
				fillList(allNewIds);
			}
		}
	}

	/**
	 * Replaces the whole group grid with the given ids; an empty list returns early and leaves
	 * both the grid and the flag as they were. The new rows have no infoid_usrgrp, so on OK every
	 * stored group record of the rule lands in the delete list and every selected group lands in
	 * the insert list.
	 */
	private void fillList(List<String> allNewIds) {
		if (CollectionUtils.isEmpty(allNewIds)) {
			return;
		}
		this.getModel().deleteEntryData("entryentity_usrgrp");
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter(new String[] { "usergroup" });
		for (String newUserId: allNewIds) {
			vs.addRow(new Object[] { newUserId });
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity_usrgrp", vs);
		this.getModel().endInit();
		this.getView().updateView("entryentity_usrgrp");

		this.getPageCache().put(CHANGE_USERGROUP, "1");
		
	}

	/**
	 * Rebuilds the user grid from the picker selection, skipping rows whose FBasedataId is null.
	 * Position and department for all ids are fetched in one call in the request language, and
	 * users with no entry in that map get empty position and dept. As with groups, the rebuilt
	 * rows have no infoid, so OK deletes and re-inserts the whole stored set.
	 */
	private void fillList(DynamicObjectCollection newData) {
		if (CollectionUtils.isEmpty(newData)) {
			return;
		}
		Set<Long> userIdSet = newData.stream()
				.filter(row -> null != row.getDynamicObject("FBasedataId"))
				.map(row -> row.getDynamicObject("FBasedataId").getLong("id")).collect(Collectors.toSet());

		Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(userIdSet,
				RequestContext.get().getLang().name());

		this.getModel().deleteEntryData("entryentity");
		this.getModel().beginInit();
		// TableValueSetter column names and each addRow array must stay in the same order.
		TableValueSetter vs = new TableValueSetter(new String[] { "name", "position", "dept" });
		for (DynamicObject dObj : newData) {
			DynamicObject user = dObj.getDynamicObject("FBasedataId");
			if (null == user) {
				continue;
			}
			Long newUserId = user.getLong("id");
			User uu = userPositionMap.get(newUserId);
			if(null == uu) {
				vs.addRow(new Object[] { newUserId, "", "" });
				continue;
			}
			vs.addRow(new Object[] { newUserId, uu.getPosition(), uu.getDpId() });
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		this.getModel().endInit();
		this.getView().updateView("entryentity");

		this.getPageCache().put(CHANGE_USER, "1");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		loadExcUserInfo();
		loadExcUserGroupInfo();
	}

	/**
	 * Stored exception users of the rule are fetched as plain query rows. An empty result returns
	 * before the model is touched, which leaves the grid empty.
	 */
	private void loadExcUserInfo() {
		String opRuleObjId = (String) this.getView().getFormShowParameter()
				.getCustomParam("CustParam_OperationRuleObjId");
		String comma = ",";
		StringBuilder sb = new StringBuilder("id").append(comma).append("user.id");
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(),
				"perm_exceptuser", sb.toString(),
				new QFilter[] { new QFilter("operationruleobj", "=", opRuleObjId) }, null);
		if (CollectionUtils.isEmpty(doc)) {
			return;
		}

		Set<Long> userIdSet = doc.stream().map(x -> x.getLong("user.id")).collect(Collectors.toSet());
		Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(userIdSet,
				RequestContext.get().getLang().name());
		this.getModel().beginInit();
		// The id of each stored record goes into infoid so that collectExcUserInfo can match grid
		// rows to stored records. Users without position details still get a row with empty
		// position and dept.
		TableValueSetter vs = new TableValueSetter(new String[] { "position", "dept", "infoid", "name" });
		for (DynamicObject dObj : doc) {
			Long userId = dObj.getLong("user.id");
			User user = userPositionMap.get(userId);
			Object infoId = dObj.get("id");
			if (null != user) {
				vs.addRow(new Object[] { user.getPosition(), user.getDpId(), infoId, userId });
			} else {
				vs.addRow(new Object[] { "", "", infoId, userId });
			}
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	private void loadExcUserGroupInfo() {
		String opRuleObjId = (String) this.getView().getFormShowParameter()
				.getCustomParam("CustParam_OperationRuleObjId");

		// There is no empty check here; an empty result simply creates no rows.
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(),
				"perm_exceptusrgrp", "id,usergroup,operationruleobj",
				new QFilter[] { new QFilter("operationruleobj", "=", opRuleObjId) }, null);

		this.getModel().beginInit();
		// infoid_usrgrp receives the stored record id for the same matching on OK, and usergroup
		// receives the referenced group id.
		TableValueSetter vs = new TableValueSetter(new String[] { "infoid_usrgrp", "usergroup" });
		for (DynamicObject dObj : doc) {
			vs.addRow(new Object[] { dObj.get("id"), dObj.getLong("usergroup") });
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity_usrgrp", vs);
		this.getModel().endInit();
		this.getView().updateView("entryentity_usrgrp");
	}
}
