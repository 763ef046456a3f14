/*
 * Handles direct permission assignment for one or many dimension rows, each keyed as "dimension
 * type|dimension ID", on a user assignment form. entryRowClick writes the selected keys to the
 * page cache under lastEntryRowClick, comma-joined when several rows are picked (batch mode), and
 * rebuilds the tree for the last permission tab that was clicked. addNodeData reads that key,
 * merges the checked function-permission nodes into each dimension's JSON list in the
 * "tree_funcperm" maps, and checks the total size after each step with addTooMuch. It writes the
 * cache back only when every check passes. delDimTab drops a dimension tab and its cached data,
 * and initDataRuleTree rebuilds the data rule tree for one dimension.
 */
package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin driven by the page cache and the assignment cache helper, so methods here depend on
 * keys written by earlier events rather than on fields, apart from the function permission tree
 * helper.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
	implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
		BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

	/** 日志 */
	private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

	/** 功能权限树工具 */
	private FuncPermTreeUtil funcPermTreeUtil;

	/**
	 * 将选中的权限项加入到树中
	 */
	@SuppressWarnings("unchecked")
	private void addNodeData(TreeView tv, List<String> checkedNodeIds){
		// 如果当前选中的维度权限未加载，加载后显示到右侧，批量赋权默认显示空的
		Set<String> sourceKeySet = null;
		// Keys of dimensions whose assignments changed. The keys touched in this call are added at
		// the end and the set is written back under "dimDataChangeSet".
		Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
		// Dimensions recorded as empty. Any dimension that gets permissions here is removed from
		// it at the end.
		Map<String, String> emptyDimMap = getAssignPermCacheUtil().getEmptyDimMap();
		// 当前选中的维度权限项
		String sourceKey = getPageCache().get("lastEntryRowClick");
		// Requires entryRowClick to have stored lastEntryRowClick first. More than one
		// comma-separated key means batch assignment.
		String[] clickRows = sourceKey.split(",");
		List<String> sourceKeyList = Arrays.stream(clickRows).collect(Collectors.toList());
		// 维度权限项已赋权信息，从数据库查询的原始值
		Map<String, Map<String, String>> assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
		// 维度权限项已赋权信息，当前已赋权的值，包含新增未保存的值
		Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
		// 功能权限：key为 维度类型|维度ID，value为已赋权的权限点（json）
		Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
		// Inner maps: key "type|id", value a JSON array of permission node strings. The original
		// map holds database values and the current map also holds unsaved additions.
		Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

		// 做一个中间状态
		Map<String, Map<String, String>> assignPermOriInfoMapReplace = new HashMap<>(8);
		// Works on copies, so a return from addTooMuch happens before anything is put back into
		// the cache and leaves the cached maps as they were.
		assignPermOriInfoMapReplace.putAll(assignPermOriInfoMap);
		Map<String, String> oriPermMapReplace = new HashMap<>(8);
		oriPermMapReplace.putAll(oriPermMap);
		Map<String, String> curPermMapReplace = new HashMap<>(8);
		curPermMapReplace.putAll(curPermMap);

		// Refuses to add anything when the existing assignments are already over the limit.
		if (addTooMuch(curPermMapReplace)) {
			return;
		}

		// 维度类型，人员，用户角色
		String dimType = (String)getModel().getValue("dimtype");
		// 批量赋权
		if(clickRows.length > 1){
			// 实体页面维度实体ID集合
			List<Long> dimIds = new ArrayList<>(clickRows.length);
			sourceKeySet = new HashSet<>(sourceKeyList);
			// 已经加载过权限的维度，不需要从数据库中再次加载
			Set<String> hasLoadedPermDims = oriPermMapReplace.keySet();
			// Only dimensions without an entry in the original map still need a database query.
			// Those already loaded are reused from the cache.
			sourceKeySet.removeAll(hasLoadedPermDims);

			// 除去已经加载过权限的维度
			if(!sourceKeySet.isEmpty()){
				// 选中维度中未加载过权限的维度
				for (String key : sourceKeySet) {
					// 实体页面维度实体ID集合，去掉维度类型，仅包含维度ID
					dimIds.add(Long.valueOf(key.split("\\|")[1]));
				}
			}

			// 该批量赋权的维度均已加载了权限，无需再从数据查询，直接拷贝即可
			if(!dimIds.isEmpty()){
				// 该批量赋权的维度中，有未加载的维度权限，从数据库查询
				Map<String, List<String>> queryData = queryUserAssignDimPerm(dimType,dimIds);
				// 该批量赋权的维度中，有未加载的维度权限，每个维度权限项加入原始数据和当前数据
				for (String key : sourceKeySet) {
					// 维度中已经赋的权限
					List<String> userPermDetailInfos = queryData.get(key);
					// A dimension with no stored permissions still gets "[]" in both maps, so
					// later lookups of its key never return null.
					if(userPermDetailInfos == null){
						userPermDetailInfos = new ArrayList<>(10);
					}
					// 放入原始数据和当前数据
					oriPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
					curPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));

					if (addTooMuch(curPermMapReplace)) {
						return;
					}
				}
				// The outer original-map copy gets the new inner map only when some dimension was
				// actually queried.
				assignPermOriInfoMapReplace.put("tree_funcperm", oriPermMapReplace);
			}

			// 批量赋权，无原始值，当前值，批量赋权默认显示为空，加载权限树中只保存chekced的由此处追加加入
			sourceKey = "batchAssign";
			sourceKeyList.add(sourceKey);
			// The batch list collects the union shown on the right tree. putIfAbsent keeps earlier
			// additions from the same multi-row selection, and entryRowClick removes the list when
			// a new multi-row selection is made.
			curPermMapReplace.putIfAbsent(sourceKey, SerializationUtils.toJsonString(new ArrayList<>(10)));

			if (addTooMuch(curPermMapReplace)) {
				return;
			}
		}

		// 当前维度项已赋权的当前值
		List<String> assignPermNodeList = new ArrayList<>(10);
		// 所有的权限点
		Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
		Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();

		// 快速查询，查询出的结果树
		String searchMode = (String)getPageCache().getBigObject("allFuncPermTreeSearchMode");
		Set<String> checkedNodeIdSet =  new HashSet<>(checkedNodeIds);

		// The root node is checked, so the whole tree is assigned. That is either the current
		// search result or every assignable permission item.
		if(checkedNodeIdSet.contains("-1")){
			// 选择整个树
			// 功能权限树根据关键字查询出的树非空，从缓存中取出查询出的权限点
			if(StringUtils.isNotEmpty(searchMode)){
				// 查询出的树的权限点集合
				List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);

				// 循环维度或维度项，逐个加入权限点，如果以前已经赋过，重复选择，取并集
				for (String dimTypeDimId : sourceKeyList) {
					List<String> curDimPermList = SerializationUtils.fromJsonStringToList(curPermMapReplace.get(dimTypeDimId), String.class);
					Set<String> curDimPermSet = new HashSet<>(curDimPermList);
					curDimPermSet.addAll(searChPermDetail);

					// Union with duplicates removed and sorted, e.g. existing ["b"] plus search
					// ["a","b"] gives ["a","b"].
					assignPermNodeList = curDimPermSet.stream().sorted().collect(Collectors.toList());
					// 每个维度下，对应的值的处理
					curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));

					if (addTooMuch(curPermMapReplace)) {
						return;
					}
				}
			} else{
				// key：实体编号    value：可赋权功能权限项ID，逗号分隔
				Map<String, String> entityAssignablePermItemMap = funcPermTreeUtil.getEntityAssignablePermItemMap();
				Map<String, String> permItemIdNumberMap = funcPermTreeUtil.getPermItemIdNumberMap();

				Collection<String> values = allPermNodeInfoMap.values();
				assignPermNodeList = new ArrayList<>(values.size() * 10);
				// 每个权限点
				for (String value : values) {
					// Each permission node string has fields separated by four spaces, and field 6
					// is the entity number, so at least seven fields are required.
					String[] arr = value.split("    ");
					// 实体编号
					String entityNum = arr[6];
					// 可赋权功能权限
					String permItemStr = entityAssignablePermItemMap.get(entityNum);
					if(StringUtils.isNotEmpty(permItemStr)){
						String[] permItemIdArr = permItemStr.split(",");
						// 循环每个可赋权功能权限
						for (String permItemId : permItemIdArr) {
							// Skips empty items, such as those produced by doubled commas in the
							// ID list.
							if(StringUtils.isEmpty(permItemId)){
								continue;
							}
							String permItemNum = permItemIdNumberMap.get(permItemId);
							// 加入到列表：权限点后追加权限项编号和权限项ID
							assignPermNodeList.add(String.join("    ", value, permItemNum, permItemId));
						}
					}
				}

				// 循环维度或维度项，逐个加入权限点，如果以前已经赋过，重复选择，取并集
				for (String dimTypeDimId : sourceKeyList) {
					String serialStr = curPermMapReplace.get(dimTypeDimId);
					if(StringUtils.isNotEmpty(serialStr)){
						// 拿到所有值并且拿到更新前的数据
						Set<String> curPermSet = new HashSet<>(SerializationUtils.fromJsonStringToList(serialStr, String.class));
						curPermSet.addAll(assignPermNodeList);
						// 重新得到一个全量的数据
						assignPermNodeList = curPermSet.stream().sorted().collect(Collectors.toList());
					} else{
						// With no earlier assignment the collected list is only sorted.
						assignPermNodeList = assignPermNodeList.stream().sorted().collect(Collectors.toList());
					}
					// 每个维度下，对应的值的处理
					curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));

					if (addTooMuch(curPermMapReplace)) {
						return;
					}
				}
			}

		} else{
			// 所有的树
			Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);

			// 功能权限树根据关键字查询出的树非空，从缓存中取出查询出的权限点
			if(StringUtils.isNotEmpty(searchMode)){
				// 查询出的树的权限点集合
				List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
				// 根据查询出的树，查询所有选择的树节点，包含父+子
				funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
			} else{
				// 无快速查询结果
				// 所有选择的树节点已经在选择树节点时加入缓存dataResource，获取cache
				dataResource = SerializationUtils.fromJsonString(getPageCache().getBigObject(dimType), Map.class);
			}

			// 获取选中功能权限树选中的权限点ID
			Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(true, dataResource, checkedNodeIds, allEntityInfoMap);
			// 循环维度或维度项，逐个加入权限点，如果以前已经赋过，重复选择，取并集
			for (String dimTypeDimId : sourceKeyList) {
				String data = curPermMapReplace.get(dimTypeDimId);
				Set<String> dataSourceBeans;
				if(StringUtils.isEmpty(data)){
					dataSourceBeans=new HashSet<>(16);
				}else{
					// 拿到所有值并且拿到更新前的数据
					List<String> dataSource = SerializationUtils.fromJsonStringToList(data, String.class);
					dataSourceBeans = new HashSet<>(dataSource);
				}
				// Union of previous and newly selected nodes for this dimension.
				dataSourceBeans.addAll(selectedPermNode);

				assignPermNodeList = dataSourceBeans.stream().sorted().collect(Collectors.toList());
				// 每个维度下，对应的值的处理
				curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));

				if (addTooMuch(curPermMapReplace)) {
					return;
				}
			}
		}

		// 放入缓存
		getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMapReplace);

		// 重建已经加载权限的维度集合，并置入缓存
		sourceKeyList.removeIf(x->x.equals("batchAssign"));
		dimDataChangeSet.addAll(sourceKeyList);
		getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

		// 重建当前维度已赋权的权限集合，并置入缓存，在功能权限树上显示
		assignPermCurInfoMap.put("tree_funcperm", curPermMapReplace);
		getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);

		// 移出emptyDimMap中被操作过的维度
		sourceKeyList.forEach(emptyDimMap::remove);
		getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));

		// 在右侧功能权限树上显示当前权限点
		buildFuncPermRightTree(sourceKey, assignPermNodeList);

		// 添加权限点后，重置右侧搜索控件
		Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
		userFuncPermSearch.setSearchKey("");
		// 清空模糊搜索的数据
		getPageCache().removeBigObject("userFuncPermTreeSearchMode");
		// 点击功能权限树右侧添加按钮后，清空checked
		tv.uncheckNodes(checkedNodeIds);

		// 标记数据已变更
		this.getModel().setValue("datachangeflag", true);

		// 针对选中的多个维度、维度类型，需要重新加载字段权限页面
		if(!CollectionUtils.isEmpty(sourceKeyList)){
			Set<String> clearHasLoadFieldPermTreeFlagKeySet = new HashSet<>(sourceKeyList.size());
			// 先把字段权限标签页页面缓存中加载过字段权限的标记去除
			for (String sourceK : sourceKeyList) {
				// 维度类型|维度ID
				String[] sourceKeyInfo = sourceK.split("\\|");
				String dimTypeStr = sourceKeyInfo[0];
				String dimIdStr = sourceKeyInfo[1];

				// For example, the key "type|42" becomes "hasLoadFieldPermTree_type_42".
				String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree_"+dimTypeStr+"_"+dimIdStr;
				clearHasLoadFieldPermTreeFlagKeySet.add(hasLoadFieldPermTreeFlagKey);
			}
			// Removing these flags makes the field permission tab reload for every affected
			// dimension.
			getPageCache().batchRemove(new ArrayList<>(clearHasLoadFieldPermTreeFlagKeySet));
		}
	}

	/**
	 * Sums the lengths of all dimension JSON lists and skips empty values. It shows a tip and
	 * returns true only when the sum exceeds 400000. For example, three dimensions with 150000
	 * nodes each (450000) are refused, while exactly 400000 passes. Every call parses every list
	 * again.
	 */
	private boolean addTooMuch(Map<String, String> dimTypeDimIdAssignPermNodeStrMap) {
		int count = 0;
		for (Map.Entry<String, String> dimTypeDimIdAssignPermNodeStr : dimTypeDimIdAssignPermNodeStrMap.entrySet()) {
			String nowAssignPermNode = dimTypeDimIdAssignPermNodeStr.getValue();
			if (StringUtils.isEmpty(nowAssignPermNode)) {
				continue;
			}
			List<String> nowAssignPermNodeList = SerializationUtils.fromJsonString(nowAssignPermNode, List.class);
			if (null != nowAssignPermNodeList && !nowAssignPermNodeList.isEmpty()) {
				count += nowAssignPermNodeList.size();
			}
		}

		if (400000 < count) {
			getView().showTipNotification(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
					"UserDirectAssignPermMultiPlugin_2", "bos-permission-formplugin"));
			return true;
		}
		return false;
	}

	/**
	 * 删除维度页签处理后续方法
	 */
	@SuppressWarnings("unchecked")
	private void delDimTab(Tab tab, String delTabKey){
		// The first segment of the tab key before "|" is the dimension type whose entry is removed
		// from the assignment-dimension cache.
		String[] tabKeyInfoArr = delTabKey.split("\\|");

		Map<String, String> updateCacheMap = new HashMap<>(16);

		// 删除提示确认之后，重新整理内部数据
		String dimType = tabKeyInfoArr[0];

		// 删除页签，删除维度
		Map<String, Map<String,String>> userDirectAssignDim = SerializationUtils.fromJsonString((String)getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
		// 收集维度实体分录中的维度ID
		EntryGrid eg = getControl("dim_entry");
		// Collects the IDs of every row currently in the dimension entry, so their cached
		// permissions can be cleared.
		DynamicObject[] col = eg.getEntryData().getDataEntitys();
		List<String> delDims = new ArrayList<>(col.length);
		for (DynamicObject o : col) {
			long dimId = o.getLong("dimnum_id");
			delDims.add(String.valueOf(dimId));
		}
		// 清除缓存
		this.clearCacheAfterDelDim(delDims);

		// 要删除的类型，存在才删
		userDirectAssignDim.remove(dimType);
		// The two cache updates are gathered in one map and written with a single put.
		updateCacheMap.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));

		// 删除页签
		String pageCache_tabKeys = getPageCache().get("pgcache_dimtabkeys");
		List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);

		// Removes the first tab key equal to the deleted one. Tab order is kept for choosing the
		// next tab.
		tabKeyList.remove(delTabKey);
		updateCacheMap.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));

		getPageCache().put(updateCacheMap);
		// The last clicked tab no longer exists, so its cache key is dropped.
		getPageCache().remove("lastClickDimTab");

		// 删除此页签
		tab.deleteControls(new String[]{delTabKey});

		// 还有页签时切换到第一个页签；没有页签时清空维度实体分录和维度类型
		if(!tabKeyList.isEmpty()){
			// Both selects and activates the first remaining tab so that the tab's own events run
			// for it.
			String firstTabKey = tabKeyList.get(0);

			tab.selectTab(firstTabKey);
			tab.activeTab(firstTabKey);
		} else{
			// With no tabs left there is no dimension type, so the entry and the type field are
			// cleared.
			getModel().deleteEntryData("dim_entry");
			getModel().setValue("dimtype", null);
		}
	}

	/**
	 * Reacts to row clicks on three grids: the dimension entry (single, multi or no selection) and
	 * the two field-permission entries that set or clear the view-detail parameters.
	 */
	@Override
	public void entryRowClick(RowClickEvent e) {
		Object source = e.getSource();
		if (!(source instanceof EntryGrid)) {
			return;
		}
		EntryGrid eg = (EntryGrid) source;
		String key = eg.getKey();

		if ("dim_entry".equals(key)) {
			// 	当前维度页签
			String dimType = (String)this.getModel().getValue("dimtype");
			// 维度权限项已赋权信息，当前已赋权的值，包含新增未保存的值
			Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
			// 更新数据权限相关的缓存
			needUpdateDataPermPageCache(null, assignPermCurInfoMap);

			// 选中行变化，其他选择行的缓存处理
			this.resetEntryInfo();

			this.clearAllSearchMode();

			// 当前功能权限标签页
			String lastPermTabKey = getPageCache().get("lastClickPermTab");
			// Defaults to the function permission tab when no tab has been clicked yet.
			if(lastPermTabKey == null){
				lastPermTabKey = "tab_perm_funcperm";
			}

			// 选中的行号，可能是多行，可能是单行
			int[] rows = eg.getSelectRows();

			// 选中的行为空
			if(rows == null){
				return;
			}

			if (rows.length == 0) {
				// 未选中行
				getPageCache().remove("lastEntryRowClick");
				getPageCache().remove("batchAssignFlag");

				// 清空节点和右侧树
				this.clearTreeViewAndEntry();
				// 未选中行时，禁用添加和删除按钮
				getView().setEnable(Boolean.FALSE, new String[] {"btn_addnode", "btn_delnode"});
				// 未选中行时，可以点权限页签
				getView().setEnable(Boolean.TRUE, new String[] {"tab_perm_fieldperm", "tab_perm_dataperm", "tab_perm_datarule"});
			} else if (rows.length == 1) {
				// 单选行加载权限页面，批量多选不加载
				getPageCache().remove("batchAssignFlag");

				// Uses the event's row rather than the selection array to read the dimension ID.
				int curRowIndex = e.getRow();
				// 主要用于右侧树展示
				Long dimId = (Long)getModel().getValue("dimnum_id", curRowIndex);
				// Single key "type|id", e.g. "type|42", read later by addNodeData and the tree
				// builders.
				getPageCache().put("lastEntryRowClick", dimType + "|" + dimId);

				switch (lastPermTabKey) {
					case "tab_perm_funcperm":
						TreeView tv = this.getControl("tree_allfunctionperm");
						boolean showNum = (boolean)getModel().getValue("shownum");
						// 初始化左侧功能权限树
						funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);

						// 加权限树右侧平铺显示
						this.initFuncPermRightTree(null,null,dimType, dimId);
						// 有单维度的权限信息需要加载时，操作可以执行
						getView().setEnable(Boolean.TRUE, new String[] {"btn_addnode", "btn_delnode"});
						break;
					case "tab_perm_fieldperm":
						boolean setup = (boolean)getModel().getValue("fieldpermsetup");
						// 已设置标记时仅重置标记
						if(setup){
							getModel().setValue("fieldpermsetup", false);
						} else{
							initFieldPermTree(dimType, dimId);
						}
						break;
					case "tab_perm_dataperm":
						boolean setup1 = (boolean)getModel().getValue("datapermsetup");
						// 已设置标记时仅重置标记
						if(setup1){
							getModel().setValue("datapermsetup", false);
						} else{
							initDataPermTree(dimType, dimId);
						}
						break;
					case "tab_perm_datarule":
						boolean setup2 = (boolean)getModel().getValue("datarulesetup");
						// 已设置标记时仅重置标记
						if(setup2){
							getModel().setValue("datarulesetup", false);
						} else{
							this.initDataRuleTree(dimType, dimId);
						}
						break;
					default:
						break;
				}
			} else if (rows.length > 1) {
				// 多行赋权
				getPageCache().put("batchAssignFlag", "true");
				// 清除上次批量赋权的数据
				getPageCache().removeBigObject("batchAssign");
				// Drops the previous batch list so a new multi-row selection starts with an empty
				// right tree.
				assignPermCurInfoMap.get("tree_funcperm").remove("batchAssign");
				getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
				// 清空节点和右侧树
				this.clearTreeViewAndEntry();

				StringBuilder sourceKey = new StringBuilder();
				for (int row : rows) {
					Long dimId = (Long)getModel().getValue("dimnum_id", row);
					sourceKey.append(dimType).append("|").append(dimId).append(",");
				}
				// Removes the trailing comma, e.g. IDs 1 and 2 give "type|1,type|2".
				sourceKey.deleteCharAt(sourceKey.length() - 1);
				getPageCache().put("lastEntryRowClick", sourceKey.toString());

				switch (lastPermTabKey) {
					case "tab_perm_funcperm":
						TreeView tv = this.getControl("tree_allfunctionperm");
						boolean showNum = (boolean)getModel().getValue("shownum");
						// 初始化左侧功能权限树
						funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);

						// 右侧功能权限树重新加载并展现
						this.buildFuncPermRightTree("batchAssign", null);
						// In batch mode only adding is allowed. The right tree starts empty, so
						// there is nothing to delete.
						getView().setEnable(Boolean.TRUE, new String[] {"btn_addnode"});
						getView().setEnable(Boolean.FALSE, new String[] {"btn_delnode"});
						break;
					// Field, data permission and data rule tabs load nothing for a multi-row
					// selection.
					case "tab_perm_fieldperm":
						break;
					case "tab_perm_dataperm":
						break;
					case "tab_perm_datarule":
						break;
					default:
						break;
				}
			}
		} else if(Objects.equals("entryentity_fps_sensitive", key)){
			String nodeId = (String) getPageCache().get("lastClickFieldPermNode");
			if(StringUtils.isEmpty(nodeId)){
				return;
			}

			// 否则不是模型，退出
			String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
			// Continues only when the node ID resolves to exactly two parts, the app ID and the
			// entity number.
			if(null==nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)){
				return;
			}

			String appId = nodeInfoArr[0];
			String entityNum = nodeInfoArr[1];

			// These values become the custom parameters used when the detail view is opened.
			getPageCache().put("formShowCustomParam_entityNumviewdetail", entityNum);
			getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
		} else if(Objects.equals("entryentity_fps", key)){
			// 点击上层分录，清空详情
			getPageCache().put("formShowCustomParam_entityNumviewdetail", "");
			getPageCache().put("formShowCustomParam_appIdviewdetail", "");
		}
	}

	/**
	 * 初始化数据规则树
	 */
	private void initDataRuleTree(String dimType, Long dimId){
		// Same "type|id" key format used by the assignment maps.
		String sourceKey = dimType + "|" + dimId;
		boolean showNum = (boolean)getModel().getValue("shownum");

		// 功能权限全量树，暂存在前端页面缓存，为空时先初始化
		String dataSource = getPageCache().getBigObject(dimType);
		// The full function-permission tree for this dimension type is cached only after the left
		// tree has been built once, so it is built first when missing.
		if(dataSource == null){
			TreeView tv = this.getControl("tree_allfunctionperm");
			// 初始化左侧功能权限树
			funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
		}

		// 功能权限全量树数据
		Map<String, Map<String, List<String>>> dataResource = SerializationUtils.fromJsonString(getPageCache().getBigObject(dimType), Map.class);
		TreeView tv = this.getControl("tree_datarule");
		// 清空数据规则树
		tv.deleteAllNodes();
		// The data rule tree is rebuilt from the cached full tree under a fresh, expanded root
		// node.
		TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
		rootNode.setIsOpened(true);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			logger.warn("UserDirectAssignPermMultiPlugin.initDataRuleTree sleep err.",e);
		}
		tv.addNode(rootNode);
		funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

		// 分录清空
		this.getModel().deleteEntryData("datarule_entry");
		this.getModel().deleteEntryData("bddatarule_entry");
		this.getView().setVisible(false, "tab_datarule");

		// 维度权限项已赋权信息，从数据库查询的原始值
		Map<String, Map<String, String>> assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
		// 数据规则，原始值，从数据库中查询
		Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");
		Set<String> hasLoadedDataRuleDim = oriDataRuleMap.keySet();
		// 未加载过该维度的数据规则时加载
		if(!hasLoadedDataRuleDim.contains(sourceKey)){
			List<Long> dimIds = new ArrayList<>(10);
			dimIds.add(dimId);

			loadDataRule(assignPermOriInfoMap, null, dimType, dimIds);
		}
	}
}
