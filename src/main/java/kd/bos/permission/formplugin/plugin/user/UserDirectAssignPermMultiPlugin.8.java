/*
 * Handles the return of selection dialogs on the user direct-assignment form. It merges picked
 * field permissions, data rules or dimensions into the page-cached assignment state, then redraws
 * the matching entry grids. Each dimension is keyed as "dimType|dimId". For each permission tree,
 * the cached current-info map holds a JSON string per such key, which is parsed, changed and
 * written back. The field-permission and data-rule callbacks read the last clicked dimension row
 * and tree node from the page cache, so both must be set before the dialog returns.
 * Change-tracking sets are re-serialized to the cache alongside, and each callback ends by
 * refilling its grid from the merged settings.
 */
package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Its listener interfaces let the plugin serve tree, tab, row-click, F7, quick-add and search
 * events; the members below are the dialog-return handlers and the grid fillers they call.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
		implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
		BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

	/**
	 * Supplies entityFieldNameMap, a lookup from entity number to (field key to display name);
	 * callbacks add missing entities or fields to it and push the whole map to the page cache as a
	 * big object.
	 */
	private FuncPermTreeUtil funcPermTreeUtil;

	/**
	 * 添加字段权限回调方法
	 *
	 * @param returnData 返回参数
	 * @param sensitive null为字段权限明细，false为普通字段权限，true为敏感字段
	 */
	private void handleAddFPCallBack(Object returnData, Boolean sensitive) {
		// Only a list selection is handled; any other return value leaves the cache and the page
		// untouched.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
			if (null == col || col.isEmpty()) {
				return;
			}
			// Maps sensitive to a cache slot: null gives the detail slot, false the ordinary slot,
			// and true keeps the sensitive slot.
			String fpTypeKey = "pgcache_fpssensitive";
			if (null == sensitive) {
				// 这里sensitive传的null,则当前是字段权限明细
				fpTypeKey = "pgcache_fieldpermdetail";
			} else if (!sensitive) {
				fpTypeKey = "pgcache_fps";
			}
			// sourceKey is the "dimType|dimId" of the dimension row last clicked, and nodeId is
			// the field-permission tree node last clicked.
			String sourceKey = (String) getPageCache().get("lastEntryRowClick");
			String nodeId = (String) getPageCache().get("lastClickFieldPermNode");
			Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil()
					.getAssignPermCurInfoMap();
			// 数据有改变的维度
			Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
			// 有字段权限操作改变的维度
			Set<String> changeFPDimSet = this.getAssignPermCacheUtil().getChangeFpsDimSet();
			// Detail changes are tracked in a separate dimension set from ordinary and sensitive
			// ones, and they are cached under a different key below.
			if (null == sensitive) {
				changeFPDimSet = this.getAssignPermCacheUtil().getChangeFieldPermDimSet();
			}
			Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
			// The parsed layout is nodeId to slot key to (field key to stored value); missing node
			// and slot maps are created so the lookups below never meet null.
			Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = SerializationUtils
					.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
			Map<String, Map<String, String>> nodeFieldPerm = dimCurFieldPerm.computeIfAbsent(nodeId,
					k -> new LinkedHashMap<>(16));
			Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent(fpTypeKey,
					k -> new LinkedHashMap<>(16));
			Map<String, String> curFPSetting = new LinkedHashMap<>(8);
			// 非字段权限明细的类型，总是清空
			if (!Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {
				// Ordinary and sensitive slots are replaced by the new selection, so the old map
				// is emptied first; the detail slot is kept so each field's earlier control
				// setting can be reused.
				fpTypeFieldPerm.clear();
			}
			boolean dataChange = false;
			boolean updateFieldInfo = false;
			// Element 1 of the split node ID is the entity number, which selects the field-name
			// lookup used for display.
			String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
			String entityNum = nodeInfoArr[1];
			Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
			Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
			if (fieldNameMap == null) {
				// On first use of this entity its names are loaded (true here, false in the
				// data-rule path) and the shared map is marked for re-caching.
				fieldNameMap = getEntityFieldNameInfo(entityNum, true);
				entityFieldNameMap.put(entityNum, fieldNameMap);
				updateFieldInfo = true;
			}
			for (ListSelectedRow row : col) {
				Object primaryKeyObj = row.getPrimaryKeyValue();
				if (null == primaryKeyObj) {
					continue;
				}
				// 类型为字段权限字段明细时，选中的内容为字符串
				if (Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {
					String primaryKeyValue = (String) primaryKeyObj;
					if (StringUtils.isEmpty(primaryKeyValue)) {
						continue;
					}
					// Detail keys look like "fieldKey||comment"; anything that does not split into
					// exactly two parts is skipped.
					String[] arr = primaryKeyValue.split("\\|\\|");
					if (null != arr && Objects.equals(2, arr.length)) {
						String fieldName = arr[0];
						String fieldComment = arr[1];
						// 加入实体所有字段名称映射中
						if (!fieldNameMap.containsKey(fieldName)) {
							fieldNameMap.put(fieldName, fieldComment);
							updateFieldInfo = true;
						}
						// 从原来设置中取管控权限
						String value = fpTypeFieldPerm.get(fieldName);
						// 为空时，设置默认管控值10
						if (StringUtils.isEmpty(value)) {
							// A newly picked field gets control mode 10, stored as "fieldKey|10|";
							// the grid filler splits this into three parts.
							curFPSetting.put(fieldName, fieldName + "|10|");
							dataChange = true;
						} else {
							// 当前的设置为之前的值（方便回添值）
							curFPSetting.put(fieldName, value);
						}
					}
					continue;
				}
				// 普通字段权限和敏感字段权限时，选中的内容为长整型
				Long primaryKey = (Long) primaryKeyObj;
				// For ordinary and sensitive slots the key and the value are both the ID text.
				// Because the slot was cleared above, the lookup below never finds a value here,
				// so any non-null ID sets dataChange.
				String fpsID = String.valueOf(primaryKey);
				curFPSetting.put(fpsID, fpsID);
				String value = fpTypeFieldPerm.get(fpsID);
				// 原来数据中没有，记录维度数据有改变
				if (StringUtils.isEmpty(value)) {
					dataChange = true;
				}
			}
			if (updateFieldInfo) {
				getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
			}
			// Only on a change are the dimension sets, the node slot and the re-serialized
			// dimension JSON written back; otherwise the cached JSON stays as it was, though the
			// grid is still refilled from curFPSetting.
			if (dataChange) {
				// 更新修改了明细的维度
				changeFPDimSet.add(sourceKey);
				// 根据类型写入对应缓存
				if (null == sensitive) {
					getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFPDimSet));
				} else {
					getPageCache().put("changeFpsDimSet", SerializationUtils.toJsonString(changeFPDimSet));
				}
				// 更新数据改变维度页面缓存
				dimDataChangeSet.add(sourceKey);
				getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
				// curFPSetting replaces the slot, so for the detail type any field not picked this
				// time drops out of the stored setting.
				nodeFieldPerm.put(fpTypeKey, curFPSetting);
				curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
				// 设置新数据到集合
				this.getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
			}
			// 更新到页面
			fillFPToPage(curFPSetting, fieldNameMap, sensitive);
			// 更新是否有数据改变列
			getModel().setValue("datachangeflag", true);
		}
	}

	/**
	 * 填充字段权限数据到界面
	 *
	 * @param curFPSetting 字段（字段名称，状态值|管控权限位数|）
	 * @param fieldNameMap 字段名映射
	 * @param sensitive    null为字段权限明细，false为普通字段权限，true为敏感字段
	 */
	private void fillFPToPage(Map<String, String> curFPSetting, Map<String, String> fieldNameMap, Boolean sensitive) {
		// 字段权限明细走这里
		if (null == sensitive) {
			fillFP_fieldpermdetailToPage(curFPSetting, fieldNameMap);
			return;
		}
		// 普通字段权限和敏感字段走这里
		fillFP_FPSToPage(curFPSetting, sensitive);
	}

	/**
	 * 使用场景：填充字段权限明细数据到界面
	 *
	 * @param curFPSetting 字段权限已分配的字段
	 * 该字典中：
	 *        字段权限，key=字段名称，value=状态值|管控权限位数|
	 * @param fieldNameMap 字段名映射
	 */
	private void fillFP_fieldpermdetailToPage(Map<String, String> curFPSetting,
                                              Map<String, String> fieldNameMap) {
		// Rows are always cleared first, so an empty setting leaves the grid blank.
		getModel().deleteEntryData("fieldperm_entry");
		if (CollectionUtils.isEmpty(curFPSetting)) {
			return;
		}
		IDataModel dataModel = this.getModel();
		// beginInit and endInit bracket the batch row creation; updateView then pushes the rebuilt
		// entry to the client.
		dataModel.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("fieldperm_fieldnum");
		vs.addField("fieldperm_fieldname");
		vs.addField("fieldperm_rowcondition");
		vs.addField("fieldperm_not_allow_query");
		vs.addField("fieldperm_not_allow_edit");
		StringBuilder message = new StringBuilder();
		boolean showMessage = false;
		// 预设不被管控
		boolean notAllowQuery = false;
		// 从map组装entryentity数据行
		for (Map.Entry<String, String> curFP : curFPSetting.entrySet()) {
			String value = curFP.getValue();
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			// The limit of 3 keeps the trailing empty part, so "name|10|" gives [name, 10, ""];
			// values with fewer than three parts are skipped.
			String[] arr = value.split("\\|", 3);
			if (null != arr && Objects.equals(3, arr.length)) {
				String fieldName = arr[0];
				String fieldComment = fieldNameMap.get(fieldName);
				// arr[1]为管控方式
				String controlMode = arr[1];
				boolean notAllowEdit = true;
				// Mode 10 turns on not-allow-query. Mode 0 turns off not-allow-edit and adds the
				// field to the warning. Any other mode leaves editing blocked and query allowed.
				if ("10".equals(controlMode)) {
					notAllowQuery = true;
				} else {
					notAllowQuery = false;
				}
				if ("0".equals(controlMode)) {
					notAllowEdit = false;
					showMessage = true;
					message.append(fieldComment).append(",");
				}
				// Values follow the addField order, so controlMode fills the
				// fieldperm_rowcondition column.
				vs.addRow(fieldName, fieldComment, controlMode, notAllowQuery, notAllowEdit);
			}
		}
		((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("fieldperm_entry", vs);
		dataModel.endInit();
		this.getView().updateView("fieldperm_entry");
		if (showMessage) {
			// Drops the trailing comma, so "A,B," becomes "A,B" in the tip text, which is shown
			// with 3000 as its time argument.
			message.deleteCharAt(message.length() - 1);
			getView().showTipNotification(
					ResManager.loadKDString("字段“%s”存在“禁止编辑”为否的配置，请及时修改或移除异常数据。",
							"UserDirectAssignPermMultiPlugin_17", "bos-permission-formplugin",
							new Object[]{message.toString()}),
					3000);
		}
	}

	/**
	 * 使用场景：填充普通字段权限和敏感字段数据到界面
	 *
	 * @param curFPSetting 字段ID值-字段ID值
	 * @param sensitive    false为普通字段权限，true为敏感字段
	 */
	private void fillFP_FPSToPage(Map<String, String> curFPSetting, Boolean sensitive) {
		// sensitive is unboxed here, so the caller must pass true or false, never null; the
		// sensitive grid is the default.
		String entryProp = "fps_sensitive";
		String entryEntity = "entryentity_fps_sensitive";
		// 非敏感字段时取普通字段权限分录
		if (!sensitive) {
			entryProp = "fps";
			entryEntity = "entryentity_fps";
		}
		getModel().deleteEntryData(entryEntity);
		if (CollectionUtils.isEmpty(curFPSetting)) {
			return;
		}
		IDataModel dataModel = this.getModel();
		dataModel.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField(entryProp);
		for (Map.Entry<String, String> curFP : curFPSetting.entrySet()) {
			// fps id
			String fpsIdStr = curFP.getValue();
			if (StringUtils.isEmpty(fpsIdStr)) {
				continue;
			}
			// Each value is the ID text stored by the handler, parsed back to a Long for the
			// single fps column.
			vs.addRow(Long.parseLong(fpsIdStr));
		}
		((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryEntity, vs);
		dataModel.endInit();
		this.getView().updateView(entryEntity);
	}

	/**
	 * 添加数据规则回调方法
	 */
	private void handleAddBdDataRuleCallBack(Object returnData) {
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
			// sourceKey and nodeId come from the last clicked dimension row and data-rule node;
			// the parsed JSON layout is nodeId to "pgcache_bddatarule" to (property key to
			// setting).
			String sourceKey = (String) getPageCache().get("lastEntryRowClick");
			String nodeId = (String) getPageCache().get("lastClickDataRuleNode");
			Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil()
					.getAssignPermCurInfoMap();
			Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
			// 有数据规则操作改变的维度
			Set<String> changeDataRuleDimSet = this.getAssignPermCacheUtil().getChangeDataRuleDimSet();
			Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = this.getAssignPermCacheUtil()
					.getDataRuleSettingErrorMap();
			Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
			Map<String, Map<String, Map<String, String>>> dimCurDataRule = SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);
			Map<String, Map<String, String>> nodeBdDataRule = dimCurDataRule.computeIfAbsent(nodeId,
					k -> new HashMap<>(16));
			// Unlike the field-permission path, the existing setting is not cleared, so earlier
			// properties stay and new picks are added to them.
			Map<String, String> curBdDataRuleSetting = nodeBdDataRule.computeIfAbsent("pgcache_bddatarule",
					k -> new HashMap<>(col.size()));
			boolean dataChange = false;
			boolean updateFieldInfo = false;
			String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
			String entityNum = nodeInfoArr[1];
			Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
			Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
			if (fieldNameMap == null) {
				fieldNameMap = getEntityFieldNameInfo(entityNum, false);
				entityFieldNameMap.put(entityNum, fieldNameMap);
				updateFieldInfo = true;
			}
			// 维度信息
			String[] selectedDimInfo = getSelectedDimInfo();
			for (ListSelectedRow row : col) {
				String primaryKeyValue = (String) row.getPrimaryKeyValue();
				// Keys look like "propKey||propName||propEntity"; anything with fewer than three
				// parts is skipped, and extra parts are ignored.
				String[] arr = primaryKeyValue.split("\\|\\|");
				if (arr == null || arr.length <= 2) {
					continue;
				}
				String propKey = arr[0];
				String propName = arr[1];
				String propEntity = arr[2];
				String value = curBdDataRuleSetting.get(propKey);
				// 原来数据中没有，记录维度数据有改变
				if (StringUtils.isEmpty(value)) {
					// The new setting is "propKey|propEntity| " with a blank rule ID; the trailing
					// space keeps a third element after a later split, since String.split drops
					// trailing empty strings.
					curBdDataRuleSetting.put(propKey, propKey + "|" + propEntity + "| ");
					// Each new property is recorded under sourceKey and the data-rule slot, keyed
					// "nodeId|propKey". Its info is built from elements 1 and 0 of the selected
					// dimension info, the entity number and the property name. The map is
					// re-cached after every addition.
					String info = selectedDimInfo[1] + "|" + selectedDimInfo[0] + "|" + entityNum + "|" + propName;
					dataRuleSettingErrorMap
							.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
							.computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16))
							.put(nodeId + "|" + propKey, info);
					getPageCache().put("dataRuleSettingErrorMap",
							SerializationUtils.toJsonString(dataRuleSettingErrorMap));
					dataChange = true;
				} else {
					// 当前的设置为之前的值（方便回添值）
					curBdDataRuleSetting.put(propKey, value);
				}
			}
			if (updateFieldInfo) {
				getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
			}
			// Change sets and the dimension's JSON are rewritten only when a new property was
			// added; the grid is refilled either way.
			if (dataChange) {
				// 更新修改了明细的维度
				changeDataRuleDimSet.add(sourceKey);
				getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
				// 更新数据改变维度页面缓存
				dimDataChangeSet.add(sourceKey);
				getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
				curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
				// 设置新数据到集合
				this.getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
			}
			// 更新到页面
			fillBdDataRuleToPage(curBdDataRuleSetting, fieldNameMap);
			// 更新是否有数据改变列
			getModel().setValue("datachangeflag", true);
		}

	}

	/**
	 * 使用场景：填充数据规则数据到界面
	 *
	 * @param curBdDataRuleSetting 字段标识-字段标识|实体|数据规则ID值
	 * @param fieldNameMap         字段名映射，key=fieldId, value=fieldName
	 */
	private void fillBdDataRuleToPage(Map<String, String> curBdDataRuleSetting, Map<String, String> fieldNameMap) {
		getModel().deleteEntryData("bddatarule_entry");
		if (CollectionUtils.isEmpty(curBdDataRuleSetting)) {
			return;
		}
		IDataModel dataModel = this.getModel();
		dataModel.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("bdpropkey");
		vs.addField("bdpropname");
		vs.addField("bdentity");
		vs.addField("bddatarule");
		for (String info : curBdDataRuleSetting.values()) {
			// Values have the form "propKey|propEntity|ruleId". The display name comes from
			// fieldNameMap rather than the stored value, and the rule stays null when the third
			// part is empty.
			String[] arr = info.split("\\|");
			String propKey = arr[0];
			String propName = fieldNameMap.get(propKey);
			String propEntity = arr[1];
			Long dataRuleId = null;
			String dataRuleIdStr = arr[2];
			if (StringUtils.isNotEmpty(dataRuleIdStr)) {
				dataRuleId = Long.parseLong(dataRuleIdStr);
			}
			vs.addRow(propKey, propName, propEntity, dataRuleId);
		}
		((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("bddatarule_entry", vs);
		dataModel.endInit();
		this.getView().updateView("bddatarule_entry");
	}

	/**
	 * 添加维度回调方法
	 */
	private void handleAddDimCallBack(Object returnData) {
		if (returnData instanceof ListSelectedRowCollection) {
			Map<String, Map<String, String>> assignPermOriInfoMap = this.getAssignPermCacheUtil()
					.getAssignPermOriInfoMap();
			Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil()
					.getAssignPermCurInfoMap();
			// tree缓存的key值为树类型，value为json格式的Map<"维度类型|维度ID值", 节点信息>
			Map<String, String> oriFuncPermMap = assignPermOriInfoMap.get("tree_funcperm");
			// Original and current maps are fetched for each of the four trees because a new
			// dimension gets the same empty entry in both.
			Map<String, String> curFuncPermMap = assignPermCurInfoMap.get("tree_funcperm");
			Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
			Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
			Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");
			Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
			Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");
			Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");
			// 当前页签的维度类型和名称
			Tab tab = this.getControl("dimtab");
			// The current tab key is read as "dimType|dimTypeName"; both parts are used below.
			String currentTab = tab.getCurrentTab();
			String[] tabInfoArr = currentTab.split("\\|");
			String dimType = tabInfoArr[0];
			String dimTypeName = tabInfoArr[1];
			// value是Map<维度类型=<维度ID值, 存储格式拼接的字符串>>
			Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils
					.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
			// The assignment info for the tab's dimension type is edited in place, then re-cached
			// as part of userDirectAssignDim.
			Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
			ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
			// A LinkedHashSet drops duplicate picks while keeping the selection order for row
			// creation.
			Set<Long> dimIds = new LinkedHashSet<>(col.size());
			for (ListSelectedRow row : col) {
				Long dimId = (Long) row.getPrimaryKeyValue();
				dimIds.add(dimId);
			}
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIds), dimType);
			// 维度编码和名称信息
			Map<String, String> dimInfoMap = this.getAssignPermCacheUtil().getDimInfoMap();
			// 数据有改变的维度
			Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
			// 新增的维度
			Set<String> addDimSet = this.getAssignPermCacheUtil().getAddDimSet();
			// 无分配权限的维度记录
			Map<String, String> emptyDimMap = this.getAssignPermCacheUtil().getEmptyDimMap();
			getModel().beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField("dimnum");
			vs.addField("dimname");
			vs.addField("entitydimtype");
			vs.addField("includesuborg");
			for (Long dimId : dimIds) {
				Dim dim = dimMap.get(dimId);
				// IDs that IsoDimHelper did not resolve are skipped, so they add no row and no
				// cache entries.
				if (null == dim) {
					continue;
				}
				String dimName = dim.getDimName();
				// 维度分录行
				vs.addRow(dimId, dimId, dimType, false);
				curDimTypeAssignInfo.put(String.valueOf(dimId),
						String.join(",", String.valueOf(dimId), "0", "0", " ", " ", " "));
				String sourceKey = dimType + "|" + dimId;
				// 有新增的维度
				addDimSet.add(sourceKey);
				// emptyDimMap records "typeName,dimName" for the new dimension, which has no
				// permissions yet.
				emptyDimMap.put(sourceKey, dimTypeName + "," + dimName);
				// 数据已有改变
				dimDataChangeSet.add(sourceKey);
				// 获取维度Number，用于页面展示
				String dimNumber = dim.getDimNumber();
				dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
				// 设置空的功能权限、字段权限、数据权限和数据规则
				String oriFuncPermStr = SerializationUtils.toJsonString(new ArrayList<Long>(10));
				oriFuncPermMap.put(sourceKey, oriFuncPermStr);
				curFuncPermMap.put(sourceKey, oriFuncPermStr);
				String oriStr = SerializationUtils.toJsonString(new HashMap<String, String>(16));
				oriFieldPermMap.put(sourceKey, oriStr);
				curFieldPermMap.put(sourceKey, oriStr);
				oriDataPermMap.put(sourceKey, oriStr);
				curDataPermMap.put(sourceKey, oriStr);
				// 数据规则
				oriDataRuleMap.put(sourceKey, oriStr);
				curDataRuleMap.put(sourceKey, oriStr);
			}
			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("dim_entry", vs);
			getModel().endInit();
			this.getView().updateView("dim_entry");
			// All changed dimension caches are written in one batched put after the loop.
			Map<String, String> newDataMap = new HashMap<>(16);
			newDataMap.put("pgcache_user_assign_dim_info",
					SerializationUtils.toJsonString(userDirectAssignDim));
			newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
			newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
			newDataMap.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
			// 原分配数据和当前分配数据都保存
			getPageCache().put(newDataMap);
			this.getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
			this.getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
			// 页面清理后涉及数据在这里下发到js中
			clearTreeViewAndEntry();
			getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode", "btn_delnode"});
			// 更新是否有数据改变列
			getModel().setValue("datachangeflag", true);
			// 手动选中新增的第一个维度行
			EntryGrid eg = this.getControl("dim_entry");
			// The plugin registers itself as row-click listener, so the row click fired below is
			// also delivered to it.
			eg.addRowClickListener(this);
			int entryCount = getModel().getEntryRowCount("dim_entry");
			if (entryCount > 0) {
				// New rows are appended at the end, so the first new row is at entryCount minus
				// the number of resolved dims; for example, 3 old rows plus 2 new gives 5 - 2 = 3.
				int selRow = entryCount - dimMap.size();
				eg.selectRows(selRow);
				eg.getEntryState().selectRow(selRow);
				eg.getEntryState().setFocusRow(selRow);
				// 同步后台
				eg.entryRowClick(selRow);
			}
		}
	}

}
