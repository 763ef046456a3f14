/*
 * Drives the role edit form after its data is bound, copied or operated on, keeping field
 * permission scheme lists, field permissions and data rules in the permission page cache.
 * afterDoOperation routes each successful toolbar or entry operation to a helper that opens a
 * picker, updates the cache or saves. afterCopyData reloads everything for a copied role, and its
 * calls run in a fixed order because later steps read cache keys that earlier steps write.
 * Entities are keyed as "entityNum@appId" throughout. refreshDataRuleList fills the data rule
 * entries for the focused tree entity from the cache, falling back to stored data.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Role edit plugin that adds field permission scheme, field permission and data rule handling on
 * top of the assignment logic it inherits.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	/**
	 * Compared by equals against "bos_org", so a null value hides the org columns and shows the
	 * dimension columns.
	 */
	private String permCtrlType;
	
	/**
	 * When true, data rules are loaded and shown through the DataRulesInfo/EntDataRuleInfo path
	 * instead of the per-entity DataRuleInfo path; defaults to false.
	 */
	protected boolean hasEnableRoleDataRuleNewModel = false;

	private void firstLoadFieldPermCache() {
		// A copy is detected by the mere presence of the "iscopy" key, whatever its value.
		boolean isCopyRole = false;
		FormShowParameter fsp = this.getView().getFormShowParameter();
		if (fsp.getCustomParams().containsKey("iscopy")) {
			isCopyRole = true;
		}
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		// For a copy, schemes are read from the source role in "copy_role_id", because the new
		// role's own key has nothing stored yet.
		if (isCopyRole) {
			roleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
		}
		// One set is shared by both calls so sensitive and ordinary scheme entities accumulate
		// together before merging with the list already cached.
		Set<String> hasSetEntityKeys = new HashSet<>(8);
		fullBcFpsCacheMap("PGCACHE_FPS_SENSITIVE_STR", true, null, null, null, hasSetEntityKeys, roleId, "fps_sensitive_change",
				"PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", isCopyRole);
		fullBcFpsCacheMap("PGCACHE_FPS_STR", false, null, null, null, hasSetEntityKeys, roleId, "fps_change",
				"PGCACHE_MAYCHANGE_FPS_STR", isCopyRole);
		List<String> hasSetEntityKeyList = this.userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(null));
		// Merging through a set drops duplicates, e.g. entity keys {a,b} plus cached [b,c] store a
		// JSON list of a, b and c in some order.
		hasSetEntityKeys.addAll(hasSetEntityKeyList);
		getPermPageCacheUtil().put(this.getPageCacheSetFieldPermKey(null), SerializationUtils.toJsonString(new ArrayList<>(hasSetEntityKeys)));
	}

	private void sendActionReFresh(String afterCreateNewOrLoad) {
		// Registers an asynchronous client callback named by the argument with zero delay, then
		// masks the page with a localized loading message until the callback arrives.
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap();
		param.put("name", afterCreateNewOrLoad);
		param.put("duration", Integer.valueOf(0));
		param.put("async", Boolean.TRUE);
		proxy.addAction("addClientCallBack", param);

		getView().showLoading(new LocaleString("zh_CN",
				ResManager.loadKDString("功能权限加载中...", "RoleEditNewPlugin_29", "bos-permission-formplugin", new Object[0])));
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		setVisible();

		// System roles stay viewable but their save, delete and modify buttons are disabled.
		boolean isSystem = ((Boolean) getModel().getValue("issystem")).booleanValue();
		if (isSystem)
			getView().setEnable(Boolean.valueOf(false), new String[] { "bar_save", "bar_delete", "bar_modify" });
	}

	private void setVisible() {
		Boolean isVisible = Boolean.valueOf("bos_org".equals(this.permCtrlType));

		getView().setVisible(isVisible, new String[] { "org", "orgname" });
		getView().setVisible(Boolean.valueOf(!isVisible.booleanValue()), new String[] { "dim_num", "dim_name" });

		IFormView parentView = getParentView();
		// Hides the title panel only when the parent form was opened with "fromSwitchBizRole" set
		// to true; without a parent view nothing is hidden.
		if ((parentView != null) && (Boolean.TRUE == parentView.getFormShowParameter().getCustomParam("fromSwitchBizRole")))
			getView().setVisible(Boolean.valueOf(false), new String[] { "titleapanel" });
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();

		OperationResult operationResult = e.getOperationResult();
		// A failed operation stops here so no cache or dialog follows it; a null result is treated
		// as success.
		if (operationResult != null) {
			if (!operationResult.isSuccess()) {
				return;
			}
		}
		switch (opKey) {
		case "choosefield":
			showFieldForm("tree_fieldperm");
			break;
		case "newentry_fps":
			showFpsF7("PGCACHE_FPS_STR", false);
			break;
		case "deleteentry_fps":
			fpsDelEntryAfterDoOper("pageCache_temp_delFps", "PGCACHE_FPS_STR",
					"PGCACHE_MAYCHANGE_FPS_STR", "fps_change", "pageCache_temp_delFps");
			break;
		case "newentry_fps_sensitive":
			showFpsF7("PGCACHE_FPS_SENSITIVE_STR", true);
			break;
		case "deleteentry_fps_sensitive":
			fpsDelEntryAfterDoOper("pageCache_temp_delFps_sensitive", "PGCACHE_FPS_SENSITIVE_STR",
					"PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", "fps_sensitive_change",
					"pageCache_temp_delFps_sensitive");
			break;
		case "deleteentry":
			String delFieldsCache = getPermPageCacheUtil().get("pageCache_temp_delField");
			// The delete operation leaves the removed field numbers under
			// "pageCache_temp_delField"; if nothing was left there is nothing to undo.
			if (StringUtils.isEmpty(delFieldsCache)) {
				return;
			}
			List<String> forDelFeilds = (List<String>) SerializationUtils.fromJsonString(delFieldsCache, List.class);
			delFieldPermListBySelField(forDelFeilds);
			// The temporary list is removed after use so a later delete does not remove the same
			// fields again.
			getPermPageCacheUtil().remove("pageCache_temp_delField");
			break;
		case "newentry_bddatarule":
			showDataRuleBdFieldF7();
			break;
		case "deleteentry_datarule":
			setDataRulePageCacheByView("entryentity_datarule");
			// Marks data rules as changed so the rows left in the entry are treated as edited.
			getPermPageCacheUtil().put("datarule_change", "true");
			break;
		case "deleteentry_bddatarule":
			setDataRulePageCacheByView("entryentity_bddatarule");
			getPermPageCacheUtil().put("datarule_change", "true");
			break;

		case "save":
			// The saved role key is taken from the first successful primary key of the operation.
			String roleId = String.valueOf(e.getOperationResult().getSuccessPkIds().get(0));
			try {
				save(roleId);
			} catch (KDBizException kdbe) {
				// A business exception from the permission save flips the operation to failed and
				// wraps its message in a localized save-failed text.
				e.getOperationResult().setSuccess(false);
				String message = kdbe.getMessage();
				String localeName = RequestContext.get().getLang().name();
				// Chinese messages get a full-width period appended unless they already end with
				// one; other locales keep the message as is.
				if ((message != null) && (!message.endsWith("。")) && ("zh_CN".equals(localeName))) {
					message = message + "。";
				}
				e.getOperationResult().setMessage(ResManager.loadKDString("保存失败：%s",
						"RoleEditNewPlugin_30", "bos-permission-formplugin", new Object[] { message }));
			}
			break;
		case "newentry_admingrp":
			showAdminGrpHelpForm();
			break;
		case "deleteentry_admingrp":
			getPermPageCacheUtil().put("adminGrp_change", "true");
			int adminGroupEntryCount = getModel().getEntryRowCount("entry_assign_admingrp");
			// Only when the last admin group row is removed is a confirm shown, whose answer
			// returns under "CallBackId_delEntry_AdminGrp".
			if (adminGroupEntryCount == 0) {
				getView().showConfirm(ResManager.loadKDString("“公开范围”为空，该通用角色“公开状态”将自动切换为“公开”，该通用角色所有管理员组可用。", "RoleEditNewPlugin_31",
						"bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("CallBackId_delEntry_AdminGrp", this));
			}
			break;
		case "donothing_roleassignorguser":
			String formName = "perm_roleorguser";
			// A form name passed by the opener under the left key overrides the default assignment
			// form; the right-side case below works the same way.
			String dimInLeftFormName  = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
			if (StringUtils.isNotEmpty(dimInLeftFormName)) {
				formName = dimInLeftFormName;
			}
			showRoleAssign(formName, opKey);
			break;
		case "donothing_roleassignuser":
			showRoleAssign("perm_roleassignuser_multi", opKey);
			break;
		case "donothing_roleassignuserorg":
			String formName2 = "perm_roleuserorg";
			String dimInRightFormName  = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_right");
			if (StringUtils.isNotEmpty(dimInRightFormName)) {
				formName2 = dimInRightFormName;
			}
			showRoleAssign(formName2, opKey);
			break;
		case "donothing_roleassignorgusrgrp":
			String formName3 = "perm_roleorgusrgrp";
			String dimInLeftFormName3  = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
			if (StringUtils.isNotEmpty(dimInLeftFormName3)) {
				formName3 = dimInLeftFormName3;
			}
			showRoleAssign(formName3, opKey);
			break;
		case "donothing_roleassignusrgrp":
			showRoleAssign("perm_roleassignusrgrp_mul", opKey);
			break;
		// Enable and disable need no work here beyond what the parent already did.
		case "enable":
			break;
		case "disable":
			break;
		default:
		}
	}

	private void showFpsF7(String pgCacheKey, boolean sensitive) {
		String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
		// Index 0 of the focus info is the app id and index 1 the entity number; without an entity
		// number no picker opens.
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			return;
		}
		String currEntNum = entityInfo[1];

		// Filters the scheme list to the focused entity and to sensitive or ordinary schemes by
		// the flag.
		List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, sensitive, null);

		ListShowParameter lsp = PermFormCommonUtil.getFpsF7ListShowParameter(this.getPageCache(), qList);
		// Distinct callback keys let the close handler tell which scheme entry receives the
		// selection.
		lsp.setCloseCallBack(new CloseCallBack(this, sensitive ? "CLOSECALLBACK_ADDFPS_SENSITIVE" : "CLOSECALLBACK_ADDFPS"));
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		DynamicObjectCollection doc = this.getModel().getEntryEntity(sensitive ? "entryentity_fps_sensitive" : "entryentity_fps");
		// Preselect the schemes already present in the entry
		if ((null != doc) && (!doc.isEmpty())) {
			for (DynamicObject dyn : doc) {
				if (null == dyn) {
					continue;
				}
				Long fpsId = dyn.getLong(sensitive ? "fps_sensitive_id" : "fps_id");
				String fpsName = dyn.getString(sensitive ? "fps_sensitive.name" : "fps.name");
				String fpsNumber = dyn.getString(sensitive ? "fps_sensitive.number" : "fps.number");
				ListSelectedRow listSelectedRow = new ListSelectedRow(fpsId, Boolean.valueOf(true));
				listSelectedRow.setName(fpsName);
				listSelectedRow.setNumber(fpsNumber);
				listSelectedRowCollection.add(listSelectedRow);
			}
		}
		lsp.setListSelectedRowCollection(listSelectedRowCollection);
		this.getView().showForm(lsp);
	}

	private void fpsDelEntryAfterDoOper(String pgcacheDelfpsKey, String pgcacheFpsKey, String pgcacheMaychangeFpsKey,
			String fpsChangeKey, String pgcacheDelFpsKey) {
		// Reads the scheme ids the delete operation left in the page cache; an empty string or
		// empty list means no row was removed.
		String delfpsCache = getPermPageCacheUtil().get(pgcacheDelfpsKey);
		if (StringUtils.isEmpty(delfpsCache)) {
			return;
		}
		List<String> delfpsIds = (List<String>) SerializationUtils.fromJsonString(delfpsCache, List.class);
		if ((null == delfpsIds) || (delfpsIds.isEmpty())) {
			return;
		}
		// Applies the removal as a "del" change to the scheme cache and change flag given by the
		// caller.
		setFpsPageCacheByView((List<String>) delfpsIds.stream().map(x -> x).collect(Collectors.toList()), "del", pgcacheFpsKey,
				pgcacheMaychangeFpsKey, fpsChangeKey);
		// Clears the temporary id list so a repeated operation cannot apply the same deletion
		// twice.
		getPermPageCacheUtil().remove(pgcacheDelFpsKey);
	}

	public void afterCopyData(EventObject e) {
		// Order matters: scheme caches and the has-set entity list are written before the field
		// and data rule loading at the end reads them.
		loadSomeInfoToPageCache();
		firstLoadFieldPermCache();
		loadBaseInfo(true);
		refreshLeftTree();
		loadPermInfo();
		loadSetupInfo();
		showOldOrNewDataRule();
		loadFieldDataAndDataPerm();
		// All loading above goes through the model, so the flag is reset to keep the copy from
		// counting as an unsaved user edit.
		this.getModel().setDataChanged(false);
		getPermPageCacheUtil().put("afterCopyData", "true");
	}

	private void loadFieldDataAndDataPerm() {
		// Entity keys with field permissions come from the page cache; keys that yield no entity
		// number are skipped, and nothing is queried when none remain.
		List<String> fieldEntityKeys = (List<String>) SerializationUtils
				.fromJsonString(getPermPageCacheUtil().get("pageCache_hasSetFieldPerm"), List.class);
		Map<String, List<Map<String, String>>> info = null;
		if (!CollectionUtils.isEmpty(fieldEntityKeys)) {
			Set<String> entityNumSet = new HashSet<>(16);
			Set<String> appIdSet = new HashSet<>(16);
			for (String fieldEntityKey : fieldEntityKeys) {
				String entityNum = getEntityNumFromEntityKey(fieldEntityKey);
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				String appId = getAppIdFromEntityKey(fieldEntityKey);
				entityNumSet.add(entityNum);
				appIdSet.add(appId);
			}
			if (!CollectionUtils.isEmpty(entityNumSet)) {
				info = initialFieldPermInfoFromData(info, entityNumSet, appIdSet);
				setFieldPermInfoToCache(info);
			}
		}
		// Three data rule models are handled: per tree node JSON, the new rules model, or one
		// DataRuleInfo per entity key.
		if (hasEnableOldDataRule) {
			Set<String> nodeMap = this.userFuncPermTreeUtil.getNodeMap().keySet();
			List<String> dataEntityKeys = (List<String>) SerializationUtils
					.fromJsonString(getPermPageCacheUtil().get("pageCache_hasSetDataPerm"), List.class);
			if (!CollectionUtils.isEmpty(dataEntityKeys)) {
				for (String dataEntityKey : dataEntityKeys) {
					for (String nodeId : nodeMap) {
						// Only the first tree node whose id contains the entity key is loaded, and
						// the break stops further nodes for that key.
						if (nodeId.contains(dataEntityKey)) {
							String dataPermJson = loadDataPermFromDb(nodeId);
							if (StringUtils.isNotEmpty(dataPermJson)) {
								recordDataPermToCache(nodeId, dataPermJson, "0", null);
							}
							break;
						}
					}
				}
			}
		} else if (hasEnableRoleDataRuleNewModel) {
			DataRulesInfo drsi = getDataRulesInfoFromData();
			resetDrNewMdlCache(drsi);
		} else {
			Map<String, DataRuleInfo> entDataRuleInfoMap = getDataRuleInfoFromData();
			Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
			// Every entity with rules gets a cache entry, even when stored data has none, so the
			// cache holds a value for each key.
			if (!CollectionUtils.isEmpty(hasSetDataRuleEntKeys)) {
				for (String entityKey : hasSetDataRuleEntKeys) {
					DataRuleInfo dataRuleInfoFromData = null;
					if (entDataRuleInfoMap != null) {
						dataRuleInfoFromData = entDataRuleInfoMap.get(entityKey);
					}
					setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
				}
			}
		}
	}

	private Map<String, List<Map<String, String>>> initialFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, Set<String> entityNumSet,
																				Set<String> appIdSet) {
		if (fieldPermInfoMap == null) {
			fieldPermInfoMap = new HashMap<>();
		}

		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		// A new copy has no key of its own, so the source role id is used; with neither, null is
		// returned and no field permission is loaded.
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			} else {
				return null;
			}
		}

		// Field metadata is fetched once per entity so display names can be resolved for every row
		// of that entity.
		Map<String, List> entityFiledInfoMqp = new HashMap<>(entityNumSet.size());
		for (String entityNum : entityNumSet) {
			if (StringUtils.isEmpty(entityNum)) {
				continue;
			}
			List<Map<String, String>> fieldInfoList = getFieldInfoList(entityNum);
			entityFiledInfoMqp.put(entityNum, fieldInfoList);
		}

		String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
				.append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition").toString();
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields,
				new QFilter[] { new QFilter("role", "=", roleId), new QFilter("fieldperm.fieldrule.entitytype", "in", entityNumSet),
						new QFilter("fieldperm.fieldrule.bizapp", "in", appIdSet) });

		// When the role has no stored field permissions the map comes back empty, or as it was
		// passed in.
		if ((arrDObj == null) || (arrDObj.length <= 0)) {
			return fieldPermInfoMap;
		}
		// Only the first loaded record is read; its field rule rows are grouped by
		// "entityNum@appId".
		DynamicObject dObj = arrDObj[0];
		DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
		if (doc != null) {
			for (DynamicObject fieldRow : doc) {
				String tempEntityNum = fieldRow.getString("entitytype.id");
				String tempAppId = fieldRow.getString("bizapp.id");
				String tempEntityKey = tempEntityNum + "@" + tempAppId;
				List<Map<String, String>> fieldPermList = fieldPermInfoMap.get(tempEntityKey);
				if (CollectionUtils.isEmpty(fieldPermList)) {
					fieldPermList = new ArrayList<>();
					fieldPermInfoMap.put(tempEntityKey, fieldPermList);
				}
				// An entity without metadata gets an empty list, so the name lookup runs on
				// nothing instead of on null.
				List<Map<String, String>> fieldInfoList = null == entityFiledInfoMqp.get(tempEntityNum) ? new ArrayList<>(0)
						: entityFiledInfoMqp.get(tempEntityNum);
				String fieldNum = fieldRow.getString("fieldname");
				String fieldName = findFieldName(fieldInfoList, fieldNum);
				String rowCondition = fieldRow.getString("rowcondition");
				// Row condition "10" marks a field as not queryable and "20" as not editable; any
				// other value, such as "30", sets both flags to "false".
				String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
				String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";
				Map<String, String> fieldInfoMap = new HashMap<>();
				fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
				fieldInfoMap.put("fieldperm_fieldname", fieldName);
				fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
				fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
				fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);

				fieldPermList.add(fieldInfoMap);
			}
		}
		return fieldPermInfoMap;
	}

	protected void delFieldPermListBySelField(List<String> forDelFields) {
		// Reads the cached field permissions, removes the given fields for the focused entity of
		// the field tree, and writes the result back.
		Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();

		delFieldPermListByEntityCache(forDelFields, null, "tree_fieldperm", fieldPermCache);

		setFieldPermInfoToCache(fieldPermCache);
	}

	private void refreshDataRuleList() {
		String[] entityInfo = getFocusEntityInfo("tree_datarule");

		// With no focused entity the whole data rule tab is hidden.
		if (entityInfo == null || entityInfo.length == 0) {
			getView().setVisible(Boolean.FALSE, new String[] { "tab_datarule" });
			return;
		}
		getView().setVisible(Boolean.TRUE, new String[] { "tab_datarule" });
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;
		// Both rule entries are cleared first so rows of the previously focused entity never
		// remain.
		clearAllEntryRow("entryentity_datarule");
		clearAllEntryRow("entryentity_bddatarule");
		StringBuilder hasLoadedFlag = new StringBuilder();
		if (this.hasEnableRoleDataRuleNewModel) {
			EntDataRuleInfo entDataRuleInfoFromCache = getEntDataRuleInfoFromCache(entityKey);
			if (entDataRuleInfoFromCache == null) {
				return;
			}
			fillEntDataRuleListByInfo(entDataRuleInfoFromCache);
		} else {
			DataRuleInfo dataRuleInfoFromCache = getDataRuleInfoFromCache(entityKey, hasLoadedFlag);
			// This flag value means the entity was already found to have no rules, so stored data
			// is not queried again.
			if (hasLoadedFlag.toString().equals("flag_EmptyData")) {
				return;
			}
			// On a cache miss, rules are read from stored data and cached before being shown, so
			// the next refresh reads from the cache.
			if (dataRuleInfoFromCache == null) {
				Map<String, DataRuleInfo> entDataRuleInfoMap = getDataRuleInfoFromData();
				DataRuleInfo dataRuleInfoFromData = null;
				if (entDataRuleInfoMap != null) {
					dataRuleInfoFromData = entDataRuleInfoMap.get(entityKey);
				}
				if (dataRuleInfoFromData == null) {
					// When stored data has no rules for the entity either, the call passes true
					// with a null rule and the entries stay cleared.
					setDataRuleInfoToCache(entityKey, null, true);
					return;
				}
				setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
				dataRuleInfoFromCache = dataRuleInfoFromData;
			}
			fillDataRuleListByInfo(dataRuleInfoFromCache);
		}
	}
}
