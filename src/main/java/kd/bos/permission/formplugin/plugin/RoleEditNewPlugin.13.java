/*
 * Manages the data-rule and admin-group parts of a role edit form. Two fill methods turn a role's
 * data-rule info into rows of the permission-item grid (entryentity_datarule) and the base-data
 * property grid (entryentity_bddatarule). Rule info is read from DataRuleCache for the role's own
 * id, or for the "copy_role_id" parameter when a new role is copied; a copied role's rules get
 * their change types rewritten. Several methods share state in the page cache through
 * getPermPageCacheUtil: a JSON map of rules per "entityNum@appId" key, the set of keys that have
 * rules, and the focused entity node id used when the tree has no focus. The field chooser and the
 * admin-group chooser open as modal lists, and their results come back under the callback ids
 * "CallBackId_bdPropKey" and "CallBackId_newEntry_AdminGrp".
 */
package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Relies on AssignPermPlugin for getPermPageCacheUtil, getHasSetDataRuleEntKeys and getMessage1,
 * and overrides its getFocusEntityInfo.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	/**
	 * fill data rule list entity by the data rule info.
	 * @param entDataRuleInfo
	 **/
	@Deprecated
	private void fillDataRuleListByInfo(DataRuleInfo entDataRuleInfo) {
		
		// All row creation and setValue calls sit between beginInit and endInit, and the two grids
		// are refreshed with updateView only after endInit.
		getModel().beginInit();
		
		// Each permission-item rule becomes one row of entryentity_datarule holding the item id
		// and the rule id. Entries with an empty item id, no rule or a null rule id are skipped,
		// so the grid can have fewer rows than the list.
		List<DataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		if(!CollectionUtils.isEmpty(permItemsDataRule)) {
			for(DataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue ;
				}
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null) {
					continue;
				}
				
				Long dataRuleId = dri.getId();
				if(dataRuleId == null) {
					continue;
				}
				
				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<DataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRuleInfo.getBdPropsDataRule();
		
		if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
			
			// Field metadata for the rule's entity is loaded once for the whole property loop. For
			// a QueryEntityType, the fields of each join entity are also indexed by that entity's
			// name, so dotted property keys can be resolved.
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			
			// get all the fields from the met
			Map<String,IDataEntityProperty> allFields = met.getAllFields();
			
			Map<String,Map<String,IDataEntityProperty>> subEntFieldsInfo = new HashMap<String,Map<String,IDataEntityProperty>>();
			
			if(met instanceof QueryEntityType) {
				
				QueryEntityType qet = (QueryEntityType) met;
				// get sub entity fields info
				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet : subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String,IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
				
			}
			
			for(DataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				
				String propEntNum = bpdr.getPropEntNum();
				
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null) {
					continue;
				}
				
				Long dataRuleId = dri.getId();
				
				// The row is created and bdpropkey is set before the name lookup, so a key whose
				// name cannot be resolved still keeps its row, with only bdpropkey filled.
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");
				
				getModel().setValue("bdpropkey", propKey, newIndex);
				
				String bdPropName = "";
				
				// A key is first looked up among the main entity's fields. Otherwise it is split
				// on dots: "dept.name" looks up field "name" in join entity "dept". Only the first
				// two segments are used, so "a.b.c" looks up "b" in "a".
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					// if not null , maybe main entity field;
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else{
					// if null , maybe sub entity fields ;
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String,IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				
				getModel().setValue("bdpropname", bdPropName, newIndex);
				
				getModel().setValue("bdentity", propEntNum, newIndex);
				getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}
		
		
		getModel().endInit();
		
		getView().updateView("entryentity_datarule");
		
		getView().updateView("entryentity_bddatarule");
	}
	
	/**
	 * Works like fillDataRuleListByInfo, but entries with change type DEL are left out and a rule
	 * id of 0 counts as missing, just like null.
	 */
	private void fillEntDataRuleListByInfo(EntDataRuleInfo entDataRuleInfo) {
		
		getModel().beginInit();
		
		List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		if(!CollectionUtils.isEmpty(permItemsDataRule)) {
			for(EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				
				// if the data change type is delete , then not display on the data rule entity ;
				if(EnumsDataChangeType.DEL.equals(pidr.getDataChangeType())) {
					continue ;
				}
				
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue ;
				}
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null) {
					continue;
				}
				
				Long dataRuleId = dri.getId();
				// A zero id is treated as no rule, so no row is created for it.
				if(dataRuleId == null || dataRuleId.longValue() == 0) {
					continue;
				}
				
				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRuleInfo.getBdPropsDataRule();
		
		if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
			
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			
			// get all the fields from the met
			Map<String,IDataEntityProperty> allFields = met.getAllFields();
			
			Map<String,Map<String,IDataEntityProperty>> subEntFieldsInfo = new HashMap<String,Map<String,IDataEntityProperty>>();
			
			if(met instanceof QueryEntityType) {
				
				QueryEntityType qet = (QueryEntityType) met;
				// get sub entity fields info
				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet : subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String,IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
				
			}
			
			for(EntDataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				
				// if the data change type is delete , then not display on the data rule entity ;
				if(EnumsDataChangeType.DEL.equals(bpdr.getDataChangeType())) {
					continue ;
				}
				
				String propEntNum = bpdr.getPropEntNum();
				
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null) {
					continue;
				}
				
				Long dataRuleId = dri.getId();
				// Same zero-or-null check as for permission items, made here before the base-data
				// row is created.
				if(dataRuleId == null || dataRuleId.longValue() == 0)
				{
					continue;
				}
				
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");
				
				getModel().setValue("bdpropkey", propKey, newIndex);
				
				String bdPropName = "";
				
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					// if not null , maybe main entity field;
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else{
					// if null , maybe sub entity fields ;
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String,IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				
				getModel().setValue("bdpropname", bdPropName, newIndex);
				
				getModel().setValue("bdentity", propEntNum, newIndex);
				getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}
		
		
		getModel().endInit();
		
		getView().updateView("entryentity_datarule");
		
		getView().updateView("entryentity_bddatarule");
	}
	
	/**
	 * set the data rule to the cache ;
	 * 
	 * @param entityKey
	 * @param dataRuleInfo
	 * @param emptyDataFlag
	 */
	@Deprecated
	private void setDataRuleInfoToCache(String entityKey, DataRuleInfo dataRuleInfo, boolean emptyDataFlag)
	{
		// The page cache key "dataRuleCache" holds one JSON map from entity key to serialized rule
		// JSON. The map is read, changed for this key only and written back whole, so entries for
		// other entities are kept.
		String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache");
		
		Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
		
		Map<String, String> dataRuleMap = null;
		
		if (StringUtils.isNotEmpty(allDataRuleJsonStr))
		{
			dataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
		}
		
		if (dataRuleMap == null)
		{
			dataRuleMap = new HashMap<String, String>();
		}
		
		// With emptyDataFlag, the entry is replaced by the marker "flag_EmptyData", the key leaves
		// the has-set set, and dataRuleInfo is ignored.
		if (emptyDataFlag)
		{
			dataRuleMap.put(entityKey, "flag_EmptyData");
			
			hasSetDataRuleEntKeys.remove(entityKey);
		}
		else
		{
			String jsonStr = DataRuleInfoSerializeUtil.toJsonStr(dataRuleInfo);
			
			// The key counts as set only when the info has at least one base-data property rule or
			// permission-item rule. The serialized JSON is stored in either case.
			if (dataRuleInfo != null
					&& (!CollectionUtils.isEmpty(dataRuleInfo.getBdPropsDataRule()) || !CollectionUtils
							.isEmpty(dataRuleInfo.getPermItemsDataRule())))
			{
				hasSetDataRuleEntKeys.add(entityKey);
			}
			else
			{
				hasSetDataRuleEntKeys.remove(entityKey);
			}
			
			dataRuleMap.put(entityKey, jsonStr);
		}
		
		getPermPageCacheUtil().put("dataRuleCache",
				SerializationUtils.toJsonString(dataRuleMap));
		
		// The has-set set is saved after the rule map, so both cache entries reflect the same
		// change.
		setHasSetEntKeysInfoToCache(hasSetDataRuleEntKeys);
	}
	
	private void setHasSetEntKeysInfoToCache(Set<String> hasSetDataRuleEntKeys)
	{
		// The whole set is serialized to JSON and overwrites the previous value under its own page
		// cache key.
		getPermPageCacheUtil().put("pageCache_DataRule_hasSetEntKeys",
				SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
	}
	
	/**
	 * get the data rule info of the role, keyed by entityNum@appId; returns
	 * null if there is no role id or no data rule is found for the role.
	 * 
	 * @return
	 */
	@Deprecated
	private Map<String, DataRuleInfo> getDataRuleInfoFromData()
	{
		// get the role id from the model entity
		String roleId = (String) getModel().getDataEntity().getPkValue();
		
		// if the role id is empty , then check whether the role is copy from
		// source role .
		if (StringUtils.isEmpty(roleId))
		{
			// A role without a primary key is new. If it was opened as a copy, the source role's
			// id from the "copy_role_id" custom parameter is used to load its rules.
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam(
					"copy_role_id");
			
			if (StringUtils.isNotEmpty(copyRoleId))
			{
				roleId = copyRoleId;
			}
		}
		
		// if the role id is also empty ,then return null
		if (StringUtils.isEmpty(roleId))
		{
			return null;
		}
		
		// if the role id is not empty , then query the data rule info;
		List<String> queryRoleIds = new ArrayList<String>();
		queryRoleIds.add(roleId);
		DataRulesInfo roleDatatRules = null;
		// The query covers one role, and the result map is keyed by role id.
		Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
		if (queryCommonRoleDataRules != null)
		{
			roleDatatRules = queryCommonRoleDataRules.get(roleId);
			
			if (roleDatatRules == null)
			{
				return null;
			}
			
			Map<String, DataRuleInfo> entityDataRuleInfoMap = new HashMap<String, DataRuleInfo>(8);
			
			if (roleDatatRules != null)
			{
				List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
				for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
				{
					
					if (drei == null)
					{
						continue;
					}
					
					String appId = drei.getAppId();
					String entityNum = drei.getEntityNum();
					
					// Builds keys such as "bd_material@app1" from entity "bd_material" and app
					// "app1". A later entry with the same key overwrites the earlier one.
					// getEntityNumFromEntityKey and getAppIdFromEntityKey split this form again.
					String entityKey = entityNum + "@" + appId;
					
					DataRuleInfo dataRule = drei.getDataRule();
					
					entityDataRuleInfoMap.put(entityKey, dataRule);
				}
			}
			
			return entityDataRuleInfoMap;
		}
		return null;
	}
	
	private DataRulesInfo getDataRulesInfoFromData()
	{
		// Unlike getDataRuleInfoFromData, this never returns null: an empty DataRulesInfo stands
		// for "no role id" or "no rules found".
		DataRulesInfo result = new DataRulesInfo();
		// get the role id from the model entity
		String roleId = (String) getModel().getDataEntity().getPkValue();
				
		// 判断角色，是否是复制某个已有角色而来
		boolean isCopyRole = false;
		// if the role id is empty , then check whether the role is copy from
		// source role .
		if (StringUtils.isEmpty(roleId))
		{
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam(
					"copy_role_id");
			
			if (StringUtils.isNotEmpty(copyRoleId))
			{
				roleId = copyRoleId;
				isCopyRole = true;
			}
		}
		
		// if the role id is also empty ,then return the empty return value
		if (StringUtils.isEmpty(roleId))
		{
			return result;
		}
		
		// if the role id is not empty , then query the data rule info;
		List<String> queryRoleIds = new ArrayList<String>();
		queryRoleIds.add(roleId);
		DataRulesInfo roleDatatRules = null;
		Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
		if (queryCommonRoleDataRules != null && !queryCommonRoleDataRules.isEmpty())
		{
			roleDatatRules = queryCommonRoleDataRules.get(roleId);
			if (roleDatatRules == null)
			{
				return result;
			}
			
			// 不是复制现有角色时，直接返回，变更类型不置为UPDATE
			if (!isCopyRole)
			{
				// Rules of an existing role are returned as the cache gives them, with their
				// change types unchanged.
				return roleDatatRules;
			}
			
			// 创建角色复制了现有角色的话，接下来，需要对变更类型进行设置
			roleDatatRules.setDataChangeType(EnumsDataChangeType.UPDATE);
			
			// 复制创建角色，那么在变更队列中，所有的内容，数据变更类型需要设置为：ADD
			
			List<EntDataRuleInfo> entDataRuleInfos = roleDatatRules.getEntDataRuleInfos();
			if(entDataRuleInfos == null || entDataRuleInfos.isEmpty())
			{
				return roleDatatRules;
			}
			
			for(EntDataRuleInfo entDataRuleInfo : entDataRuleInfos)
			{
				entDataRuleInfo.setDataChangeType(EnumsDataChangeType.UPDATE);
				List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRules = entDataRuleInfo.getPermItemsDataRule();
				if(permItemsDataRules != null && !permItemsDataRules.isEmpty())
				{
					for(EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRules)
					{
						pidr.setDataChangeType(EnumsDataChangeType.ADD);
					}
				}
				
				List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRules = entDataRuleInfo.getBdPropsDataRule();
				if(bdPropsDataRules != null && !bdPropsDataRules.isEmpty())
				{
					for(EntDataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRules)
					{
						bpdr.setDataChangeType(EnumsDataChangeType.ADD);
					}
				}
			}
			
			return roleDatatRules;
		}
		return result;
	}
	
	// 点击列表中的数据规则，弹出过滤基础资料字段界面
	private void showDataRuleBdFieldF7()
	{
		// 获取选中的实体的编码
		String[] entityInfo = getFocusEntityInfo("tree_datarule");
		
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null)
		{
			getView().showErrorNotification(getMessage1());
			return;
		}
		String entityNum = entityInfo[1];
		
		// 已设置的组合字段列表集合
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		
		// 已经设置的属性字段集合
		Set<String> idSet = new HashSet<String>();
		
		int listRowCount = getModel().getEntryRowCount("entryentity_bddatarule");
		String id = null;
		String name = null;
		StringBuilder key = new StringBuilder();
		// For every grid row with a bdentity, builds "propKey||name||number", for example
		// "dept||Department||bd_admin". That string is the row key, the row number and an entry in
		// idSet, and together these become the chooser's preselected rows.
		for (int index = 0; index < listRowCount; index++)
		{
			id = (String) getModel().getValue("bdpropkey", index);
			
			name = (String) getModel().getValue("bdpropname", index);
			
			key.append(id).append("||").append(name);
			
			DynamicObject value = (DynamicObject)getModel().getValue("bdentity", index);
			if(null != value)
			{
				String propEntity = value.getString("number");
				key.append("||").append(propEntity);
				id = key.toString();
				
				ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);
				listSelectedRow.setName(name);
				listSelectedRow.setNumber(id);
				listSelectedRowCollection.add(listSelectedRow);
				
				if(StringUtils.isNotEmpty(id))
				{
					idSet.add(id);
				}
				key.setLength(0);
			}
		}
		// The chooser opens modally, and its result returns under callback id
		// "CallBackId_bdPropKey".
		ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
		fsp.setCloseCallBack(new CloseCallBack(this,"CallBackId_bdPropKey"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		
		// 是否展示全面的基础资料属性，基础资料属性中，默认排除了非基础资料属性，
		// 如果需要展示全部的分录，那么就需要开启本参数的设置
		fsp.setCustomParam("param_ifShowBaseDataProp", "true");
		
		// 当前需要过滤的基础资料的分录实体编码
		fsp.setCustomParam("paramEntityName", entityNum);
		// 设置已选择的参数的信息,都是 propKey||name||number
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet",
				idSet);
		fsp.setListSelectedRowCollection(listSelectedRowCollection);
		
		fsp.setCustomParam("BillTypePropShow", "1");//是否展示billtype类型的开关
		// The "fieldid not in" filter is added only when idSet has entries, so an empty set never
		// produces an empty not-in clause.
		if (!CollectionUtils.isEmpty(idSet))
		{
			fsp.getListFilterParameter().getQFilters()
					.add(new QFilter("fieldid", "not in", idSet));
		}
		
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		getView().showForm(fsp);
	}
	
	// 显示添加管理组的界面
	private void showAdminGrpHelpForm()
	{
		// 已存在的所有的管理组的id
		int listRowCount = getModel().getEntryRowCount("entry_assign_admingrp");
		
		// 本次添加动作，过滤掉已选择的，已创建管理组的，只过滤一级,及系统直接维度的顶级节点
		List<Long> pkIds = new ArrayList<Long>();
		
		// Collects the ids of admin groups already in the entry grid so the chooser does not offer
		// them again.
		for (int i = 0; i < listRowCount; i++)
		{
			DynamicObject adminGrp = (DynamicObject) getModel().getValue(
					"admingrp", i);
			if (adminGrp != null)
			{
				pkIds.add((Long) adminGrp.getPkValue());
			}
		}
		
		// Also excludes top-level groups (parent 0 and level 1) read through loadFromCache, and
		// the group named by createadmingrp_id, where 0 or null means none.
		Map<Object, DynamicObject> adminGroupIdMap = BusinessDataServiceHelper.loadFromCache(
				"perm_admingroup", "id", new QFilter[] {
						new QFilter("parent", "=", 0), new QFilter("level", "=", 1) });
		if (adminGroupIdMap != null && !adminGroupIdMap.isEmpty())
		{
			pkIds.addAll(adminGroupIdMap.keySet().stream().map(k -> (Long) k).collect(Collectors.toSet()));
		}
		
		Long createAdminGrpId = (Long) getModel().getValue("createadmingrp_id");
		if (createAdminGrpId != null && !createAdminGrpId.equals(0L))
		{
			pkIds.add(createAdminGrpId);
		}
		
		ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_admingroup", true, 0,
				true);
		lsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_newEntry_AdminGrp"));
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		
		QFilter notInFilter = new QFilter("id", "not in", pkIds);
		// The not-in filter replaces the list's filter parameter as a whole, rather than being
		// added to its existing filters.
		lsp.setListFilterParameter(new ListFilterParameter(Arrays.asList(notInFilter.toArray()), null));
		lsp.setHasRight(true);
		getView().showForm(lsp);
	}
	
	// get the data rule tree focus node id
	private String getDataRuleTreeFocusNode()
	{
		// Uses the tree's focused node and falls back to the node id saved in the page cache under
		// "datarule_focusentitynodeid".
		String nodeId = ((TreeView) getControl("tree_datarule")).getTreeState()
				.getFocusNodeId();
		// 如果没有获取到，那么从页面缓存中获取
		if (StringUtils.isEmpty(nodeId))
		{
			nodeId = getPermPageCacheUtil().get("datarule_focusentitynodeid");
		}
		return nodeId;
	}
	
	@Override
	protected String[] getFocusEntityInfo(String cacheKey)
	{
		String treeKey = null;
		// The cache key may carry a suffix after '$': "tree_datarule$x" names the control
		// "tree_datarule".
		if (cacheKey.indexOf('$') != -1)
		{
			treeKey = cacheKey.substring(0, cacheKey.indexOf('$'));
		}
		else
		{
			treeKey = cacheKey;
		}
		
		if (StringUtils.isEmpty(treeKey))
		{
			return null;
		}
		
		TreeView tv = (TreeView) getControl(treeKey);
		
		if (null == tv)
		{
			return null;
		}
		String nodeId = tv.getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(nodeId))
		{
			nodeId = getPermPageCacheUtil().get("datarule_focusentitynodeid");
		}
		
		// Only node ids containing "#entity" resolve to an entity. The result order is {appId,
		// entityNum}, and callers read the entity number at index 1.
		if (StringUtils.isNotEmpty(nodeId) && nodeId.contains("#entity"))
		{
			String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
			String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
			return new String[] { appId, entityNum };
		}
		
		return null;
	}
	
	private String getEntityNumFromEntityKey(String entityKey)
	{
		if (StringUtils.isEmpty(entityKey))
		{
			return "";
		}
		
		// Expects an '@'. Without one, indexOf gives -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException. "bd_material@app1" gives "bd_material".
		return entityKey.substring(0, entityKey.indexOf('@'));
	}
	
	private String getAppIdFromEntityKey(String entityKey)
	{
		if (StringUtils.isEmpty(entityKey))
		{
			return "";
		}
		
		// "bd_material@app1" gives "app1". Without an '@' the index becomes 0, so the whole key is
		// returned.
		return entityKey.substring(entityKey.indexOf('@') + 1);
	}
	
	private void showConfirm_RelatedRemoveFieldPermAndDataRule()
	{
		// The message text comes from resource key RoleEditNewPlugin_36 and is shown in a confirm
		// box with only an OK button.
		String tipStr = ResManager.getKDString("RoleEditNewPlugin_36",
				"bos-permission-formplugin", new Object[] {});
		getView().showConfirm(tipStr,MessageBoxOptions.OK);
	}
	
}
