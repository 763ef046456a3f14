/*
 * Handles field edits on a permission assignment form where one user's permissions are set per
 * dimension. Each edit updates JSON state kept in the page cache. Most branches start from
 * sourceKey, the cached "lastEntryRowClick" value in the form "dimType|dimId", which picks the
 * per-dimension slot in the current-assignment maps. An edit is written back to the cache,
 * sourceKey is added to dimDataChangeSet (and to the field-permission or data-rule change set),
 * and datachangeflag is set true. If checkAdminChargeOrg refuses an edit, a "skip" marker is
 * cached before the old value is restored, so the event raised by that restore is ignored. The
 * setup check boxes switch a tree between all nodes and only the configured ones, and the user
 * field reopens the form for another user under a mutex.
 */
package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
		TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
		BeforeQuickAddNewListener, SearchEnterListener {

	/**
	 * Builds the function permission tree's cloud nodes and supplies the map of all permission
	 * node records; the shownum and datarulesetup branches call it directly, so it must be set
	 * before those fields can change.
	 */
	private FuncPermTreeUtil funcPermTreeUtil;

	/**
	 * Dispatches on the changed property's name; every branch reads and rewrites serialized maps
	 * from the page cache instead of keeping state in fields, so each call must write back
	 * everything it changed before returning.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A pending skip marker means this event came from a rollback setValue below; removing it
		// before returning makes sure only that one event is ignored.
		if (null != getPageCache().get("skip")) {
			getPageCache().remove("skip");
			return;
		}
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is read, so an event carrying several rows is
		// handled as its first row only.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// sourceKey looks like "org|100": the part before the pipe is the dimension type and the
		// part after it is the dimension id, which some branches parse with Long.valueOf, so it
		// must be numeric there.
		String sourceKey = getPageCache().get("lastEntryRowClick");
		if ("includesuborg".equals(propName)) {
			// A true result means the current administrator may not make this change; the
			// localized action text is passed so the refusal message can name the action.
			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("设置包含下级", "UserDirectAssignPermMultiPlugin_29",
							"bos-permission-formplugin", new Object[0]));
			if (setCancel) {
				getPageCache().put("skip", "true");
				this.getModel().setValue("includesuborg", oldValue, rowIndex);
				return;
			}
			Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
			boolean includeSub = (boolean) newValue;
			// The dimension info maps dimension type to dimension id to a comma-separated record;
			// index 1 holds the include-sub flag and index 2 a change marker, so a record needs at
			// least three parts, and a null sourceKey fails at the split.
			Map<String, Map<String, String>> dimAssignInfo = SerializationUtils
					.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
			String[] dimInfo = sourceKey.split("\\|");
			Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimInfo[0]);
			String dimId = dimInfo[1];
			String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
			if (includeSub) {
				// 选中
				permInfoArr[1] = "1";
			} else {
				// 未选中
				permInfoArr[1] = "0";
			}
			// The marker is toggled rather than set, so two flips cancel out: with "a,0,0",
			// ticking gives "a,1,1" and unticking again gives "a,0,0".
			String includeSubChange = permInfoArr[2];
			if ("0".equals(includeSubChange)) {
				// 切换包含下级的变更标识
				permInfoArr[2] = "1";
			} else {
				permInfoArr[2] = "0";
			}
			curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
			getPageCache().put("pgcache_user_assign_dim_info",
					SerializationUtils.toJsonString(dimAssignInfo));
			// The change set is cached under its own key as well as being updated in memory, so
			// later events that read it back from the cache see this dimension as modified.
			dimDataChangeSet.add(sourceKey);
			getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			this.getModel().setValue("datachangeflag", true);
		}
		// b.字段权限
		else if ("fieldperm_not_allow_query".equals(propName)) {
			// 取选中行
			EntryGrid eg = (EntryGrid) this.getControl("fieldperm_entry");
			// The field permission branch works on the first selected grid row rather than
			// rowIndex, so a row must be selected; an empty selection fails at selectRows[0].
			int[] selectRows = eg.getSelectRows();

			boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30",
					"bos-permission-formplugin", new Object[0]));
			if (setCancel) {
				getPageCache().put("skip", "true");
				this.getModel().setValue("fieldperm_not_allow_query", oldValue, selectRows[0]);
				return;
			}

			// 判断是否是超级管理员
			String showFormSpecial = (String) this.getView().getFormShowParameter()
					.getCustomParam("FormShowParam_ShowForSpecialUser");
			// This check is skipped when the form was opened for the special user. Otherwise an
			// empty list of apps the administrator manages skips it too, so only a non-empty list
			// restricts edits.
			if (!"true".equals(showFormSpecial)) {
				// 获取当前用户能管控的应用
				List<String> adminChargeApps = AdminPermCache
						.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
				// 判断是否是超级管理员
				if (!adminChargeApps.isEmpty()) {
					// 获取当前所选的功能
					String nodeId = getPageCache().get("lastClickFieldPermNode");
					// The node id has the form "entity#<entity>@<app>"; element 0 of the parsed
					// result is the app id, and element 1 is the entity number used by the
					// permitem branch.
					String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
					String appId = nodeInfoArr[0];
					// 不在能管控的应用范围内
					Set<String> appNotInCharge = new HashSet<>(1);
					if (!adminChargeApps.contains(appId)) {
						appNotInCharge.add(appId);
					}
					// The set holds at most the one app of the clicked node; an empty message
					// means the administrator manages that app and the edit goes on.
					String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge,
							ResManager.loadKDString("修改", "AssignPermPlugin_2", "bos-permission-formplugin",
									new Object[0]));
					if (StringUtils.isNotEmpty(notInChargeAppMes)) {
						this.getView().showErrorNotification(notInChargeAppMes);
						getPageCache().put("skip", "true");
						this.getModel().setValue("fieldperm_not_allow_query", oldValue, selectRows[0]);
						return;
					}
				}
			}

			// 当前选中操作权限信息，b类型字段权限，c类型数据权限
			Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
			Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
			Set<String> changeFieldPermDimSet = getAssignPermCacheUtil().getChangeFieldPermDimSet();
			// 当前字段权限
			Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
			// Field permission JSON nests node id, then section key, then field number, then a
			// record; missing node and section maps are created so the first edit on a node can be
			// stored.
			Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = SerializationUtils
					.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
			String nodeId = getPageCache().get("lastClickFieldPermNode");
			Map<String, Map<String, String>> nodeFieldPerm = dimCurFieldPerm.computeIfAbsent(nodeId,
					k -> new LinkedHashMap<>(16));
			Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent("pgcache_fieldpermdetail",
					k -> new LinkedHashMap<>(16));
			String fieldName = (String) this.getModel().getValue("fieldperm_fieldnum", selectRows[0]);
			boolean notAllowQuery = (boolean) newValue;
			// 不允许查看选中设置控制方式为10 隐藏，取消选中设置为20 查看
			String controlMode = notAllowQuery ? "10" : "20";

			// Records read "field|mode|id"; a new field gets an id from getFieldpermid. An
			// existing "name|20|123" ticked becomes "name|10|123", and the split limit of 3 keeps
			// any pipes inside the id part.
			String old = fpTypeFieldPerm.get(fieldName);
			if (StringUtils.isEmpty(old)) {
				String fieldpermid = getFieldpermid(fpTypeFieldPerm);
				fpTypeFieldPerm.put(fieldName, fieldName + "|" + controlMode + "|" + fieldpermid);
			} else {
				String[] split = old.split("\\|", 3);
				// A record without exactly three parts stops the edit here, before anything is
				// cached, so the grid shows the new value but the stored state does not change.
				if (null == split || !Objects.equals(3, split.length)) {
					return;
				}
				split[1] = controlMode;
				fpTypeFieldPerm.put(fieldName, String.join("|", split));
			}

			// The not-allow-edit box is ticked whenever not-allow-query changes, whether it was
			// ticked or unticked.
			this.getModel().setValue("fieldperm_not_allow_edit", true, selectRows[0]);

			// 保存字段权限
			changeFieldPermDimSet.add(sourceKey);
			getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
			dimDataChangeSet.add(sourceKey);
			getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
			getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
			this.getModel().setValue("datachangeflag", true);
		} else if ("permitem".equals(propName)) {
			DynamicObject newPermItem = (DynamicObject) newValue;
			DynamicObject oldPermItem = (DynamicObject) oldValue;

			// 取选中行
			EntryGrid eg = (EntryGrid) this.getControl("datarule_entry");
			// Rollback here also targets the first selected row, while the rest of the branch
			// reads the datarule cell at rowIndex.
			int[] selectRows = eg.getSelectRows();
			boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30",
					"bos-permission-formplugin", new Object[0]));
			if (setCancel) {
				getPageCache().put("skip", "true");
				this.getModel().setValue("permitem", oldValue, selectRows[0]);
				return;
			}

			// Clearing the item is not stored; the else branch below restores the old one instead.
			if (newPermItem != null) {
				String nodeId = getPageCache().get("lastClickDataRuleNode");
				String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
				String entityNum = nodeInfoArr[1];
				Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil()
						.getAssignPermCurInfoMap();
				Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = getAssignPermCacheUtil()
						.getDataRuleSettingErrorMap();

				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
				// A dimension with no data-rule settings yet starts from an empty map, so the
				// first item chosen for it can still be recorded.
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				// Data rule JSON nests node id, then section key ("pgcache_datarule" for items,
				// "pgcache_bddatarule" for base-data rules), then the item or property key.
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule",
						k -> new HashMap<>(16));

				boolean changeData = false;
				// 更新当前权限项，数据规则
				String newPermItemId = newPermItem.getString("id");
				String oldPermItemId = null;
				// The old item's entry is removed first so that switching a row from item A to
				// item B leaves one entry rather than two.
				if (oldPermItem != null) {
					oldPermItemId = oldPermItem.getString("id");
					dataRuleDetail.remove(oldPermItemId);

					changeData = true;
				}
				// 老数据已在dataRuleDetail中移除
				DynamicObject dataRule = (DynamicObject) this.getModel().getValue("datarule", rowIndex);
				if (dataRule != null) {
					Long dataRuleId = dataRule.getLong("id");
					dataRuleDetail.put(newPermItemId, String.valueOf(dataRuleId));

					changeData = true;
				} else {
					// 更新当前权限项,初始化为空
					dataRuleDetail.put(newPermItemId, "    ");

					// 构建异常提示
					String[] selectedDimInfo = getSelectedDimInfo();

					// 更新原权限项的异常集合
					Map<String, Map<String, String>> oldSourceMap = dataRuleSettingErrorMap.get(sourceKey);
					// When the row has no rule, the new item is stored with a blank value and an
					// error entry is written for it. Any error entry for the old item on this node
					// is dropped first, so only the item now on the row stays listed.
					if (!CollectionUtils.isEmpty(oldSourceMap) && oldPermItemId != null) {
						Map<String, String> oldDataMap = oldSourceMap.get("pgcache_datarule");
						if (!CollectionUtils.isEmpty(oldDataMap)) {
							oldDataMap.remove(nodeId + "|" + oldPermItemId);
						}
					}

					// 增加新权限项的异常集合
					String info = selectedDimInfo[1] + "|" + selectedDimInfo[0] + "|" + entityNum
							+ "|" + newPermItemId;
					// The error map nests sourceKey, then section key, then "nodeId|itemId"; its
					// value joins the second and first parts of getSelectedDimInfo, the entity
					// number and the item id with pipes. It is cached right away because no later
					// step writes it.
					dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
							.computeIfAbsent("pgcache_datarule", l -> new HashMap<>(16))
							.put(nodeId + "|" + newPermItemId, info);
					getPageCache().put("dataRuleSettingErrorMap",
							SerializationUtils.toJsonString(dataRuleSettingErrorMap));
				}

				// 更新数据规则设置变更的标识
				if (changeData) {
					changeDataRuleDimSet.add(sourceKey);
					getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
					dimDataChangeSet.add(sourceKey);
					getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
					this.getModel().setValue("datachangeflag", true);
				}
				// 重放到集合中
				curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
				getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
				// The rule cell of the selected row is enabled only once an item is set, so a rule
				// can be chosen against it.
				this.getView().setEnable(true, selectRows[0], new String[] { "datarule" });
			} else if (oldPermItem != null) {
				// 不允许清空权限项，恢复原权限项
				String oldPermItemId = oldPermItem.getString("id");
				// The old item is restored by id with no skip marker, so the restore comes back
				// through this branch as a new value and is stored again.
				this.getModel().setValue("permitem", oldPermItemId, rowIndex);
			}
		} else if ("datarule".equals(propName)) {
			DynamicObject newDataRule = (DynamicObject) newValue;
			DynamicObject oldDataRule = (DynamicObject) oldValue;

			boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30",
					"bos-permission-formplugin", new Object[0]));
			if (setCancel) {
				getPageCache().put("skip", "true");
				this.getModel().setValue("datarule", oldValue, rowIndex);
				return;
			}

			// A rule is stored only against the item on the same row; a rule chosen without an
			// item is not saved.
			DynamicObject permItem = (DynamicObject) this.getModel().getValue("permitem", rowIndex);
			if (newDataRule != null && permItem != null) {
				String nodeId = getPageCache().get("lastClickDataRuleNode");
				Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil()
						.getAssignPermCurInfoMap();
				Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = getAssignPermCacheUtil()
						.getDataRuleSettingErrorMap();

				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule",
						k -> new HashMap<>(16));

				// 更新当前权限项，数据规则
				Long dataRuleId = newDataRule.getLong("id");
				String permItemId = permItem.getString("id");
				// Any existing rule id for this item is overwritten, so an item keeps a single
				// rule per node.
				dataRuleDetail.put(permItemId, String.valueOf(dataRuleId));
				// 更新当前权限项,异常集合
				Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
				// Choosing a rule clears the "nodeId|itemId" error entry the permitem branch added
				// for this row, and the error map is cached again only when an entry could be
				// removed.
				if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
					Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_datarule");
					if (!CollectionUtils.isEmpty(curNodeError)) {
						curNodeError.remove(nodeId + "|" + permItemId);
						getPageCache().put("dataRuleSettingErrorMap",
								SerializationUtils.toJsonString(dataRuleSettingErrorMap));
					}
				}

				// 更新数据规则设置变更的标识
				changeDataRuleDimSet.add(sourceKey);
				getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
				dimDataChangeSet.add(sourceKey);
				getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
				// 重放到集合中
				curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
				getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
				this.getModel().setValue("datachangeflag", true);
			} else if (permItem != null && oldDataRule != null) {
				// 不允许清空数据规则，恢复原数据规则
				Long dataRuleId = oldDataRule.getLong("id");
				// Clearing the rule is not allowed while an item is set; restoring the old rule id
				// re-enters this branch with that rule as the new value.
				this.getModel().setValue("datarule", dataRuleId, rowIndex);
			}
		} else if ("bddatarule".equals(propName)) {
			DynamicObject newBdDataRule = (DynamicObject) newValue;
			DynamicObject oldBdDataRule = (DynamicObject) oldValue;

			boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30",
					"bos-permission-formplugin", new Object[0]));
			if (setCancel) {
				getPageCache().put("skip", "true");
				this.getModel().setValue("bddatarule", oldValue, rowIndex);
				return;
			}

			if (newBdDataRule != null) {
				String nodeId = getPageCache().get("lastClickDataRuleNode");
				Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil()
						.getAssignPermCurInfoMap();
				Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = getAssignPermCacheUtil()
						.getDataRuleSettingErrorMap();

				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				// Base-data rules are keyed by property key, and each value reads
				// "propKey|entityNum|ruleId", for example "p|e|77".
				Map<String, String> bdDataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_bddatarule",
						k -> new HashMap<>(16));

				Long bdDataRuleId = newBdDataRule.getLong("id");
				String propKey = (String) this.getModel().getValue("bdpropkey", rowIndex);
				// The bdentity cell must hold a value or this line fails. A missing property key
				// or a rule id of 0 returns before anything is cached, so the maps changed above
				// are dropped.
				String entityNum = ((DynamicObject) this.getModel().getValue("bdentity", rowIndex)).getString("number");
				if (propKey == null || bdDataRuleId == 0) {
					return;
				}
				bdDataRuleDetail.put(propKey, propKey + "|" + entityNum + "|" + bdDataRuleId);
				Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
				if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
					Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_bddatarule");
					if (!CollectionUtils.isEmpty(curNodeError)) {
						// The error entry for a base-data rule is keyed "nodeId|propKey", in the
						// same way item entries use the item id.
						curNodeError.remove(nodeId + "|" + propKey);
						getPageCache().put("dataRuleSettingErrorMap",
								SerializationUtils.toJsonString(dataRuleSettingErrorMap));
					}
				}
				// 更新数据规则设置变更的标识
				changeDataRuleDimSet.add(sourceKey);
				getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
				dimDataChangeSet.add(sourceKey);
				getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
				// 重放到集合中
				curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
				getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
				this.getModel().setValue("datachangeflag", true);
			} else {
				// 不允许清空数据规则，恢复原数据规则
				if (oldBdDataRule != null) {
					String oldBdDataRuleId = oldBdDataRule.getString("id");
					// Clearing is refused by putting the old rule id back; with no old rule the
					// cell stays empty and nothing is saved.
					this.getModel().setValue("bddatarule", oldBdDataRuleId, rowIndex);
				}
			}

		} else if ("shownum".equals(propName)) {
			// 如果没有选中 用户及其维度
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			// 功能权限树，根据是否展示菜单编号来赋值
			String dimType = (String) this.getModel().getValue("dimtype");
			// The dimension type value keys a large cached object that maps cloud and app data to
			// node lists, and the function tree is rebuilt from it with or without menu numbers.
			boolean showNum = (boolean) this.getModel().getValue("shownum");
			Map<String, Map<String, List<String>>> dataResource = SerializationUtils
					.fromJsonString(getPageCache().getBigObject(dimType), Map.class);
			TreeView tv = (TreeView) this.getControl("tree_allfunctionperm");
			// All nodes are deleted and a fresh root is added before cloud nodes are built under
			// it, and the serialized root is cached so later tree events work on the rebuilt tree.
			tv.deleteAllNodes();
			// 构建根节点
			TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getFuncPerm());
			rootNode.setIsOpened(true);
			tv.addNode(rootNode);
			// 构建二级节点
			funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
			getPageCache().putBigObject("tree_allfunctionperm", SerializationUtils.toJsonString(rootNode));
			// 批量分配 标识
			String batchAssignFlag = getPageCache().get("batchAssignFlag");
			Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
			Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
			// In batch assignment the right-hand tree comes from the "batchAssign" entry rather
			// than a dimension; otherwise the current dimension's tree is rebuilt from sourceKey.
			if (StringUtils.isNotEmpty(batchAssignFlag)) {
				String beanStr = curFuncPerm.get("batchAssign");
				List<String> infos = null;
				if (StringUtils.isNotEmpty(beanStr)) {
					infos = SerializationUtils.fromJsonStringToList(beanStr, String.class);
				}
				buildFuncPermRightTree("batchAssign", infos);
			} else {
				String[] arr = sourceKey.split("\\|");
				initFuncPermRightTree(null, assignPermCurInfoMap, arr[0], Long.valueOf(arr[1]));
			}
		} else if ("fieldpermsetup".equals(propName)) {
			// 批量分配时不处理
			String flagBatchAssign = getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {
				return;
			}
			// The last clicked node is cleared before the tab check, so it is reset even when
			// another tab is showing.
			getPageCache().remove("lastClickFieldPermNode");
			// 仅在当前页签为字段权限时处理
			String lastClickPermTab = (String) getPageCache().get("lastClickPermTab");
			if (!"tab_perm_fieldperm".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			boolean showSetup = (boolean) newValue;
			// Ticking shows only nodes that have field permission settings and still have function
			// permission; the field grids are cleared and the detail tab hidden because no node is
			// selected.
			if (showSetup) {
				this.getModel().deleteEntryData("entryentity_fps_sensitive");
				this.getModel().deleteEntryData("entryentity_fps");
				this.getModel().deleteEntryData("fieldperm_entry");
				// 隐藏 B:字段权限
				this.getView().setVisible(false, new String[] { "tab_fieldperm" });
				List<String> nodes = new ArrayList<>(50);
				// 字段权限树已设置节点，并且当前选中了具有功能权限的节点
				Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil()
						.getAssignPermCurInfoMap();
				Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
				String dimCurFuncPermStr = curFuncPerm.get(sourceKey);
				// Without function permission for this dimension the tree is rebuilt empty.
				if (StringUtils.isEmpty(dimCurFuncPermStr)) {
					rebuildTree("tree_fieldperm", nodes, false);
					return;
				}
				List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
				if (CollectionUtils.isEmpty(permDetailInfos)) {
					rebuildTree("tree_fieldperm", nodes, false);
					return;
				}
				Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
				String curDimFieldPermStr = curFieldPerm.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimFieldPermStr)) {
					// 具有功能权限，并且已设置字段权限的节点
					Set<String> setupNodes = new HashSet<>(8);
					Map<String, Map<String, Map<String, String>>> curDimFieldPerm = SerializationUtils
							.fromJsonString(curDimFieldPermStr, Map.class);
					// A node counts as set up when any of its sensitive, scheme or detail sections
					// has entries.
					for (Map.Entry<String, Map<String, Map<String, String>>> fielPermDetail : curDimFieldPerm.entrySet()) {
						Map<String, Map<String, String>> value = fielPermDetail.getValue();
						if (CollectionUtils.isEmpty(value)) {
							continue;
						}
						Map<String, String> pgcache_fpssensitive_map = value.get("pgcache_fpssensitive");
						Map<String, String> pgcache_fps_map = value.get("pgcache_fps");
						Map<String, String> pgcache_detail_map = value.get("pgcache_fieldpermdetail");
						if (CollectionUtils.isEmpty(pgcache_fpssensitive_map)
								&& CollectionUtils.isEmpty(pgcache_fps_map)
								&& CollectionUtils.isEmpty(pgcache_detail_map)) {
							continue;
						}
						setupNodes.add(fielPermDetail.getKey());
					}
					if (!CollectionUtils.isEmpty(setupNodes)) {
						// Function permission records split on four spaces, with the app id at
						// index 5 and the entity number at index 6. Each set-up node is matched to
						// the first record whose "entity#<entity>@<app>" key equals it, and the
						// tree follows the HashSet's iteration order.
						for (String setupNode : setupNodes) {
							for (String permDetailInfo : permDetailInfos) {
								String[] arr = permDetailInfo.split("    ");
								String appId = arr[5];
								String entityNum = arr[6];
								String entityKey = "entity#" + entityNum + "@" + appId;
								if (entityKey.equals(setupNode)) {
									nodes.add(permDetailInfo);
									break;
								}
							}
						}
					}
				}
				// The search box and cached search mode are cleared so the filtered tree is not
				// mixed with an old search.
				rebuildTree("tree_fieldperm", nodes, false);
				Search fieldPermSearch = (Search) this.getControl("fieldpermsearchap");
				fieldPermSearch.setSearchKey("");
				getPageCache().removeBigObject("fieldPermTreeSearchMode");
			} else {
				// Unticking while a search is active keeps the search results instead of reloading
				// the full tree.
				String fieldPermSearchMode = getPageCache().getBigObject("fieldPermTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initFieldPermTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("datapermsetup".equals(propName)) {
			// 批量分配时不处理
			String flagBatchAssign = getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {
				return;
			}
			String lastClickPermTab = (String) getPageCache().get("lastClickPermTab");
			if (!"tab_perm_dataperm".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
			assert assignPermCurInfoMap != null;
			// The data permission cache is updated before the tick state is checked, so it runs
			// whether the box is ticked or unticked.
			needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);
			getPageCache().remove("lastClickDataPermNode");
			boolean showSetup = (boolean) newValue;
			if (showSetup) {
				clearDataPermFilterGrid();
				this.getView().setVisible(false, new String[] { "filtergrid_dataperm" });

				Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
				String dimCurFuncPermStr = curFuncPerm.get(sourceKey);
				List<String> nodes = new ArrayList<>(50);
				if (StringUtils.isEmpty(dimCurFuncPermStr)) {
					rebuildTree("tree_dataperm", nodes, false);
					return;
				}
				List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
				if (CollectionUtils.isEmpty(permDetailInfos)) {
					rebuildTree("tree_dataperm", nodes, false);
					return;
				}
				Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
				String curDimDataPermStr = curDataPerm.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimDataPermStr)) {
					Map<String, String> dataPermDetail = SerializationUtils.fromJsonString(curDimDataPermStr,
							Map.class);
					// Any node key in the data permission JSON counts as set up, even one whose
					// settings are empty.
					Set<String> setupNodes = dataPermDetail.keySet();
					if (!CollectionUtils.isEmpty(setupNodes)) {
						for (String setupNode : setupNodes) {
							for (String permDetailInfo : permDetailInfos) {
								String[] arr = permDetailInfo.split("    ");
								String appId = arr[5];
								String entityNum = arr[6];
								String entityKey = "entity#" + entityNum + "@" + appId;
								if (entityKey.equals(setupNode)) {
									nodes.add(permDetailInfo);
									break;
								}
							}
						}
					}
				}
				// 构建Tab最后设置过的节点
				rebuildTree("tree_dataperm", nodes, false);
				Search dataPermSearch = (Search) this.getControl("datapermsearchap");
				dataPermSearch.setSearchKey("");
				getPageCache().removeBigObject("dataPermTreeSearchMode");
			} else {
				String fieldPermSearchMode = getPageCache().getBigObject("dataPermTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initDataPermTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("datarulesetup".equals(propName)) {
			// 批量分配时不处理
			String flagBatchAssign = getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {
				return;
			}
			getPageCache().remove("lastClickDataRuleNode");
			// 仅在当前页签为数据规则时处理
			String lastClickPermTab = (String) getPageCache().get("lastClickPermTab");
			if (!"tab_perm_datarule".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			boolean showSetup = (boolean) newValue;
			if (showSetup) {
				this.getModel().deleteEntryData("datarule_entry");
				this.getModel().deleteEntryData("bddatarule_entry");
				// 隐藏 F:数据规则
				this.getView().setVisible(false, new String[] { "tab_datarule" });
				// Unlike the field and data permission trees, data-rule nodes are matched against
				// all permission nodes, not the dimension's function permissions.
				Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
				// 取已设置数据规则的节点与全部权限节点相交
				List<String> nodes = new ArrayList<>(50);
				Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil()
						.getAssignPermCurInfoMap();
				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
				String curDimDataPermStr = curDataRule.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimDataPermStr)) {
					Set<String> setupNodes = new HashSet<>(8);
					Map<String, Map<String, Map<String, String>>> dataPermDetailMap = SerializationUtils
							.fromJsonString(curDimDataPermStr, Map.class);
					for (Map.Entry<String, Map<String, Map<String, String>>> dataPermDetail : dataPermDetailMap
							.entrySet()) {
						Map<String, Map<String, String>> value = dataPermDetail.getValue();
						if (CollectionUtils.isEmpty(value)) {
							continue;
						}
						Map<String, String> pgcache_datarule_map = value.get("pgcache_datarule");
						Map<String, String> pgcache_bddatarule_map = value.get("pgcache_bddatarule");
						if (CollectionUtils.isEmpty(pgcache_datarule_map)
								&& CollectionUtils.isEmpty(pgcache_bddatarule_map)) {
							continue;
						}
						setupNodes.add(dataPermDetail.getKey());
					}
					if (!CollectionUtils.isEmpty(setupNodes)) {
						Collection<String> values = allPermNodeInfoMap.values();
						for (String value : values) {
							String[] arr = value.split("    ");
							String appId = arr[5];
							String entityNum = arr[6];
							String entityKey = "entity#" + entityNum + "@" + appId;
							// Matched keys are removed from setupNodes so each node is added once
							// and the loop stops once every set-up node is found.
							if (setupNodes.remove(entityKey)) {
								nodes.add(value);
								// 如果setupNodes已遍历完，跳出循环
								if (setupNodes.isEmpty()) {
									break;
								}
							}
						}
					}
				}
				// 构建Tab最后设置过的节点
				rebuildTree("tree_datarule", nodes, false);
				Search dataRuleSearch = (Search) this.getControl("datarulesearchap");
				dataRuleSearch.setSearchKey("");
				getPageCache().removeBigObject("dataRuleTreeSearchMode");
			} else {
				String fieldPermSearchMode = getPageCache().getBigObject("dataRuleTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initDataRuleTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("user".equals(propName)) {
			// 切换用户
			if (oldValue == null) {
				// A null old value means the user field is being filled for the first time, which
				// is not a switch.
				return;
			} else if (newValue == null) {
				// 不允许为空，保留oldValue,避免控件值被清空
				this.getModel().setValue(propName, oldValue);
				this.getModel().setDataChanged(false);
			} else {
				Long newUserId = ((DynamicObject) newValue).getLong("id");
				String paramUserNum = ((DynamicObject) newValue).getString("number");
				FormShowParameter param = this.getView().getFormShowParameter();
				String pageId = this.getView().getPageId();
				// The page id's third pipe-separated part is the user id, and a new page id for
				// the chosen user is built by replacing only that part; a page id with fewer than
				// three parts fails here.
				String[] pageIdSplit = pageId.split("\\|");

				// 旧的用户id
				String oldUserId = pageIdSplit[2];
				// 新的pageId构建
				pageIdSplit[2] = String.valueOf(newUserId);
				String newPageId = String.join("|", pageIdSplit);
				IFormView newFv = this.getView().getViewNoPlugin(newPageId);
				// 如果存在，则直接close，再激活
				if (newFv != null) {
					this.getModel().setDataChanged(false);
					this.getView().close();
					newFv.activate();
					this.getView().sendFormAction(newFv);
				} else {
					// 如果不存在，则在当前页面打开新用户
					param.getOpenStyle().setShowType(ShowType.InCurrentForm);
					param.setPageId(newPageId);
					// 之前单据是编辑态，则需要释放互斥
					if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
						PermCommonUtil.releasOneMutex(oldUserId, "directassign", "bos_usergroup_user",
								"directassign");
					}
					// 获取互斥锁
					boolean require = PermCommonUtil.requireOneMutex(String.valueOf(newUserId), paramUserNum,
							"directassign", "bos_usergroup_user", "directassign", true, "default");
					// Acquiring the new user's mutex decides the page status: edit when it
					// succeeds, with its id cached for later release, and read-only with the mutex
					// message otherwise.
					if (require) {
						// 保存互斥参数
						this.getPageCache().put("mutext_mainObjId", String.valueOf(newUserId));
						this.getView().setStatus(OperationStatus.EDIT);
					} else {
						this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
						this.getView().setStatus(OperationStatus.VIEW);
					}
					// 设置userId参数
					param.setCustomParam("paramUserId", String.valueOf(newUserId));
					this.getView().showForm(param);
				}
			}

		}
	}

}
