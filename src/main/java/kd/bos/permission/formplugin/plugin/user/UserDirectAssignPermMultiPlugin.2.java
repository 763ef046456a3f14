/*
 * Lets an administrator grant permissions directly to one user. Settings are stored per dimension
 * row and per permission-tree node as JSON in the page cache. Choosing a dimension tab rebuilds
 * the dimension grid from the cached assignment info, narrows organizations to the admin's scope
 * when that option is on, and then clicks the first row. The key of the selected row,
 * "dimType|dimId", is saved as lastEntryRowClick. Permission tabs read that key to load their
 * trees, and the data-rule and field sub-tabs read it to refill their grids. Batch mode skips the
 * tree loading on every tab except the function tab.
 */
package kd.bos.permission.formplugin.plugin.user;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 直接赋权-用户赋权(支持批量赋权)
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
		TreeNodeClickListener,TabSelectListener,RowClickEventListener,BeforeF7SelectListener,BeforeQuickAddNewListener,SearchEnterListener {
	/**
	 * Builds the function-permission left tree and holds the per-entity field-name map that the
	 * base-data and field-detail tabs read; no method shown here assigns it, so it must be set
	 * before any tab handler runs.
	 */
	private FuncPermTreeUtil funcPermTreeUtil;

	/**
	 * Rebuilds the grid of the chosen data-rule sub-tab from the cached setting for the current
	 * dimension row and entity node, and always empties the other sub-tab's grid so only the
	 * visible tab holds rows.
	 */
	private void dataRuleTabSelected(String tabKey) {
		// 记录最后点击的数据规则页签
		getPageCache().put("lastClickDataRuleTab",tabKey);
		// Holds the "dimType|dimId" key of the selected dimension row, which selects that row's
		// JSON inside the tree_datarule map.
		String sourceKey = getPageCache().get("lastEntryRowClick");
		String nodeId = getPageCache().get("lastClickDataRuleNode");
		Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
		Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
		String dimCurDataRuleStr = curDataRule.get(sourceKey);
		// 尚未给所有业务实体节点设置值
		if (StringUtils.isEmpty(dimCurDataRuleStr)) {
			return;
		}
		// JSON layout: node id → setting kind ("pgcache_datarule" or "pgcache_bddatarule") → key →
		// value.
		Map<String,Map<String,Map<String,String>>> dimCurDataRuleMap =
				(Map<String,Map<String,Map<String,String>>>)SerializationUtils.fromJsonString(dimCurDataRuleStr, Map.class);
		// 当前节点设置
		Map<String,Map<String,String>> curNodeSetting= dimCurDataRuleMap.get(nodeId);
		if(CollectionUtils.isEmpty(curNodeSetting)){
			return;
		}
		// The node id carries an "entity#" prefix, and element 1 of the parsed parts is used as
		// the entity number when looking up field names.
		String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
		String entityNum = nodeInfoArr[1];

		if("tabpage_datarule".equals(tabKey)){ // 数据规则条件页签
			// Cleared before refilling so rows of a previously shown node disappear even when this
			// node has no data-rule setting.
			getModel().deleteEntryData("datarule_entry");

			// Each key is a permission item and each value a data-rule id as text. For example,
			// {"p1":"123","p2":""} gives the rows (p1,123) and (p2,null).
			Map<String, String> dataRuleSetting = curNodeSetting.get("pgcache_datarule");
			if (!CollectionUtils.isEmpty(dataRuleSetting)) {
				IDataModel dataModel = getModel();
				// Rows are created in one batch between beginInit and endInit, then updateView
				// sends the rebuilt grid to the client.
				dataModel.beginInit();
				TableValueSetter vs = new TableValueSetter();
				vs.addField("permitem", new Object[0]);
				vs.addField("datarule", new Object[0]);
				for (Map.Entry<String, String> entry : dataRuleSetting.entrySet()) {
					String value = entry.getValue();
					if(StringUtils.isEmpty(value)){
						vs.addRow(new Object[]{entry.getKey(),null});
					}else{
						vs.addRow(new Object[]{entry.getKey(),Long.valueOf(entry.getValue())});
					}
				}
				((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("datarule_entry", vs);
				dataModel.endInit();
				this.getView().updateView("datarule_entry");
			}

			// 删除基础资料条件页签分录值
			getModel().deleteEntryData("bddatarule_entry");
			this.getView().updateView("bddatarule_entry");

		}else if("tabpage_bddatarule".equals(tabKey)){ // 基础资料条件页签
			// Field names are fetched once per entity; on a miss, getEntityFieldNameInfo fills
			// them in and the whole map is written back to the page cache under
			// entityFieldNameMap.
			Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
			Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
			if(fieldNameMap == null){
				fieldNameMap = getEntityFieldNameInfo(entityNum, false);
				entityFieldNameMap.put(entityNum,fieldNameMap);
				getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
			}

			getModel().deleteEntryData("bddatarule_entry");
			Map<String, String> bdDataRuleSetting = curNodeSetting.get("pgcache_bddatarule");
			if (!CollectionUtils.isEmpty(bdDataRuleSetting)) {
				IDataModel dataModel = getModel();
				dataModel.beginInit();
				TableValueSetter vs = new TableValueSetter();
				vs.addField("bdpropkey", new Object[0]);
				vs.addField("bdpropname", new Object[0]);
				vs.addField("bdentity", new Object[0]);
				vs.addField("bddatarule", new Object[0]);
				for (Map.Entry<String, String> entry : bdDataRuleSetting.entrySet()) {
					String value = entry.getValue();
					// 保留末尾的空数据规则
					String[] arr = value.split("\\|", -1);
					String propKey = arr[0];
					String propEntity = arr[1];
					Long dataRuleId = null;
					String dataRuleIdStr = arr[2];
					if (StringUtils.isNotEmpty(dataRuleIdStr)) {
						dataRuleId = Long.valueOf(dataRuleIdStr);
					}
					// The name is null when the field key is missing from the entity's field-name
					// map.
					String bdPropName = fieldNameMap.get(propKey);
					vs.addRow(new Object[]{propKey,bdPropName,propEntity,dataRuleId});
				}
				((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("bddatarule_entry", vs);
				dataModel.endInit();
				this.getView().updateView("bddatarule_entry");
			}

			// 删除数据规则条件页签分录值
			getModel().deleteEntryData("datarule_entry");
			this.getView().updateView("datarule_entry");
		}
	}

	/**
	 * Same lookup as the data-rule tab, but it reads the tree_fieldperm map and the
	 * field-permission node, then routes to one of three sub-tabs.
	 */
	private void fieldTabSelected(String tabKey) {
		getPageCache().put("lastClickFieldTab",tabKey);
		String sourceKey = getPageCache().get("lastEntryRowClick");
		String nodeId = getPageCache().get("lastClickFieldPermNode");
		Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
		Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
		String dimCurFpsStr = curFP.get(sourceKey);
		// 尚未给所有业务实体节点设置值
		if (StringUtils.isEmpty(dimCurFpsStr)) {
			return;
		}
		Map<String,Map<String,Map<String,String>>> dimCurFpsMap =
				(Map<String,Map<String,Map<String,String>>>)SerializationUtils.fromJsonString(dimCurFpsStr, Map.class);
		// 当前节点设置
		Map<String,Map<String,String>> nodeFieldPerm= dimCurFpsMap.get(nodeId);
		if(CollectionUtils.isEmpty(nodeFieldPerm)){
			return;
		}

		// The two scheme tabs share one loader and differ only in grid, cache key and column.
		if("tab_fp_scheme".equals(tabKey)){ // 字段权限方案页签
			fieldTabSelectLoadFps("entryentity_fps", nodeFieldPerm,"pgcache_fps", "fps");

		}else if("tab_fp_sensitive".equals(tabKey)){ // 敏感字段权限方案页签
			fieldTabSelectLoadFps("entryentity_fps_sensitive",nodeFieldPerm, "pgcache_fpssensitive","fps_sensitive");

		}else if("tab_fp_detail".equals(tabKey)){ // 字段权限设置页签
			// computeIfAbsent only adds an empty map to this locally deserialized copy, which is
			// not written back here; an empty result returns at once.
			Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent("pgcache_fieldpermdetail",k -> new LinkedHashMap<>(16));
			// 没有设置值，不用设置字段权限明细分录
			if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
				return;
			}
			String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
			String entityNum = nodeInfoArr[1];
			Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
			Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
			// fieldNameMap is taken from the shared map as is, with no fallback load, so it is
			// null if this entity's names were never fetched.
			fillFP_fieldpermdetailToPage(fpTypeFieldPerm,fieldNameMap);
		}

	}

	/**
	 * Clears the given grid, then fills its single column with scheme ids taken from the map
	 * values; keys are ignored and empty values are skipped instead of becoming null rows. For
	 * example, {"a":"5","b":""} gives one row, 5.
	 */
	private void fieldTabSelectLoadFps(String entryentityFps, Map<String,Map<String,String>> nodeFieldPerm, String pgcacheFps, String entrypropFps){
		getModel().deleteEntryData(entryentityFps);
		Map<String, String> fpsSetting = nodeFieldPerm.get(pgcacheFps);
		if (!CollectionUtils.isEmpty(fpsSetting)) {
			IDataModel dataModel = getModel();
			dataModel.beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField(entrypropFps, new Object[0]);
			for (Map.Entry<String, String> entry : fpsSetting.entrySet()) {
				String value = entry.getValue();
				if(StringUtils.isEmpty(value)){
					continue;
				}
				vs.addRow(new Object[]{Long.valueOf(value)});
			}
			((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryentityFps, vs);
			dataModel.endInit();
			this.getView().updateView(entryentityFps);
		}
	}

	/**
	 * Refreshes the data-permission cache, then loads the tree for the newly chosen permission tab
	 * using the selected dimension row.
	 */
	private void permTabSelected(String tabKey) {
		// 判断是否需要更新数据权限页面缓存
		Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
		// Runs before the same-tab check, so the cache is refreshed even when the current tab is
		// clicked again.
		needUpdateDataPermPageCache(null,assignPermCurInfoMap);
		String lastPermTabKey = (String)getPageCache().get("lastClickPermTab");
		if(tabKey.equals(lastPermTabKey)){
			return;
		}
		// The tab is recorded before the row check, so if no row is selected the tab is still
		// remembered and selecting it again returns early at the same-tab check.
		getPageCache().put("lastClickPermTab",tabKey);
		String sourceKey = getPageCache().get("lastEntryRowClick");
		// 未选中维度分录行时不加载树
		if (sourceKey == null) {
			return;
		}
		// A missing flag means the selection covers a single dimension row.
		String batchAssignFlag = getPageCache().get("batchAssignFlag");// Cache中不存在Flag时，为非批量赋权
		switch (tabKey) {
			case "tab_perm_funcperm":
				// Search boxes are reset before the left tree is rebuilt from the current dimtype
				// and shownum values.
				clearAllSearchMode();
				getPageCache().remove("lastClickDataPermNode");

				TreeView tv = this.getControl("tree_allfunctionperm");
				String dimType = (String)getModel().getValue("dimtype");
				boolean showNum = ((Boolean)getModel().getValue("shownum")).booleanValue();
				funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
				// 不是批量赋权
				if(StringUtils.isEmpty(batchAssignFlag)) {
					// For example, "bos_org|100" loads the right tree for type bos_org and id
					// 100L, and then both the add-node and delete-node buttons are enabled.
					String[] arr = sourceKey.split("\\|");
					initFuncPermRightTree(null,null, arr[0],Long.valueOf(arr[1]));
					// 启用节点增删按钮
					this.getView().setEnable(Boolean.TRUE, new String[] { "btn_addnode", "btn_delnode" });
				}else{// 批量赋权
					// In batch mode the right tree is built for "batchAssign" and only the
					// add-node button is enabled.
					buildFuncPermRightTree("batchAssign", null);
					// 启用节点添加按钮
					this.getView().setEnable(Boolean.TRUE, new String[] { "btn_addnode" });
				}
				break;

			case "tab_perm_fieldperm":
				getPageCache().remove("lastClickDataPermNode");

				if(StringUtils.isEmpty(batchAssignFlag)){// 不是批量赋权
					// When true, the flag is reset to false and tree loading is skipped for this
					// one selection.
					boolean setup = ((Boolean)getModel().getValue("fieldpermsetup")).booleanValue();
					if (setup) {
						getModel().setValue("fieldpermsetup", Boolean.valueOf(false));
						break;
					}
					String[] sourceKeyInfo = sourceKey.split("\\|");
					String dimTypeStr = sourceKeyInfo[0];
					String dimIdStr = sourceKeyInfo[1];
					// Load flag per dimension row, for example "hasLoadFieldPermTree_bos_org_100";
					// the tree is initialised only while the flag is not "1".
					String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree_".concat(dimTypeStr).concat("_").concat(dimIdStr);
					String hasLoadDataRuleTree = (String)this.getPageCache().get(hasLoadFieldPermTreeFlagKey);
					if (StringUtils.isEmpty(hasLoadDataRuleTree) || !Objects.equals("1", hasLoadDataRuleTree)) {
						initFieldPermTree(dimTypeStr, Long.valueOf(dimIdStr));
						this.getPageCache().put(hasLoadFieldPermTreeFlagKey, "1");
					}
				}else{ // 字段权限页签不支持批量赋权
					EntryGrid eg = this.getControl("dim_entry");
					// In batch mode a tip is shown for 2000 ms when rows are selected; either way
					// the field tree is not loaded.
					if(null == eg || 0 == eg.getSelectRows().length ){
					}else{
						this.getView().showTipNotification(ResManager.loadKDString("“字段权限”页签暂不支持批量授权。",
								"UserDirectAssignPermMultiPlugin_3", "bos-permission-formplugin", new Object[0]),Integer.valueOf(2000));
						return;
					}
				}

				break;

			case "tab_perm_dataperm":
				getPageCache().remove("lastClickFieldPermNode");
				getPageCache().remove("lastClickDataRuleNode");

				if(StringUtils.isEmpty(batchAssignFlag)){// 不是批量赋权
					boolean setup = ((Boolean)getModel().getValue("datapermsetup")).booleanValue();
					if (setup) {
						getModel().setValue("datapermsetup", Boolean.valueOf(false));
						break;
					}
					String[] sourceKeyInfo = sourceKey.split("\\|");
					// Unlike the field and data-rule tabs, there is no load flag here, so the
					// data-permission tree is initialised on every selection that is not
					// suppressed.
					initDataPermTree(sourceKeyInfo[0],Long.valueOf(sourceKeyInfo[1]));
				}else{ // 数据权限页签不支持批量赋权
					EntryGrid eg = this.getControl("dim_entry");
					if(null == eg || 0 == eg.getSelectRows().length ){
					}else{
						this.getView().showTipNotification( ResManager.loadKDString("“数据规则”页签暂不支持批量授权。",
								"UserDirectAssignPermMultiPlugin_4", "bos-permission-formplugin", new Object[0]),Integer.valueOf(2000));
						return;
					}
				}

				break;

			case "tab_perm_datarule":

				getPageCache().remove("lastClickDataPermNode");

				if(StringUtils.isEmpty(batchAssignFlag)){// 不是批量赋权
					boolean setup = ((Boolean)getModel().getValue("datarulesetup")).booleanValue();
					if (setup) {
						getModel().setValue("datarulesetup", Boolean.valueOf(false));
						break;
					}
					String[] sourceKeyInfo = sourceKey.split("\\|");
					String dimTypeStr = sourceKeyInfo[0];
					String dimIdStr = sourceKeyInfo[1];
					// Same once-per-row guard as the field tab, for example
					// "hasLoadDataRuleTree_bos_org_100".
					String hasLoadDataRuleTreeFlagKey = "hasLoadDataRuleTree_".concat(dimTypeStr).concat("_").concat(dimIdStr);
					String hasLoadDataRuleTree = (String)this.getPageCache().get(hasLoadDataRuleTreeFlagKey);
					if (StringUtils.isEmpty(hasLoadDataRuleTree) || !Objects.equals("1", hasLoadDataRuleTree)) {
						initDataRuleTree(dimTypeStr, Long.valueOf(dimIdStr));
						this.getPageCache().put(hasLoadDataRuleTreeFlagKey, "1");
					}
				}else{ // 数据规则页签不支持批量赋权
					EntryGrid eg = this.getControl("dim_entry");
					if(null == eg || 0 == eg.getSelectRows().length ){
					}else{
						this.getView().showTipNotification(ResManager.loadKDString("“数据规则”页签暂不支持批量授权。",
								"UserDirectAssignPermMultiPlugin_4", "bos-permission-formplugin", new Object[0]),Integer.valueOf(2000));
						return;
					}
				}
		}
	}

	/**
	 * 切换维度tab页签时，清理各页签的缓存
	 */
	private void clearCacheAfterChangeDimTab(String oldDimType) {
		// Drops the selected row, the last clicked nodes and the tree-related big objects.
		// oldDimType is null when no dimension type was set before, so its entry is removed only
		// when it is present.
		IPageCache pageCache = getPageCache();
		pageCache.remove("lastEntryRowClick");
		pageCache.remove("lastClickFieldPermNode");
		pageCache.remove("lastClickDataPermNode");
		pageCache.remove("lastClickDataRuleNode");
		pageCache.removeBigObject("tree_allfunctionperm");
		if (oldDimType != null) {
			pageCache.removeBigObject(oldDimType);
		}
		pageCache.removeBigObject("allPermNodeInfoMap");
	}


	/**
	 * 清空各页签的搜索设置
	 **/
	private void clearAllSearchMode() {
		// 业务实体权限页
		Search funcPermSearch = this.getControl("searchap");
		// For each of the five trees, the search text and its cached search mode are cleared
		// together.
		funcPermSearch.setSearchKey("");
		this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");

		Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
		userFuncPermSearch.setSearchKey("");
		this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");

		// 字段权限页
		Search fieldPermSearch = this.getControl("fieldpermsearchap");
		fieldPermSearch.setSearchKey("");
		this.getPageCache().removeBigObject("fieldPermTreeSearchMode");

		// 数据权限页
		Search dataPermSearch = this.getControl("datapermsearchap");
		dataPermSearch.setSearchKey("");
		this.getPageCache().removeBigObject("dataPermTreeSearchMode");

		// 数据规则权限页
		Search dataRuleSearch = this.getControl("datarulesearchap");
		dataRuleSearch.setSearchKey("");
		this.getPageCache().removeBigObject("dataRuleTreeSearchMode");

	}

	/**
	 * tabKey starts with the dimension type before the first "|".
	 */
	private void dimTabSelected(String tabKey) {
		getPageCache().put("lastClickDimTab",tabKey);
		String[] tabInfo = tabKey.split("\\|");
		String curDimType = tabInfo[0];
		// The previous type is read before it is overwritten so that its cached big object can be
		// removed during the reload.
		String oldDimType = (String)getModel().getValue("dimtype");
		getModel().setValue("dimtype",curDimType);

		//根据维度类型判断是否显示是否包含下级的条件框
		if(!"bos_org".equals(curDimType)){
			// The include-sub-org option is shown only for the bos_org dimension type.
			this.getView().setVisible(Boolean.FALSE, new String[]{"includesuborg"});
		}else{
			this.getView().setVisible(Boolean.TRUE, new String[]{"includesuborg"});
		}

		loadDimEntryData(oldDimType,curDimType);
		// Clicking row 0 after loading restores a selected row, which the permission tabs need
		// before they can load trees.
		clickFirstRow();
	}

	private void clickFirstRow(){
		// 主动默认选中第一行，也可获取到行index:0。并设置焦点行为第一行
		EntryGrid  eg = (EntryGrid)this.getControl("dim_entry");
		// Row 0 is selected in the control, in its entry state and as the focus row, and then
		// entryRowClick runs the normal row-click handling; nothing happens when the grid is
		// empty.
		int entryCount = getModel().getEntryRowCount("dim_entry");
		if(entryCount>0){
			eg.selectRows(0);
			eg.getEntryState().selectRow(0);
			eg.getEntryState().setFocusRow(0);
			eg.entryRowClick(0);
		}
	}


	private void loadDimEntryData(String oldDimType, String dimType) {
		// 切换维度tab页签时清空左侧树和分录
		clearTreeViewAndEntry();
		//切换维度tab页签时清空各页签的搜索设置
		clearAllSearchMode();
		// 切换维度tab页签时，清理各页签的缓存
		clearCacheAfterChangeDimTab(oldDimType);

		IDataModel dataModel = getModel();
		// The views, search settings and caches of the old dimension are cleared first, then the
		// grid is rebuilt for the new type.
		dataModel.deleteEntryData("dim_entry");
		// 加载维度类型对应的维度分录数据
		Map<String, Map<String, String>> dimAssignInfo = (Map<String, Map<String, String>>) SerializationUtils
				.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
		// Assignment info layout: dimension type → dimension id as text → comma-separated value
		// whose second part is the include-sub flag.
		Map<String, String> curDimInfo = dimAssignInfo.get(dimType);
		if (!CollectionUtils.isEmpty(curDimInfo)) {
			Set<String> dimIdStr = curDimInfo.keySet();
			// Ids are parsed with Long.parseLong, so every key must be numeric text.
			List<Long> assignDims = dimIdStr.stream().map(Long::parseLong).collect(Collectors.toList());
			// 启用仅显示管理员管辖范围时，过滤掉管理员无权的组织
			if(dimType.contains("bos_org")&& PermCommonUtil.isEnableJustShowAdminCharged()) {
				long currUserId = RequestContext.get().getCurrUserId();
				if(AdminUserCache.isAdminUser(currUserId+"")) {
					HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
					if (!adminChargeOrgAndBizUnit.hasAllOrgPerm() ) {
						// 与该管理员有权的组织取交集
						List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
						// Keeps only orgs the admin may manage. For example, [1,2,3] with
						// permitted [2] leaves [2].
						assignDims.removeIf(k -> !hasPermOrgs.contains(k));
					}
				}

			}


			// 查询维度类型对应的维度明细
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(assignDims, dimType);

			Map<String, String> dimInfoMap = getAssignPermCacheUtil().getDimInfoMap();
			dataModel.beginInit();
			TableValueSetter vs=new TableValueSetter();

			vs.addField("dimnum", new Object[0]);
			vs.addField("dimname", new Object[0]);
			vs.addField("entitydimtype", new Object[0]);
			vs.addField("includesuborg", new Object[0]);

			// The loop runs over curDimInfo, not assignDims, and a row is skipped whenever dimMap
			// has no entry for its id.
			for (Map.Entry<String, String> entry : curDimInfo.entrySet()) {
				Long dimId = Long.valueOf(entry.getKey());
				String[] dimInfo = entry.getValue().split(",");
				Dim dim = dimMap.get(dimId);
				// 查不到维度时跳过
				if(null == dim) {
					continue;
				}
				String dimName = dim.getDimName();
				String dimNumber = dim.getDimNumber();

				// Stores "number,name" under "dimType|dimId"; the map is saved to the page cache
				// after the loop.
				dimInfoMap.put(dimType + "|" + dimId, dimNumber + "," + dimName);

				String includeSubStr = dimInfo[1];
				// Only "1" counts as including sub-orgs. For example, "x,1" gives true and "x,0"
				// gives false.
				boolean includeSub = "1".equals(includeSubStr);
				// Both the dimnum and dimname columns receive the dimension id.
				vs.addRow(new Object[]{dimId,dimId,dimType,includeSub});
			}
			((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("dim_entry", vs);
			dataModel.endInit();
			getPageCache().put("dimInfoMap",SerializationUtils.toJsonString(dimInfoMap));

			this.getView().updateView("dim_entry");

			// Node buttons stay disabled until a permission tab enables them for the selected row.
			this.getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode", "btn_delnode"});
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Save checks the user's enabled state only when a user with a non-zero id is set,
		// refreshes the data-permission cache, and then saves.
		if("baritem_save".equals(itemKey)){
			// 判断用户状态
			DynamicObject user = (DynamicObject) getModel().getValue("user");
			if (null == user || Objects.equals(Long.valueOf(0), Long.valueOf(user.getLong("id")))) {
			} else {
				String msg = ResManager.loadKDString("该用户使用状态已被禁用，保存失败。", "UserGroupTreeListPlugin_47",
						"bos-permission-formplugin");
				PermCommonUtil.checkUserEnable(user.getLong("id"), msg);
			}
			// 保存前更新数据权限页面缓存
			needUpdateDataPermPageCache(null,null);

			this.save();
		}else if("baritem_dim_add".equals(itemKey)){//添加维度
			this.showDimF7();
		}

	}

}
