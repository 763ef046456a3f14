/*
 * Edits the role assignments of one user across dimension types, in one of two layouts chosen by
 * the page-cache flag pgcache_isleftdim. In one layout dimensions are on the left and their roles
 * on the right; in the other, roles are on the left and their dimensions on the right.
 * afterBindData sets the user and calls init, which either builds the dimension tabs through
 * initDimTab or fills the left grid through loadLeftEntryData. Tab selection and left-row clicks
 * then fill the right grid through loadRightEntryData, which merges stored rows, edits cached by
 * the superclass and pending batch additions kept as type$id strings. Changing the user moves the
 * page to a new page id and swaps the edit lock; saving runs as a background task and writes a log
 * entry.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.plugin.MultiDimAssignPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Adds the user-specific parts to MultiDimAssignPermPlugin: the user picker, the role picker,
 * edit-lock handling on user change, task parameters and the save log. It also listens to its own
 * tab, row and toolbar events.
 */
@SdkInternal
public class UserAssignRoleMultiPlugin extends MultiDimAssignPermPlugin implements TabSelectListener,
		RowClickEventListener, ItemClickListener {

	/**
	 * Action id given to the role list form opened in itemClick; closedCallBack matches it to send
	 * the picked ids to addPropsToView.
	 */
	public static final String CLOSECALLBACK_ADDROLE = "closeCallBack_addRole";

	@Override
	public void initialize() {
		// Passes "role" to the superclass setup; the same word is used as the type prefix of
		// batch-add keys such as role$<id> below.
		initVariable("role");
		addListener();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit userF7 = this.getControl("user");
		// Before the user picker opens, the list filter and custom parameters built by
		// PermFormCommonUtil from the page cache replace the picker's own.
		userF7.addBeforeF7SelectListener(evt -> {
			// When ifDataChanged reports unsaved edits for this callback id the picker is
			// cancelled; the parameter copying below still runs.
			if (this.ifDataChanged("callbckid_user")) {
				evt.setCancel(true);
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			ListShowParameter lsp = PermFormCommonUtil.getUserF7ListShowParameter(this.getPageCache(), null);
			ListFilterParameter listFilterParameter = lsp.getListFilterParameter();
			listShowParameter.setListFilterParameter(listFilterParameter);
			Map<String, Object> customParams = lsp.getCustomParams();
			listShowParameter.setCustomParams(customParams);
		});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// paramUserId arrives as a string; when it is empty no user is preset and nothing is
		// loaded.
		String strUserId = (String) formShowParameter.getCustomParam("paramUserId");

		if (!StringUtils.isEmpty(strUserId)) {
			OperationStatus status = formShowParameter.getStatus();
			if (OperationStatus.EDIT.equals(status)) {
				// In edit status the user id is registered with UserHelper as being edited before
				// its data is loaded.
				UserHelper.addEditingPermUserId(Lists.newArrayList(strUserId));
			}
			// Long.valueOf parses the parameter, so a non-numeric value throws
			// NumberFormatException here.
			getModel().setValue("user", Long.valueOf(strUserId));
			this.getView().updateView("user");
			this.getView().updateView("number");
			this.getView().updateView("usertypes");
			// init runs only after the user is set, because it returns at once when the user field
			// is empty.
			init();
		}

	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// pgcache_skip is a one-shot flag set in loadLeftEntryData just before initDimTab selects
		// a tab; the event from that selection is ignored once and the flag is cleared.
		if ("true".equals(this.getPageCache().get("pgcache_skip"))) {
			this.getPageCache().remove("pgcache_skip");
			return;
		}

		Tab tab = (Tab) getCurControl("dimtab");
		String curCtrlType = tab.getCurrentTab();
		String curDimType = (String) getModel().getValue("dimtype");

		// When the selected tab key already equals dimtype, the shown data belongs to this tab and
		// nothing is reloaded.
		if (curCtrlType.equals(curDimType)) {
			return;
		}

		super.tabSelected(tabSelectEvent);

		// 根据维度模式重新加载表格数据
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		if (isLeftDim) {
			this.loadLeftEntryData();
		} else {
			// In role-left mode only the right dimension grid depends on the tab, so it is cleared
			// and refilled for the one selected role; with zero or several roles selected it stays
			// empty.
			this.getModel().deleteEntryData("right_dim_entry");
			EntryGrid eg = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);
			int[] selectRows = eg.getSelectRows();
			if (selectRows.length == 1) {
				int row = selectRows[0];
				DynamicObject roleObj = (DynamicObject) this.getModel().getValue(LEFT_PROP, row);
				String roleId = roleObj.getString("id");
				this.loadRightEntryData(roleId);
				// The include-sub-org and all-include/all-not-include columns are shown only on
				// the bos_org tab.
				this.getView()
						.setVisible("bos_org".equals(curCtrlType),
								new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
										PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
			}
		}
	}

	/**
	 * Refills the left grid for the current mode and then selects a first row so the right grid
	 * follows. In dimension-left mode the rows are dimension ids of the current tab; in role-left
	 * mode they are role ids, with no tab filter passed.
	 */
	private void loadLeftEntryData() {
		Tab tab = (Tab) this.getCurControl("dimtab");
		String curCtrlType = tab.getCurrentTab();
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		IDataModel dataModel = this.getModel();

		if (isLeftDim) {
			// 如果是左侧维度模式，则清除左右侧原有数据，重新加载左侧维度数据
			dataModel.deleteEntryData("left_dim_entry");
			dataModel.deleteEntryData(RIGHT_PROP_ENTRY);
			List<String> userAssignDims = this.getLeftEntryDataIds("role", curCtrlType);
			boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
			// For a single-org tab with no assigned dimensions, handleIfIsSingleOrg fills the grid
			// instead and the normal loading below is skipped.
			if (singleOrg && CollectionUtils.isEmpty(userAssignDims)) {
				handleIfIsSingleOrg(dataModel, curCtrlType);
				return;
			}
			List<Long> dimList = userAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());
			// dimList goes through removeUnChargeOrg before the name lookup, so whatever it
			// removes never reaches the grid.
			this.removeUnChargeOrg(curCtrlType, dimList);
			Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMapByDs(dimList, curCtrlType);
			dataModel.beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField("left_dimtype");
			vs.addField("left_dimnum");
			vs.addField("left_dimname");
			// Ids are deduplicated through a HashSet, so repeated ids give one row; row order
			// follows the set, not the source list.
			Set<Long> dimSet = new HashSet<>(dimList);
			for (Long dimId : dimSet) {
				DynamicObject dimObj = dimMap.get(dimId);
				// Ids with no entry in the lookup map are skipped rather than shown with a blank
				// name.
				if (null == dimObj) {
					continue;
				}
				vs.addRow(curCtrlType, dimId, dimObj.getString("name"));
			}
			((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("left_dim_entry", vs);
			// beginInit and endInit bracket the batch insert so the rows are created in one block
			// before the view is refreshed.
			dataModel.endInit();
			this.getView().updateView("left_dim_entry");
			selFirstRowInLeftEg();
		} else {
			dataModel.deleteEntryData(LEFT_PROP_ENTRY);
			dataModel.deleteEntryData("right_dim_entry");
			List<String> userAssignRoles = this.getLeftEntryDataIds("role", null);
			dataModel.beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField(LEFT_PROP);
			Set<String> userAssignRolesSet = new HashSet<>(userAssignRoles);
			for (String roleId : userAssignRolesSet) {
				vs.addRow(roleId);
			}
			((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
			dataModel.endInit();
			this.getView().updateView(LEFT_PROP_ENTRY);
			EntryGrid leftEg = (EntryGrid) getCurControl("left_entrygrid");
			// getCurControl with a *key name returns the entry key string of the current mode,
			// which is then used to count rows.
			int entryCount = this.getModel().getEntryRowCount((String) getCurControl("left_entrygridkey"));
			// 如果用户分配的角色不为空，默认将第一行数据选中并加载右侧数据
			if (entryCount > 0) {
				// Row 0 is selected and entryRowClick is called for it so the right side loads as
				// if the user had clicked the first role.
				leftEg.selectRows(0);
				leftEg.entryRowClick(0);
			} else {
				DynamicObject user = (DynamicObject) this.getModel().getValue("user");
				if (user == null) {
					return;
				}
				Long userId = user.getLong("id");
				// With no roles, the tabs are built from all of the user's dimension types;
				// pgcache_skip makes tabSelected return at once for the selection initDimTab
				// makes.
				this.getPageCache().put("pgcache_skip", "true");
				this.initDimTab(userId, null);
			}
		}
	}

	@Override
	protected void init() {
		super.init();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user == null) {
			return;
		}
		Long userId = user.getLong("id");
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		if (isLeftDim) {
			this.initDimTab(userId, null);
		} else {
			this.loadLeftEntryData();
		}

	}

	/**
	 * Rebuilds the dimension tab strip for the user, or for one role of the user when roleId is
	 * given, and selects the first tab. Types come from t_perm_userrole rows whose type is a
	 * ctrltype with fsystreefilter '1', from the role's own dimension types, or from the per-role
	 * list cached here in role-left mode.
	 */
	private void initDimTab(Long userId, String roleId) {
		Tab tab = (Tab) this.getCurControl("dimtab");
		// dimtype is cleared so the first tab selected below never equals it; otherwise
		// tabSelected would return early and load nothing.
		this.getModel().setValue("dimtype", null);
		// 先删除现有的所有tab
		this.delAllDimTabKeys();
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

		// 获取用户下被分配的所有类型
		List<String> dimTypes;
		// The cache key is the superclass prefix, "_" and roleId; with roleId null the key ends in
		// "_null".
		String roleHasDimTabKeys = this.getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
		// 左侧维度模式或缓存中没有该角色的页签时，从库中查询维度类型
		if (isLeftDim || StringUtils.isEmpty(roleHasDimTabKeys)) {
			String sql = "select distinct ur.fdimtype from t_perm_userrole ur "
					+ "join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ur.fuserid = ?";
			Object[] params = {userId};
			// With a roleId the query is narrowed to that role; both values are bound as
			// parameters.
			if (roleId != null) {
				sql += " and ur.froleid = ?";
				params = new Object[]{userId, roleId};
			}
			dimTypes = DB.query(DBRoute.permission, sql, params, (resultSet) -> {
				List<String> result = new ArrayList<>(10);
				while (resultSet.next()) {
					result.add(resultSet.getString("fdimtype"));
				}
				return result;
			});

			// A role with no stored rows for this user still gets tabs: the role's own dimension
			// types from PermRoleHelper minus bos_objecttype, or bos_org when it has none.
			if (dimTypes.isEmpty() && roleId != null) {
				Set<String> roleIdSet = new HashSet<>(1);
				roleIdSet.add(roleId);
				Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
				Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
				if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
					dimTypeSet.remove("bos_objecttype");
					dimTypes.addAll(dimTypeSet);
				} else {
					dimTypes.add("bos_org");
				}
			}
		} else {
			// The cached list is reused so types added by earlier batch additions for this role
			// keep their tabs on later clicks.
			dimTypes = SerializationUtils.fromJsonString(roleHasDimTabKeys, List.class);
		}

		// 如果是角色维度，需要处理批量添加的数据
		if (!isLeftDim) {
			String jsonMap = this.getPageCache().get("pgcache_batchAddDataMap");
			if (!StringUtils.isEmpty(jsonMap)) {
				Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
				assert roleId != null;
				for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
					String key = entry.getKey();
					List<String> roleBatchAddData = entry.getValue();
					// Only keys that contain both "role" and this role id contribute pending
					// additions to the tab list.
					if (key.contains("role") && ("$" + key + "$").contains("$" + roleId + "$") && roleBatchAddData != null) {
						for (String batchAddData : roleBatchAddData) {
							// batchAddData的格式为: dimType + "$" + dimId
							String batchAddDimType = batchAddData.split("\\$")[0];
							if (!dimTypes.contains(batchAddDimType)) {
								dimTypes.add(batchAddDimType);
							}
						}
					}
				}
			}
			// The merged list is cached per role and its key is handed to recordKeysWillBeDeleted.
			this.getPageCache().put(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId, SerializationUtils.toJsonString(dimTypes));
			recordKeysWillBeDeleted(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
		}

		List<String> allTabKeys = new ArrayList<>(10);
		// 如果用户下尚未分配任何维度角色，则默认展现组织维度
		List<Map<String, Object>> items = new ArrayList<>(10);
		// No types at all gives a single bos_org tab, so the form always shows at least one tab in
		// that case.
		if (dimTypes.isEmpty()) {
			TabPageAp tabPageAp = new TabPageAp();
			tabPageAp.setKey("bos_org");
			tabPageAp.setName(new LocaleString(
					ResManager.loadKDString("组织", "UserAssignRoleMultiPlugin_0", "bos-permission-formplugin", new Object[0])));
			items.add(tabPageAp.createControl());
			allTabKeys.add("bos_org");
		} else {
			// Tab order follows the query result, not dimTypes, and a type with no perm_ctrltype
			// row gets no tab; if none match, allTabKeys stays empty and no tab is selected.
			DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype", "bizobjectid,name",
					new QFilter[]{new QFilter("bizobjectid", "in", dimTypes)});
			for (DynamicObject dimObj : dimObjCol) {
				// 添加维度tab到tab集合
				String number = dimObj.getString("bizobjectid");
				String name = dimObj.getString("name");
				TabPageAp tabPageAp = new TabPageAp();
				tabPageAp.setKey(number);
				tabPageAp.setName(new LocaleString(name));
				items.add(tabPageAp.createControl());
				allTabKeys.add(number);
			}
		}
		tab.addControls(items);
		// pgcache_dimtabkeys holds, as JSON, the keys of the tabs now present.
		this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
		int size = allTabKeys.size();
		if (size > 0) {
			String firstTabKey = allTabKeys.get(0);
			tab.selectTab(firstTabKey);
			tab.activeTab(firstTabKey);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only changes of the user field are handled here; every other property is left to the
		// superclass.
		if ("user".equals(name)) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			Object oldValue = e.getChangeSet()[0].getOldValue();
			if (newValue != null) {
				// 切换用户场景
				Long newUserId = ((DynamicObject) newValue).getLong("id");
				String paramUserNum = ((DynamicObject) newValue).getString("number");
				FormShowParameter fsp = this.getView().getFormShowParameter();
				String pageId = this.getView().getPageId();
				// The page id is split on "|" and its third segment is read as the user id; e.g.
				// a|b|1001|c with new user 2002 becomes a|b|2002|c. If a page with that id is
				// already open, this page closes and that one is activated.
				String[] pageIdSplit = pageId.split("\\|");
				String oldUserId = pageIdSplit[2];
				pageIdSplit[2] = String.valueOf(newUserId);
				String newPageId = String.join("|", pageIdSplit);
				IFormView newFv = this.getView().getViewNoPlugin(newPageId);
				if (newFv != null) {
					this.getPageCache().remove("pgcache_dataChanged");
					this.getView().close();
					newFv.activate();
					this.getView().sendFormAction(newFv);
				} else {
					// Otherwise the show parameter is pointed at the current form with the new
					// page id.
					fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
					fsp.setPageId(newPageId);

					// 释放旧锁，申请新锁
					if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
						// The lock released is the user id stored in mutext_mainObjId when
						// present, else the id from the old page id, so a lock taken by an earlier
						// switch is the one released.
						String cachedMutexUserId = this.getPageCache().get("mutext_mainObjId");
						String releaseUserId = cachedMutexUserId != null ? cachedMutexUserId : oldUserId;
						PermCommonUtil.releasOneMutex(releaseUserId, "assignrole", "bos_usergroup_user", "assignrole");
					}
					// A lock is always requested for the new user; success stores its id for the
					// next release and sets edit status, failure shows the mutex message and sets
					// view status.
					boolean require = PermCommonUtil.requireOneMutex(String.valueOf(newUserId), paramUserNum, "assignrole",
							"bos_usergroup_user", "assignrole", true, "default");
					if (require) {
						this.getPageCache().put("mutext_mainObjId", String.valueOf(newUserId));
						this.getView().setStatus(OperationStatus.EDIT);
					} else {
						this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
						this.getView().setStatus(OperationStatus.VIEW);
					}
					// Pending changes of the old user are dropped and init reloads everything for
					// the new user.
					this.getPageCache().remove("pgcache_dataChanged");
					this.init();
				}
			} else {
				if (oldValue != null) {
					// Clearing the user is not kept: an empty new value is replaced by the old
					// one.
					this.getModel().setValue("user", oldValue);
				}
			}
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		Object source = evt.getSource();
		// Right grids are recognised by "right" in their key and ignored, so only left-grid clicks
		// drive the right side.
		if (!(source instanceof EntryGrid)) {
			return;
		}
		EntryGrid eg = (EntryGrid) source;
		String key = eg.getKey();
		if (key.contains("right")) {
			return;
		}

		// 先删除原有右侧数据
		this.getModel().deleteEntryData((String) this.getCurControl("right_entrygridkey"));
		int[] rows = eg.getSelectRows();
		int length = rows.length;
		if (PermCommonUtil.isEnableValidateTime()) {
			this.getView().setVisible(true, new String[]{PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime"});
		}
		// The right delete buttons are shown here and hidden again below when several rows are
		// selected.
		this.getView().setVisible(true, new String[]{"baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE});

		Tab tab = (Tab) getCurControl("dimtab");
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		// 没有选中任何数据，隐藏全部包含、全部不包含选项
		if (0 == length) {
			this.getView().setVisible(false,
					new String[]{PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
		} else if (1 == length) {
			// 左侧单选一行，加载右侧数据
			int row = rows[0];
			DynamicObject selLeftObj = (DynamicObject) this.getModel()
					.getValue((String) this.getCurControl("left_entrydatakey"), row);
			if (selLeftObj == null) {
				return;
			}
			// 如果是角色维度，右侧为维度；同时需要刷新维度页签;
			if (!isLeftDim) {
				DynamicObject user = (DynamicObject) this.getModel().getValue("user");
				if (user == null) {
					return;
				}
				Long userId = user.getLong("id");
				// Role-left: the tabs are rebuilt for the clicked role; the right dimension rows
				// follow the tab that gets selected.
				this.initDimTab(userId, selLeftObj.getString("id"));
			} else {
				// 如果是左侧维度，右侧为角色；加载右侧角色数据，组织维度时显示包含下级选项
				this.loadRightEntryData(selLeftObj.getLong("id") + "");
				String curCtrlType = tab.getCurrentTab();
				boolean isOrgDim = "bos_org".equals(curCtrlType);
				this.getView().setVisible(isOrgDim,
						new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
								PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
			}
		} else if (length > 1) {
			// 左侧选中多行，角色维度下维度页签只保留组织
			if (!isLeftDim) {
				this.getModel().setValue("dimtype", null);
				this.delAllDimTabKeys();
				List<Map<String, Object>> items = new ArrayList<>(10);
				TabPageAp tabPageAp = new TabPageAp();
				tabPageAp.setKey("bos_org");
				tabPageAp.setName(new LocaleString(
						ResManager.loadKDString("组织", "UserAssignRoleMultiPlugin_0", "bos-permission-formplugin", new Object[0])));
				items.add(tabPageAp.createControl());
				List<String> allTabKeys = new ArrayList<>(1);
				allTabKeys.add("bos_org");
				this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
				tab.addControls(items);
				tab.selectTab("bos_org");
				tab.activeTab("bos_org");
			}
			// 左侧选中多行，隐藏右侧相关字段和删除按钮
			this.getView()
					.setVisible(false,
							new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
									PROP_ALL_NOTINCLUDE, "dim_all_notinclude", "baritem_right_dim_delete",
									BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime"});
		}

		// 单组织时隐藏包含下级相关选项
		String curCtrlType = "bos_org";
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
		if (isSingleOrg) {
			this.getView().setVisible(false,
					new String[]{PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE});
		}
	}

	/**
	 * Fills the right grid for one left row. Rows cached by the superclass for this id take
	 * priority; otherwise stored rows are read. Pending batch additions then become INSERT rows or
	 * revive DELETE rows, the result is cached again, and only rows of the current dimtype not
	 * marked DELETE are shown.
	 */
	private void loadRightEntryData(String leftEntryDataId) {
		boolean isLeftDim =
				Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		String curDimType = (String) this.getModel().getValue("dimtype");
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user == null) {
			return;
		}
		Long userId = user.getLong("id");
		// defalueEndTime is the end time given to rows created or revived from batch additions.
		Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

		// Pending additions for this left id are strings like role$5 in dimension-left mode or
		// bos_org$100 in role-left mode.
		Set<String> batchAddDataSet =
				this.getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);

		// A non-empty list means this left row was already loaded, so its edited state is used
		// instead of the database.
		List<DimUserEdit> dimUserEdits = this.getLoadedAndModifiedDataByLeftId(leftEntryDataId);
		boolean needToSearchDb = true;

		// 排除HR数据
		Set<String> excludeHRRoleIds = PermRoleHelper.getExcludeHRRoleIds();

		// 如果缓存中没有左侧数据，从库中查询数据
		if (dimUserEdits.isEmpty()) {
			String delDimIds = this.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
			if (StringUtils.isNotEmpty(delDimIds)) {
				List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
				// The key mirrors the batch-add format. A listed key means this row's data was
				// deleted without being loaded, so the database is not read and an empty list is
				// cached for it.
				String key = isLeftDim ? curDimType + "$" + leftEntryDataId : "role$" + leftEntryDataId;
				if (delLeftIdsList.contains(key)) {
					needToSearchDb = false;
					this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
				}
			}
			List<PermUserRole> permUserRoleList = null;
			if (needToSearchDb) {
				Long countByUserId = OrgUserHelper.getCountByUserId(userId, curDimType);
				// Above ONEDIM_USERROLE_MAXNUM assignments for this type, a tip shows for 5000 ms,
				// save is disabled and the method returns without caching anything.
				if (countByUserId > PermHelperConst.ONEDIM_USERROLE_MAXNUM) {
					this.getView().showTipNotification(
							ConstantsHelper.getOneDimUserRoleTooMuchDesc("user", curDimType), 5000);
					this.getView().setEnable(Boolean.FALSE, new String[]{"baritem_save"});
					return;
				}
				if (isLeftDim) {
					List<Long> dimIdList = new ArrayList<>(1);
					dimIdList.add(Long.valueOf(leftEntryDataId));
					permUserRoleList = OrgUserHelper.getByUserAndDim(userId, dimIdList, curDimType);
				} else {
					// Role-left reads all of the user's rows for the role across every dimension
					// type; the filtering by type happens when rows are displayed.
					StringBuilder sql = new StringBuilder("select a.fdimtype, a.fisincludesuborg, a.forgid, a.fstarttime, a.fendtime ");
					sql.append(" from t_perm_userrole a");
					sql.append(" inner join t_perm_role b on a.froleid = b.fid ");
					sql.append(" where a.fuserid = ? and a.froleid = ? ");
					Object[] params = new Object[]{userId, leftEntryDataId};
					permUserRoleList = DB.query(DBRoute.permission, sql.toString(), params, rs -> {
						List<PermUserRole> result = new ArrayList<>(10);
						while (rs.next()) {
							PermUserRole permUserRole = new PermUserRole();
							permUserRole.setFroleid(leftEntryDataId);
							permUserRole.setFdimtype(rs.getString("fdimtype"));
							permUserRole.setFisincludesuborg(rs.getString("fisincludesuborg"));
							permUserRole.setFuserid(userId);
							permUserRole.setForgid(rs.getLong("forgid"));
							// Timestamps are copied into java.util.Date; a null column stays null.
							permUserRole.setFstarttime(null == rs.getTimestamp("fstarttime") ? null : new Date(
									rs.getTimestamp("fstarttime").getTime()));
							permUserRole.setFendtime(null == rs.getTimestamp("fendtime") ? null : new Date(rs
									.getTimestamp("fendtime").getTime()));
							result.add(permUserRole);
						}
						return result;
					});
				}
			}

			// 如果数据库中没有数据且没有批量添加的数据，不继续往下执行
			if ((permUserRoleList == null || permUserRoleList.isEmpty()) && batchAddDataSet.isEmpty()) {
				this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
				return;
			}

			if (permUserRoleList != null) {
				for (PermUserRole permUserRole : permUserRoleList) {
					DimUserEdit dimUserEdit = new DimUserEdit();
					Long dimId = permUserRole.getForgid();
					dimUserEdit.setDimId(dimId);
					String roleId = permUserRole.getFroleid();
					// 排除HR数据
					if (excludeHRRoleIds.contains(roleId)) {
						continue;
					}
					dimUserEdit.setRoleId(roleId);
					dimUserEdit.setIncludeSub("1".equals(permUserRole.getFisincludesuborg()));
					dimUserEdit.setStartTime(permUserRole.getFstarttime());
					dimUserEdit.setEndTime(permUserRole.getFendtime());
					// NONE marks a row read from storage and not yet edited.
					dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
					dimUserEdit.setDimType(permUserRole.getFdimtype());
					dimUserEdits.add(dimUserEdit);
					// A pending addition that already exists is removed so it is not inserted
					// twice; e.g. in role-left mode with dimtype bos_org, stored dimension 100
					// removes bos_org$100.
					if (isLeftDim) {
						// 如果是分配维度模式，按角色移除已加载的批量添加数据
						batchAddDataSet.remove("role$" + roleId);
					} else {
						batchAddDataSet.remove(permUserRole.getFdimtype() + "$" + dimId);
					}
				}
			}
		} else if (!batchAddDataSet.isEmpty()) {
			// 跟原有未删除的数据比对，如果在原数据中存在，则更新状态，如果没有则添加新的数据实体
			for (DimUserEdit dimUserEdit : dimUserEdits) {
				DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
				String loadedData;
				if (isLeftDim) {
					String roleId = dimUserEdit.getRoleId();
					loadedData = "role$" + roleId;
				} else {
					String dimType = dimUserEdit.getDimType();
					Long dimId = dimUserEdit.getDimId();
					loadedData = dimType + "$" + dimId;
				}
				// A cached row matching a pending addition uses up that addition; if the row was
				// DELETE it is revived as UPDATE with include-sub off, no start time and the
				// default end time. A match in any other status is left unchanged.
				if (batchAddDataSet.remove(loadedData) && DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
					dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
					dimUserEdit.setIncludeSub(false);
					dimUserEdit.setStartTime(null);
					dimUserEdit.setEndTime(defalueEndTime);
				}
			}
		}

		// 将剩下的批量添加数据，添加进入实体集合
		for (String addData : batchAddDataSet) {
			DimUserEdit dimUserEdit = new DimUserEdit();
			String[] split = addData.split("\\$");
			if (isLeftDim) {
				dimUserEdit.setDimId(Long.valueOf(leftEntryDataId));
				dimUserEdit.setRoleId(split[1]);
				dimUserEdit.setDimType(curDimType);
			} else {
				dimUserEdit.setDimId(Long.valueOf(split[1]));
				dimUserEdit.setRoleId(leftEntryDataId);
				dimUserEdit.setDimType(split[0]);
			}
			// 排除HR数据
			if (excludeHRRoleIds.contains(dimUserEdit.getRoleId())) {
				continue;
			}
			dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
			dimUserEdit.setEndTime(defalueEndTime);
			dimUserEdits.add(dimUserEdit);
		}

		// The limit is checked again on every path, including cached rows that skipped the first
		// check; over it the list is emptied, so an empty list is cached and nothing is shown.
		Long countByUserId = OrgUserHelper.getCountByUserId(userId, curDimType);
		if (countByUserId > PermHelperConst.ONEDIM_USERROLE_MAXNUM) {
			this.getView().showTipNotification(ConstantsHelper.getOneDimUserRoleTooMuchDesc("user", curDimType),
					5000);
			this.getView().setEnable(Boolean.FALSE, new String[]{"baritem_save"});
			dimUserEdits.clear();
		}

		this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
		if (dimUserEdits.isEmpty()) {
			return;
		}
		this.getModel().beginInit();
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		TableValueSetter vs = new TableValueSetter();
		// tempSet keeps only the first row per role id, or per dimension id below, so duplicates
		// from cache and database show once.
		Set<Object> tempSet = new HashSet<>(dimUserEdits.size());
		// 如果是维度分配，右侧是角色，列包括 角色；子组织；(生效日期；失效日期)
		if (isLeftDim) {
			vs.addField(RIGHT_PROP);
			vs.addField(PROP_INCLUDESUBORG);
			if (enableValidateTime) {
				vs.addField(PROP_STARTTIME);
				vs.addField(PROP_ENDTIME);
			}
			for (DimUserEdit dimUserEdit : dimUserEdits) {
				DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
				String dimType = dimUserEdit.getDimType();
				if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType)) {
					continue;
				}
				String roleId = dimUserEdit.getRoleId();
				if (!tempSet.add(roleId)) {
					continue;
				}
				Boolean includeSub = dimUserEdit.getIncludeSub();
				if (enableValidateTime) {
					Date startTime = dimUserEdit.getStartTime();
					Date endTime = dimUserEdit.getEndTime();
					vs.addRow(roleId, includeSub, startTime, endTime);
				} else {
					vs.addRow(roleId, includeSub);
				}
			}
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
			this.getModel().endInit();
			this.getView().updateView(RIGHT_PROP_ENTRY);
		} else {
			// 如果是角色分配，右侧是维度，列包括 类型；编码；名称；子组织；(生效日期；失效日期)
			vs.addField("right_dimtype");
			vs.addField("right_dimnum");
			vs.addField("right_dimname");
			vs.addField("dim_includesuborg");
			if (enableValidateTime) {
				vs.addField("dim_starttime");
				vs.addField("dim_endtime");
			}
			// A null list from getAdminChargeOrgAndBizUnit means no restriction; otherwise
			// dimensions outside it are not shown, though they stay in the cached list.
			List<Long> hasPermOrgs = getAdminChargeOrgAndBizUnit(curDimType);
			for (DimUserEdit dimUserEdit : dimUserEdits) {
				DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
				String dimType = dimUserEdit.getDimType();
				if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType)) {
					continue;
				}
				Long dimId = dimUserEdit.getDimId();
				if (!tempSet.add(dimId)) {
					continue;
				}
				if (hasPermOrgs != null && !hasPermOrgs.contains(dimId)) {
					continue;
				}
				List<Long> dimIdList = new ArrayList<>(1);
				dimIdList.add(dimId);
				// Each dimension is looked up on its own; ids with no Dim are not shown.
				Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
				Dim dim = dimMap.get(dimId);
				if (dim == null) {
					continue;
				}
				Boolean includeSub = dimUserEdit.getIncludeSub();
				if (enableValidateTime) {
					Date startTime = dimUserEdit.getStartTime();
					Date endTime = dimUserEdit.getEndTime();
					vs.addRow(curDimType, dimId, dim.getDimName(), includeSub, startTime, endTime);
				} else {
					vs.addRow(curDimType, dimId, dim.getDimName(), includeSub);
				}
			}
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("right_dim_entry", vs);
			this.getModel().endInit();
			this.getView().updateView("right_dim_entry");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
			// validateOrGetCurData returns null to stop, or the ids already present, which the
			// role list then excludes.
			Set<String> curData = this.validateOrGetCurData();
			if (curData != null) {
				ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_role", true, 0);
				lsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addRole"));
				List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
				// Only enabled roles not already present can be picked.
				QFilter qFilter = new QFilter("id", "not in", curData).and("enable", "=", Boolean.TRUE);
				qFilters.add(qFilter);

				// 自定义缓存中保存的角色Id过滤语句
				String roleQFilterCache = this.getPageCache().get("CustomQFilter_RoleIds");
				// A serialized QFilter in CustomQFilter_RoleIds takes priority over the plain id
				// list in CustomFilter_RoleIds; only one of the two is applied.
				if (StringUtils.isNotEmpty(roleQFilterCache)) {
					QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
					qFilters.add(roleQFilter);
				} else {
					String customRoleIds = this.getPageCache().get("CustomFilter_RoleIds");
					if (StringUtils.isNotEmpty(customRoleIds)) {
						List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
						if (!CollectionUtils.isEmpty(strRoleIdList)) {
							qFilters.add(new QFilter("id", "in", strRoleIdList));
						}
					}
				}

				this.getView().showForm(lsp);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (CLOSECALLBACK_ADDROLE.equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
			if (!(returnData instanceof ListSelectedRowCollection)) {
				return;
			}
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
			int size = lsrc.size();
			// Picked keys become strings in pick order with duplicates dropped; the data-changed
			// flag is set before the rows are added.
			Set<String> selIdSet = new LinkedHashSet<>(size);
			for (ListSelectedRow listSelectedRow : lsrc) {
				Object pkValue = listSelectedRow.getPrimaryKeyValue();
				selIdSet.add(pkValue + "");
			}
			this.getPageCache().put("pgcache_dataChanged", "true");

			if (CLOSECALLBACK_ADDROLE.equals(actionId)) {
				this.addPropsToView(selIdSet);
			} else {
				this.addDimsToView(selIdSet);
			}
		} else if (Objects.equals(actionId, "taskcloseback")) {
			// Results of the background save task are passed to taskCallBack.
			this.taskCallBack(closedCallBackEvent.getReturnData());
		}
	}

	@Override
	protected boolean validateBeforeSave() {
		if (!super.validateBeforeSave()) {
			return false;
		}
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		// A missing user, or one with id 0, passes without the enable check.
		if (null == user || Objects.equals(Long.valueOf(0L), user.getLong("id"))) {
			return true;
		}
		// checkUserEnable is given the disabled-user message to report when the user's status
		// blocks the save.
		PermCommonUtil.checkUserEnable(user.getLong("id"), ResManager.loadKDString("该用户使用状态已被禁用，保存失败。",
				"UserGroupTreeListPlugin_47", "bos-permission-formplugin", new Object[0]));
		return true;
	}

	@Override
	protected String getJobName() {
		return ResManager.loadKDString("用户分配通用角色", "UserAssignRoleMultiPlugin_2", "bos-permission-formplugin", new Object[0]);
	}

	@Override
	protected LocaleString getJobNameLocaleString() {
		return ResManager.getLocaleString("用户分配通用角色","UserAssignRoleMultiPlugin_2", "bos-permission-formplugin");
	}

	@Override
	protected Map<String, Object> getTaskParameters() {
		// Without a user no parameters are built, so null is returned instead of the superclass
		// map.
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user == null) {
			return null;
		}
		// The user id, number and name are added to the superclass parameters for the task class
		// named below.
		Map<String, Object> params = super.getTaskParameters();
		String userId = user.getPkValue() + "";
		String userNumber = user.getString("number");
		String userName = user.getString("name");
		params.put("userId", userId);
		params.put("userNumber", userNumber);
		params.put("userName", userName);
		return params;
	}

	@Override
	protected String getTaskClassName() {
		return "kd.bos.permission.formplugin.task.UserAssignRoleMultiTask";
	}

	@Override
	protected void addSavePermLog() {
		// Writes one save log entry: the bridges carry the name and description templates, and
		// opDescParam fills %1$s with the name, %2$s with the id and %3$s with the operation.
		String opName = getJobName();
		IDataModel dataModel = this.getModel();
		DynamicObject user = (DynamicObject) dataModel.getValue("user");
		String userId = user.getPkValue() + "";
		String userName = user.getString("name");
		String userNumber = user.getString("number");
		String formNum = dataModel.getDataEntityType().getName();
		String curLogAppId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
		MultiLangEnumBridge opNameLangEnumBridge =
				new MultiLangEnumBridge("用户分配通用角色", "UserAssignRoleMultiPlugin_2", "bos-permission-formplugin");
		MultiLangEnumBridge opDescLangEnumBridge =
				new MultiLangEnumBridge("对用户：%1$s (id = %2$s) %3$s，操作成功。", "UserAssignRoleMultiPlugin_5", "bos-permission-formplugin");
		String[] opDescParam = new String[]{userName, userId, opName};
		// oldOpDescription is the same description already formatted in the current language.
		String oldOpDescription =
				String.format(ResManager.loadKDString("对用户：%1$s (id = %2$s) %3$s，操作成功。", "UserAssignRoleMultiPlugin_5", "bos-permission-formplugin", new Object[0]),
						userName, userId, opName);
		PermCommonUtil.addLog(null, null, formNum, userNumber, "1", "save", opNameLangEnumBridge, opDescLangEnumBridge,
				opDescParam, oldOpDescription, null, null, curLogAppId);
	}
}
