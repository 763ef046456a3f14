/*
 * Drives the general-role edit form: it builds tree helpers for function permissions and data
 * rules, checks page-cached feature switches against their current values, and fills the
 * field-permission grids for whichever entity has focus. initialVariable must run first, since it
 * creates allFuncPermTreeUtil, dataRuleTreeUtil and, except on release or close requests,
 * userFuncPermTreeUtil, which later handlers such as queryTreeNodeChildren and
 * refreshFieldPermList rely on. State shared across requests lives in the page cache under string
 * keys, including the data-rule map, the new-model switch flag and field-permission id lists keyed
 * as "entityNumber@appId". Field permissions are queried from the database only for entity keys
 * the cache lacks, and the grids are then rendered from the cache.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基础权限框架前端插件 - 通用角色设置表单插件
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	/**
	 * Read from PermCommonUtil in initialVariable and compared with the value cached when the page
	 * first opened.
	 */
	protected boolean hasEnableRoleDataRuleNewModel = false;

	private static final Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

	/**
	 * Loads an existing perm_role by the model's primary key, or creates one when the key is
	 * empty, copies the form's header fields into it and runs the "save" operation. New roles get
	 * status "C", enable "1", creator and creation time, while existing roles get modifier and
	 * modify time. It returns the saved primary key, or throws KDException carrying the first
	 * validation message.
	 */
	@Deprecated
	protected String saveRoleBaseInfo() throws KDException {
		String pkRole = (String) this.getModel().getDataEntity().getPkValue();
		DynamicObject dbRole = null;
		if (StringUtils.isEmpty(pkRole)) {
			dbRole = BusinessDataServiceHelper.newDynamicObject("perm_role");
			dbRole.set("status", "C");
			dbRole.set("enable", "1");
			dbRole.set("creator", RequestContext.get().getUserId());
			dbRole.set("createtime", TimeServiceHelper.now());
		} else {
			// Only these fields are loaded, and every property written below is among them.
			StringBuilder sbSelField = new StringBuilder("id").append(',')
					.append("number").append(',')
					.append("name").append(',')
					.append("bizdomain").append(',')
					.append("roletype").append(',')
					.append("group").append(',')
					.append("remark").append(',')
					.append("modifier").append(',')
					.append("modifytime").append(',')
					.append("status").append(',')
					.append("dimtypeid");
			dbRole = BusinessDataServiceHelper.loadSingle(pkRole, "perm_role", sbSelField.toString());
			dbRole.set("modifier", RequestContext.get().getUserId());
			dbRole.set("modifytime", TimeServiceHelper.now());
		}
		// 页面应用标识，不能使用原始应用编码
		String bizAppId = null;
		// When bizdomain is empty or not a DynamicObject, bizAppId stays null and the role is
		// saved with no bizdomain.
		final Object bizdomainObj = this.getModel().getValue("bizdomain");
		DynamicObject dobjApp = bizdomainObj instanceof DynamicObject ? (DynamicObject) bizdomainObj : null;
		if (dobjApp != null) {
			bizAppId = dobjApp.getString("id");
			// 转换为原始应用标识
			bizAppId = this.getOriginalAppId(bizAppId);
		}
		dbRole.set("number", this.getModel().getValue("number"));
		dbRole.set("name", this.getModel().getValue("name"));
		dbRole.set("bizdomain", bizAppId);
		dbRole.set("roletype", this.getModel().getValue("roletype"));
		dbRole.set("group", this.getModel().getValue("group"));
		dbRole.set("remark", this.getModel().getValue("remark"));
		dbRole.set("dimtypeid", this.getModel().getValue("dimtypeid"));

		final OperationResult result = OperationServiceHelper.executeOperate(
				"save",
				"perm_role",
				new DynamicObject[]{dbRole},
				null
		);
		// On success the first saved key is written back to the model and to the custom parameter
		// current_role_id, and the number is reloaded so the form shows the value as stored after
		// save.
		List<Object> successPkIds = result.getSuccessPkIds();
		if (successPkIds != null && !successPkIds.isEmpty()) {
			pkRole = (String) successPkIds.get(0);
			this.getModel().setValue("id", pkRole);
			// 加载保存后的编码
			DynamicObject dbRoleAfterSave = BusinessDataServiceHelper.loadSingle(
					"perm_role",
					"id, number",
					new QFilter[]{new QFilter("id", "=", pkRole)}
			);
			this.getModel().setValue("number", dbRoleAfterSave.getString("number"));
			this.getView().getFormShowParameter().setCustomParam("current_role_id", pkRole);
			return pkRole;
		}
		// Only the first error info of the first validation result is logged and placed in the
		// thrown exception.
		List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
		ValidateResult res = validateErrors.get(0);
		OperateErrorInfo errorInfo = res.getAllErrorInfo().get(0);
		logger.warn("通用角色基本信息保存失败：" + errorInfo.getMessage());

		throw new KDException(new ErrorCode("role_save_error",
				errorInfo.getMessage()));
	}

	/**
	 * Loads every perm_roleperm row whose roleid matches, reading only id, roleid, entity and
	 * permitem.
	 */
	@Override
	protected DynamicObject[] loadFuncPermInfo(String roleId) {
		StringBuilder sbSeletedField = new StringBuilder()
				.append("id").append(", ")
				.append("roleid").append(", ")
				.append("entity").append(", ")
				.append("permitem");

		return BusinessDataServiceHelper.load(
				"perm_roleperm",
				sbSeletedField.toString(),
				new QFilter[]{new QFilter("roleid", "=", roleId)});
	}

	/**
	 * Guarantees the page cache holds a JSON map under "dataPermCache": when the entry is absent,
	 * or parses to null, an empty map is serialized and stored in its place.
	 */
	@Override
	protected void initializeDataPermCache() {
		//数据范围 - 当前实体下当前所有数据权限操作下的规则
		String jsonRuleMap = getPermPageCacheUtil().get("dataPermCache");
		Map<String, String[]> ruleMap;
		if (StringUtils.isEmpty(jsonRuleMap)) {
			ruleMap = new HashMap<>();
			getPermPageCacheUtil().put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
		} else {
			ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
			if (ruleMap == null) {
				ruleMap = new HashMap<>();
				getPermPageCacheUtil().put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			}
		}
	}

	/**
	 * Only the data-rule tree is served here; before children are loaded lazily, the filters are
	 * rebuilt from the current search text so expanded nodes respect both the search and the
	 * show-only-configured switch.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		TreeView tv = (TreeView) e.getSource();
		String tvKey = tv.getKey();
		if ("tree_datarule".equals(tvKey)) { //数据规则
			// 搜索控制key - 数据规则
			final Search dataRuleSearch = (Search) this.getControl("datarulesearchap");

			//设置树节点
			this.setDataRuleTreeUtilFilterInfo(dataRuleSearch.getSearchKey());
			dataRuleTreeUtil.queryTreeNodeChildren(e);
		}
	}

	/**
	 * 搜索时设置数据规则TreeUtil的过滤条件
	 * <br> 说明：(1) 包含已设置数据规则的实体；(2) 包含展开和收起树形时的展示
	 *
	 * @param searchText
	 */
	private void setDataRuleTreeUtilFilterInfo(String searchText) {
		// With show_datarulesetup off, all three filter sets stay empty and are still passed to
		// dataRuleTreeUtil below.
		boolean ifShowHasSetDataRule = (boolean) this.getModel().getValue("show_datarulesetup");// 仅显示已设数据规则的实体
		Set<String> filterAppIds = new HashSet<>();// 应用集合
		Set<String> filterEntityNums = new HashSet<>();// 实体编码集合
		Set<String> filterEntityKeys = new HashSet<>(16);// 实体区分key（实体编码@应用标识集合）
		if (ifShowHasSetDataRule) {
			Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
			for (String entKey : hasSetDataRuleEntKeys) {
				if (StringUtils.isEmpty(entKey))
					continue;

				// A key such as "bd_material@app1" splits into entity number "bd_material" and app
				// id "app1"; the full key is kept as well.
				String[] entKeyArr = entKey.split("@");
				if (ArrayUtils.isEmpty(entKeyArr))
					continue;

				filterEntityNums.add(entKeyArr[0]);// 实体编码
				filterAppIds.add(entKeyArr[1]);// 应用标识
				filterEntityKeys.add(entKey);// 实体区分key（实体编码@应用标识）
			}
		}
		// 过滤已设数据规则的参与树展示的应用id
		// <br>应用集合中增加扩展应用
		Set<String> allFilterAppIds = new HashSet<>();
		allFilterAppIds.addAll(filterAppIds);// 集合放入
		// Extension apps of each filtered app are added, so entities under those extensions can
		// also appear in the tree.
		Map<String, List<String>> allExtAppIds = PermFormCommonUtil.getAllExtAppIds(
				filterAppIds.stream().collect(Collectors.toList()));
		for (List<String> extAppIds : allExtAppIds.values()) {
			allFilterAppIds.addAll(extAppIds);
		}
		// 搜索
		if (StringUtils.isNotEmpty(searchText)) {
			String localeId = RequestContext.get().getLang().toString();
			if (!filterEntityNums.isEmpty()) {
				Map<String, String> entityNameMap = FormHelper.getEntityNameMap(new ArrayList<>(filterEntityNums), localeId);
				if (entityNameMap != null && !entityNameMap.isEmpty()) {
					Set<String> excludeEntNums = new HashSet<>(8);
					// Entries whose name lacks the search text are removed from the map and
					// recorded for exclusion.
					Iterator<Map.Entry<String, String>> iterator = entityNameMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, String> entry = iterator.next();
						String entityNum = entry.getKey();
						String entityName = entry.getValue();
						if (!entityName.contains(searchText)) {
							excludeEntNums.add(entityNum);
							iterator.remove();
						}
					}
					// After the removals the map holds only matching entities, so retainAll also
					// drops any number for which no name was returned.
					filterEntityNums.retainAll(entityNameMap.keySet());// 过滤节点

					// 删除filterEntityKeys中包含的需要被排除的实体编码
					for (String excludeEntNum : excludeEntNums) {
						Iterator<String> iterator1 = filterEntityKeys.iterator();
						while (iterator1.hasNext()) {
							String filterEntKey = iterator1.next();
							if (StringUtils.isEmpty(filterEntKey))
								continue;

							// Keys are excluded by prefix match on the entity number.
							if (filterEntKey.startsWith(excludeEntNum)) {
								iterator1.remove();
							}
						}
					}
				}
			}
		}
		// All three sets are handed over even when empty.
		dataRuleTreeUtil.setFilterAppIds(allFilterAppIds);// 应用集合
		dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
		dataRuleTreeUtil.setFilterEntKey(filterEntityKeys);
	}

	@Override
	protected void initialVariable() {
		// The parent setup runs before this class's fields are assigned.
		super.initialVariable();

		initUserTypeMulCombo();// 用户类型下拉框

		this.hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();// 控制开关，是否开启旧数据规则
		this.hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();// 控制开关，是否开启通用角色-数据范围使用数据规则新模型
		// The switch value seen at first open is cached; on later requests a differing current
		// value raises an error notification, but processing still continues.
		String hasEnableRoleDrNewMdlFlag = getPermPageCacheUtil().get("pageCacheKey_hasEnableRoleDataRuleNewModel");
		if (StringUtils.isEmpty(hasEnableRoleDrNewMdlFlag)) {
			getPermPageCacheUtil().put("pageCacheKey_hasEnableRoleDataRuleNewModel", String.valueOf(this.hasEnableRoleDataRuleNewModel));
		} else {
			if (!String.valueOf(this.hasEnableRoleDataRuleNewModel).equals(hasEnableRoleDrNewMdlFlag)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString(
								"当前界面打开时，通用角色新规则新模型开关状态和当前时刻的状态不一致，请重新打开表单，不要继续操作。",
								"RoleEditNewPlugin_35",
								"bos-permission-formplugin",
								new Object[0]
						)
				);
			}
		}
		String appNum = getPermPageCacheUtil().get("FormShowParam_appNum");
		// The tree control and the entity and permission-item property paths are assigned here for
		// use by inherited logic.
		this.dataRuleTreeView = (TreeView) this.getControl("tree_datarule");
		this.entityIdKey = "entity.id";
		this.permItemIdKey = "permitem.id";

		// 维度类型
		String permDimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
		// The dimension type is resolved in order: the edit parameter, then the show parameter,
		// then the parent view's show parameter, with "bos_org" as the default.
		if (StringUtils.isEmpty(permDimType)) {
			permDimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
			if (StringUtils.isEmpty(permDimType)) {
				final IFormView parentView = this.getParentView();
				if (parentView != null) {
					permDimType = (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
				}
			}
			if (StringUtils.isEmpty(permDimType))
				permDimType = "bos_org";
		}

		// Only the first comma-separated dimension is used; index 1 of getSuitableDimType's result
		// becomes the permission-control type.
		String[] dimTypes = permDimType.split(",");
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypes[0]);
		permDimType = suitableDimType[1]; // 根据旧的维度类型确定新的权控维度类型
		this.setPermCtrlType(permDimType);// 权控维度类型

		//当前维度为空时是否显示
		String curDimNullShow = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_curDimNullShow");
		// The same parameter map goes to both tree helpers, with dimDiffHide fixed at "0" and
		// curDimNullShow possibly null.
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("curDimNullShow", curDimNullShow);
		paraMap.put("dimDiffHide", "0");

		// 辅助类 - 功能权限树形控件
		this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(
				getAllFuncPermTreeView(),
				appNum,
				permDimType,
				paraMap
		);
		// 辅助类 - 数据规则树形控件
		this.dataRuleTreeUtil = new AllFuncPermTreeUtil(
				getDataRuleTreeView(),
				appNum,
				permDimType,
				false,
				paraMap
		);

		// 请求不是释放或关闭页面时才创建用户功能权限树辅助类
		if (!reqReturn()) {
			// Built only when reqReturn is false, so on release or close requests this field keeps
			// whatever value it already had.
			this.userFuncPermTreeUtil = new UserFuncPermTreeUtil(
					getAllFuncPermTreeView(),
					new TreeView[]{getFuncPermTreeView(), getFieldPermTreeView(), getDataPermTreeView()},
					new ArrayList<>(1),
					appNum,
					permDimType,
					-1L
			);
		}
	}

	/**
	 * Finds the parent form by parent page id in the current session, without its plugins; the
	 * result may be null, and callers check for that.
	 */
	private IFormView getParentView() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String parentPageId = formShowParameter.getParentPageId();
		IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
		return parentView;
	}

	/**
	 * Returns true only when a query-string part equals exactly "ac=release" or "ac=close";
	 * "ac=close&pageId=x" gives true, while "ac=closed" or an empty query string gives false.
	 */
	private boolean reqReturn() {
		String queryString = RequestContext.get().getQueryString();

		logger.debug("\n reqReturn, queryString:{}", queryString);
		if (StringUtils.isNotEmpty(queryString)) {
			final String[] split = queryString.split("&");
			logger.debug("\n reqReturn, queryString:{}, split:{}", queryString, JSON.toJSONString(split));
			final boolean present = Arrays.stream(split).filter(x -> "ac=release".equals(x) || "ac=close".equals(x)).findFirst().isPresent();
			logger.debug("\n reqReturn, queryString:{}, split:{}, present:{}", queryString, JSON.toJSONString(split), present);
			if (present) return true;
		}
		logger.debug("\n reqReturn, queryString:{}, after", queryString);
		return false;
	}


	/**
	 * 用户类型多选下拉框
	 */
	protected void initUserTypeMulCombo() {
		// 初次打开界面先加载好用户类型多选下拉框的数据
		String initUserTypeMulCombo = getPermPageCacheUtil().get("initUserTypeMulCombo");
		// The "done" marker makes the combo build run once per page rather than on every request.
		if (StringUtils.isEmpty(initUserTypeMulCombo)) {
			ComboEdit comboEdit = (ComboEdit) this.getControl("roletype");
			PermCommonUtil.buildUserTypeMulCombo(comboEdit);

			//标记完成，不用重复处理
			getPermPageCacheUtil().put("initUserTypeMulCombo", "done");
		}
	}

	/**
	 * Has an empty body, so calling it changes nothing.
	 */
	@Deprecated
	protected void saveFuncPerm(String roleId, StringBuilder msg) {
	}

	/**
	 * 刷新字段权限列表
	 *
	 * @param cacheKey - 主列表或分录中缓存的key
	 */
	protected void refreshFieldPermList(String cacheKey) {
		// Treated as a copy as soon as the iscopy parameter key exists, whatever its value; the
		// flag is passed to both cache fills below.
		boolean isCopyRole = false;
		FormShowParameter fsp = this.getView().getFormShowParameter();
		if (fsp.getCustomParams().containsKey("iscopy")) {
			isCopyRole = true;// 复制新建角色
		}

		// entityInfo holds the app id at index 0 and the entity number at index 1; with no focused
		// entity, all three grids are emptied and nothing is loaded.
		String[] entityInfo = getFocusEntityInfo(cacheKey);
		if (entityInfo == null || entityInfo.length == 0) {
			// 聚焦展开中没有选中实体，清空字段权限列表
			this.clearAllEntryRow("list_fieldperm");
			this.clearAllEntryRow("entryentity_fps");
			this.clearAllEntryRow("entryentity_fps_sensitive");
			return;
		}
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		// 规则 实体编码@应用标识
		String entityKey = entityNum + "@" + appId;
		//先清除所有
		this.clearAllEntryRow("list_fieldperm");
		// 聚焦展开中有选中实体，展示字段权限列表
		//1、字段权限信息 (从缓存或者DB获取)
		Map<String, List<Map<String, String>>> info = this.getFieldPermInfoFromCache();
		// The database is consulted when the cache is empty or lacks this entity's key; the
		// returned map is cached whole, so later focuses on the same entity read only the cache.
		if (info == null || info.size() == 0 || info.get(entityKey) == null) {//获取该实体key对应的数据,没有就从db里面拿数据
			info = this.getFieldPermInfoFromData(info, entityKey);
			//将此数据缓存
			this.setFieldPermInfoToCache(info);
		}
		//缓存的或查询的info就以此数据为准
		fillFieldPermListByInfo(entityKey, info);

		// Both grids are cleared before refilling so that rows from the previously focused entity
		// do not remain.
		this.clearAllEntryRow("entryentity_fps");// 字段显隐
		this.clearAllEntryRow("entryentity_fps_sensitive");// 字段敏感

		// 获得要查询的数据（从DB查询或者从缓存中取）
		this.bcFpsCacheMap(Sets.newHashSet(entityKey), "PGCACHE_FPS_SENSITIVE_STR", true, "fps_sensitive_change",
				"PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", isCopyRole);// 获得数据放入缓存（字段敏感）
		this.bcFpsCacheMap(Sets.newHashSet(entityKey), "PGCACHE_FPS_STR", false, "fps_change", "PGCACHE_MAYCHANGE_FPS_STR", isCopyRole);// 获得数据放入缓存（字段显隐）

		// 填充列表数据
		this.fillEntryEntityFps(entityKey, "PGCACHE_FPS_SENSITIVE_STR", "fps_sensitive", "entryentity_fps_sensitive");
		this.fillEntryEntityFps(entityKey, "PGCACHE_FPS_STR", "fps", "entryentity_fps");
	}

	/**
	 * 按缓存中实体的字段权限填充分录
	 *
	 * @param entityKey
	 * @param pgCacheKey
	 * @param entryProp
	 */
	private void fillEntryEntityFps(String entityKey, String pgCacheKey, String entryProp, String entryEntity) {
		// Reads the cached id list for entityKey under pgCacheKey and adds one row per id in
		// column entryProp, doing nothing when the key is empty or no ids are cached. Rows are
		// batch-created between beginInit and endInit, and updateView then sends the grid to the
		// client.
		if (StringUtils.isEmpty(entityKey)) {
			return;
		}
		final Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
		final List<String> fpsIdCache = fpsCacheMap.get(entityKey);
		if (null == fpsIdCache || fpsIdCache.isEmpty()) {
			return;
		}
		TableValueSetter vs = new TableValueSetter(new String[]{entryProp});
		getModel().beginInit();
		for (String fpsId : fpsIdCache) {
			vs.addRow(new Object[]{fpsId});
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(entryEntity, vs);
		getModel().endInit();

		this.getView().updateView(entryEntity);
	}

	/**
	 * 将缓存中还没有的实体的字段权限补充到缓存
	 *
	 * @param entAppIdParamSet
	 */
	private void bcFpsCacheMap(Set<String> entAppIdParamSet, String pgcache_fps_str, boolean sensitive, String changeFlagKey, String pgcache_maychange_fps_str, boolean isCopyRole) {
		// Loads field permissions for entity keys not yet in the page cache under pgcache_fps_str
		// and records which entities have permissions set.
		if (null == entAppIdParamSet || entAppIdParamSet.isEmpty()) {
			return;
		}
		final Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgcache_fps_str);
		final Set<String> fpsCachedEntAppIdSet = fpsCacheMap.keySet();
		// Only uncached keys are queried; requesting {a@1, b@2} with a@1 already cached leaves
		// [b@2].
		final List<String> needQueryDBEntAppIdSet = ListUtil.removeAll(new ArrayList<>(entAppIdParamSet), new ArrayList<>(fpsCachedEntAppIdSet));
		if (null == needQueryDBEntAppIdSet || needQueryDBEntAppIdSet.isEmpty()) {
			return;
		}
		//1、取出需要查询的数据
		final int size = needQueryDBEntAppIdSet.size();
		Set<String> appIdSet = new HashSet<>(size);
		Set<String> entNumSet = new HashSet<>(size);
		for (String needQueryDBEntAppId : needQueryDBEntAppIdSet) {
			// Keys that do not split into exactly two parts are skipped; entity numbers and app
			// ids are collected into separate sets.
			String[] arr = needQueryDBEntAppId.split("@");
			if (ArrayUtils.isEmpty(arr)
					|| !Objects.equals(2, arr.length)) continue;
			appIdSet.add(arr[1]);
			entNumSet.add(arr[0]);
		}
		if ((null == appIdSet || appIdSet.isEmpty())
				&& (null == entNumSet || entNumSet.isEmpty())) {
			return;
		}
		Set<String> hasSetEntityKeys = new HashSet<>(8);// 已设权限的实体key集合
		String roleId = (String) getModel().getDataEntity().getPkValue();
		// The inherited fill adds the queried results to fpsCacheMap and collects the entity keys
		// found with permissions into hasSetEntityKeys.
		fullBcFpsCacheMap(pgcache_fps_str, sensitive, fpsCacheMap, appIdSet, entNumSet, hasSetEntityKeys, roleId, changeFlagKey, pgcache_maychange_fps_str, isCopyRole);
		// 所有已设权限的实体key集合
		List<String> hasSetEntityKeyList = this.userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(null));
		hasSetEntityKeys.addAll(hasSetEntityKeyList);
		getPermPageCacheUtil().put(
				this.getPageCacheSetFieldPermKey(null),
				SerializationUtils.toJsonString(new ArrayList<>(hasSetEntityKeys))
		);
	}


}
