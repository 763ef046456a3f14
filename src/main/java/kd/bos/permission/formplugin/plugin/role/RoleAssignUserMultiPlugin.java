/*
 * Edits which users a role is assigned to, per business dimension type, in one of two layouts
 * picked by the page-cache flag "pgcache_isleftdim": dimension members on the left with users on
 * the right, or users on the left with dimension members on the right. The "dimtab" tabs choose
 * the current dimension type, which is kept in the model field "dimtype". Clicking a single left
 * row builds the right grid by merging database assignments, edits already cached and pending
 * batch-added items into DimUserEdit records. Those edits stay in page-cache entries until the
 * "donothing_save2" operation receives them as option variables. Changing the role re-keys the
 * page id and moves the edit lock to the new role.
 */
package kd.bos.permission.formplugin.plugin.role;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.OperateOption;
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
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
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Registered for tab selection, grid row clicks and toolbar clicks; most handlers first read
 * "pgcache_isleftdim" to decide which layout they are serving.
 */
@SdkInternal
public class RoleAssignUserMultiPlugin extends MultiDimAssignPermPlugin implements TabSelectListener,
        RowClickEventListener, ItemClickListener {

    /**
     * Action id given to the user selection list's close callback; closedCallBack matches it to
     * send the chosen user ids to addPropsToView.
     */
    protected final static String CLOSECALLBACK_ADDUSER = "closeCallBack_addUser";

    @Override
    public void initialize() {
        // Passes "user" as the assigned-object kind to the inherited setup; the same literal is
        // the prefix of user entries ("user$" + id) in the batch-add data handled below.
        this.initVariable("user");
        this.addListener();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The role arrives only through the custom parameter "roleId"; without it nothing is
        // loaded here and the form waits for a role to be picked.
        String roleId = (String)formShowParameter.getCustomParam("roleId");
        if (!StringUtils.isEmpty(roleId)) {
            // Both "role" and "rolename" are refreshed because the displayed name comes from the
            // role value just set; init then builds tabs and grids for that role.
            this.getModel().setValue("role", roleId);
            this.getView().updateView("role");
            this.getView().updateView("rolename");
            init();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        // One-shot flag set by loadLeftEntryData just before it rebuilds the tabs; it is removed
        // on first use so only the tab selection caused by that rebuild is ignored, with neither
        // the base handler nor any reload running.
        if ("true".equals(this.getPageCache().get("pgcache_skip"))) {
            this.getPageCache().remove("pgcache_skip");
            return;
        }
        Tab tab = (Tab)this.getCurControl("dimtab");
        // 获取当前选择的tab页维度
        String curCtrlType = tab.getCurrentTab();

        String curDimType = (String)this.getModel().getValue("dimtype");

        // 避免重复刷新tab
        if (curCtrlType.equals(curDimType) && !this.getLoadedAndModifiedDataMap().isEmpty()) {
            return;
        }
        super.tabSelected(tabSelectEvent);
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // In the dimension-on-left layout a new tab means a new dimension type, so the left grid
        // of members is rebuilt for it.
        if (isLeftDim) {
            this.loadLeftEntryData();
        }
        else {
            // In the user-on-left layout the right dimension grid is cleared and refilled only
            // when exactly one user is selected; with zero or several selected it stays empty.
            this.getModel().deleteEntryData("right_dim_entry");
            EntryGrid eg = (EntryGrid)this.getControl(LEFT_PROP_ENTRY);
            int selectRows[] = eg.getSelectRows();
            if (selectRows.length == 1) {
                int row = selectRows[0];
                DynamicObject userObj = (DynamicObject)this.getModel().getValue(LEFT_PROP, row);
                long userId = userObj.getLong("id");
                this.loadRightEntryData(userId);

                // The include-sub-org column and the all-include and all-not-include buttons only
                // make sense for the "bos_org" tab, so they are shown for it and hidden for every
                // other type.
                this.getView().setVisible("bos_org".equals(curCtrlType),
                        new String[] {PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE,
                                "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
            }
        }
    }

    /**
     * Rebuilds the left grid for the current layout: dimension members assigned under the current
     * tab type, or users assigned to the role; it then selects the first row so the right side
     * follows.
     */
    private void loadLeftEntryData() {
        Tab tab = (Tab)this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        IDataModel dataModel = this.getModel();
        if (isLeftDim) {
            // The right grid is also cleared because its rows belonged to the left row that is
            // being removed.
            dataModel.deleteEntryData("left_dim_entry");
            // 清空右边的数据
            dataModel.deleteEntryData(RIGHT_PROP_ENTRY);
            // Ids of dimension members with user assignments of the current tab type; they come
            // back as strings and are converted to Long below, so a non-numeric id throws
            // NumberFormatException.
            List<String> roleAssignDims = this.getLeftEntryDataIds("user", curCtrlType);
            boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // A single-organization setup with no assignments is handed to handleIfIsSingleOrg and
            // skips the grid build entirely.
            if (singleOrg && CollectionUtils.isEmpty(roleAssignDims)) {
                this.handleIfIsSingleOrg(dataModel, curCtrlType);
                return;
            }
            List<Long> dimIdList = roleAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());

            // 移除管理员未管辖的组织数据
            this.removeUnChargeOrg(curCtrlType, dimIdList);

            // Member records are fetched in one call; ids with no record, such as members removed
            // elsewhere, are skipped in the loop rather than shown blank.
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMapByDs(dimIdList, curCtrlType);
            // beginInit and endInit bracket the batch row creation, and the view is refreshed only
            // after endInit.
            dataModel.beginInit();

            TableValueSetter vs = new TableValueSetter();

            vs.addField("left_dimtype");
            vs.addField("left_dimnum");
            vs.addField("left_dimname");

            // 数据需要去重
            Set<Long> dimIdSet = new LinkedHashSet<>(dimIdList);
            for (Long dimId : dimIdSet) {
                DynamicObject dimObj = dimMap.get(dimId);
                if (null == dimObj) {
                    continue;
                }
                // Values follow the addField order: type, then the id into "left_dimnum", then the
                // member name.
                vs.addRow(new Object[] {curCtrlType, dimId, dimObj.getString("name")});
            }
            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("left_dim_entry", vs);
            dataModel.endInit();
            this.getView().updateView("left_dim_entry");

            // 默认选择选中第一行
            this.selFirstRowInLeftEg();
        }
        else {
            dataModel.deleteEntryData(LEFT_PROP_ENTRY);
            dataModel.deleteEntryData("right_dim_entry");

            // A null dimension type asks for users assigned under any type, so each user appears
            // once whatever dimensions they hold.
            List<String> roleAssignUsers = this.getLeftEntryDataIds("user", null);
            // 数据需要去重
            Set<Long> roleAssignUsersSet = roleAssignUsers.stream().map(Long::valueOf).collect(Collectors.toSet());
            // When only admin-charged data may be shown, users outside the admin's charge list are
            // dropped; a null list means no restriction is applied.
            if (PermCommonUtil.isEnableJustShowAdminCharged()) {
                List<Long> chargeUserList = this.getAdminChargeUser();
                if (chargeUserList != null) {
                    roleAssignUsersSet.removeIf(k -> !chargeUserList.contains(k));
                }
            }
            Map<Object, DynamicObject> userMap = UserHelper.getUserDynMap(roleAssignUsersSet);

            dataModel.beginInit();

            TableValueSetter vs = new TableValueSetter();
            vs.addField(LEFT_PROP);

            // Users with no record in userMap are skipped, so the grid only holds users that still
            // resolve.
            for (Long userId : roleAssignUsersSet) {
                DynamicObject user = userMap.get(userId);
                if (null == user) {
                    continue;
                }
                vs.addRow(new Object[] {userId});
            }
            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
            dataModel.endInit();
            this.getView().updateView(LEFT_PROP_ENTRY);

            // Grid key and entry key are looked up through getCurControl, so this code works with
            // whichever left grid the layout uses.
            EntryGrid leftEg = (EntryGrid)this.getCurControl("left_entrygrid");
            int entryCount = this.getModel().getEntryRowCount((String)this.getCurControl("left_entrygridkey"));
            // Selecting and then firing a row click on row 0 makes entryRowClick rebuild the tabs
            // for that user, as if the user had clicked it.
            if (entryCount > 0) {
                leftEg.selectRows(0);
                leftEg.entryRowClick(0);
            }
            else {
                // With no users the tabs are built for the whole role; "pgcache_skip" is set first
                // so the tab selection fired by that rebuild does not reach the base handler or
                // any reload.
                DynamicObject role = (DynamicObject)this.getModel().getValue("role");
                if (role == null) {
                    return;
                }
                String roleId = role.getString("id");
                this.getPageCache().put("pgcache_skip", "true");
                this.initDimTab(roleId, null);
            }
        }
    }

    /**
     * Base init runs first; with no role nothing more loads, otherwise the dimension layout builds
     * tabs first (its tab selection then fills the left grid) while the user layout fills the left
     * grid first (its first-row click then builds the tabs).
     */
    @Override
    protected void init()
    {
        super.init();
        DynamicObject role = (DynamicObject)this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        if (isLeftDim) {
            this.initDimTab(roleId, null);
        }
        else {
            this.loadLeftEntryData();
        }
    }

    /**
     * 加载对应角色、用户分配的维度
     * @param userId 为null时，查询该角色下所有用户分配的维度（可能有多个）
     */
    private void initDimTab(String roleId, Long userId) {
        // 用户默认，选择第一个维度
        Tab tab = (Tab)this.getCurControl("dimtab");
        // Clearing "dimtype" makes the "same tab again" check in tabSelected fail, so the first
        // tab selected after the rebuild always refreshes.
        this.getModel().setValue("dimtype", null);

        // Existing tab pages are removed before new ones are added, so repeated calls never stack
        // duplicate tabs.
        this.delAllDimTabKeys();

        List<String> dimTypes = new ArrayList<>(10);

        // 如果已缓存该用户的维度tab页, 使用之前的缓存
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // Tab lists are cached per user under the key prefix plus "_" plus the user id; a null
        // user id gives a key ending in "_null", which serves the whole-role list.
        String userHasDimTabKeys = this.getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + userId);
        // A cached tab list is reused only in the user layout; the dimension layout always
        // recomputes it.
        if (!isLeftDim && StringUtils.isNotEmpty(userHasDimTabKeys)) {
            dimTypes = SerializationUtils.fromJsonString(userHasDimTabKeys, List.class);
        }
        else {
            Set<String> roleIdSet = new HashSet<>(1);
            roleIdSet.add(roleId);

            Set<Long> userIdSet = new HashSet<>(1);
            if (userId != null) {
                userIdSet.add(userId);
            }

            // 如果用户已经分配到业务维里面，优先使用已经存在的维度
            String sql = "select distinct ur.fdimtype from t_perm_userrole ur "
                    + "join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') "
                    + "where ur.froleid = ?";
            // The role id is always bound; the user condition and its second parameter are added
            // only when a user is given, so the two parameter arrays match the two SQL forms.
            Object[] params = new Object[] {roleId};
            if (userId != null) {
                sql += " and ur.fuserid = ?";
                params = new Object[] {roleId, userId};
            }
            // Yields the distinct dimension types already used by this role's (and user's)
            // assignments, limited to control types whose fsystreefilter is '1'.
            Set<String> dimtypeSetByAssined = DB.query(DBRoute.permission, sql, params, resultSet -> {
                Set<String> result = new HashSet<>(10);
                while (resultSet.next()) {
                    result.add(resultSet.getString("fdimtype"));
                }
                return result;
            });

            // With no existing assignments, tabs fall back to the role's configured dimension
            // types, keeping only types in the valid control-type map queried with filter "1" and
            // always leaving out "bos_objecttype"; a role with no configured types gets "bos_org".
            if (dimtypeSetByAssined == null || dimtypeSetByAssined.isEmpty()) {
                Map<String, Set<String>> roleDimTypeSetMap =
                        PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
                Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
                if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
                    Map<String, PermCtrlType> curValidEntPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(
                            new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, null, null));
                    Set<String> sysTreeFilterDimTypes = curValidEntPermCtrlTypeMap.keySet();
                    for (String dimType: dimTypeSet) {
                        if ("bos_objecttype".equals(dimType) || !sysTreeFilterDimTypes.contains(dimType)) {
                            continue;
                        }
                        dimTypes.add(dimType);
                    }
                }
                else {
                    dimTypes.add("bos_org");
                }
            }
            else {
                dimTypes.addAll(dimtypeSetByAssined);
            }
        }

        // Only the user layout adds tabs for batch-added data, since there the right side holds
        // dimension members whose types may not be assigned yet.
        if (!isLeftDim) {
            // 如果批量新增保存过, 需要创建相应的tab
            String jsonMap = this.getPageCache().get("pgcache_batchAddDataMap");
            if (!StringUtils.isEmpty(jsonMap)) {
                // Entries are "dimtype$dimId" strings under keys that contain "user" and the user
                // id, for example "bos_org$100" adds the "bos_org" tab if it is missing.
                Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> userBatchAddData = entry.getValue();
                    if (key.contains("user") && Arrays.asList(key.split("\\D+")).contains(userId + "")
                            && userBatchAddData != null) {
                        for (String batchAddData : userBatchAddData) {
                            String batchAddDimType = batchAddData.split("\\$")[0];
                            if (!dimTypes.contains(batchAddDimType)) {
                                dimTypes.add(batchAddDimType);
                            }
                        }
                    }
                }
            }

            String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + userId;
            // The merged list is cached for reuse on the next click of the same user, and the key
            // is registered through recordKeysWillBeDeleted.
            this.getPageCache().put(pgCacheKey, SerializationUtils.toJsonString(dimTypes));
            this.recordKeysWillBeDeleted(pgCacheKey);
        }

        List<String> allTabKeys = new ArrayList<>(10);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // 加载对应角色用户分配的业务维
        if (dimTypes.isEmpty()) {
            //  如果角色下未设置业务维, 需要添加默认业务维: 组织
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(
                    ResManager.loadKDString("组织", "RoleAssignUserMultiPlugin_0", "bos-permission-formplugin")));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        }
        else {
            // Tab order follows the query result, not dimTypes, and a type with no "perm_ctrltype"
            // row gets no tab at all.
            DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype", "bizobjectid,name",
                    new QFilter[] {new QFilter("bizobjectid", "in", dimTypes)});

            for (DynamicObject dimObj : dimObjCol) {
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
        // All tab keys are stored as JSON in "pgcache_dimtabkeys"; delAllDimTabKeys is called at
        // the start of the next rebuild.
        this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));

        // 选中第一个业务维tab页
        int size = allTabKeys.size();
        // The first tab is selected and activated so a current dimension type always exists after
        // a rebuild.
        if (size > 0) {
            String firstTabKey = allTabKeys.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("role".equals(name)) {
            // Only the first change-set entry is read, since the role is a single header field.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (newValue != null) {
                String newRoleId = ((DynamicObject)newValue).getString("id");
                FormShowParameter fsp = this.getView().getFormShowParameter();
                String pageId = this.getView().getPageId();
                // The first "-" segment of the page id is the role id; swapping it, for example
                // "r1-x" with new role "r2" gives "r2-x", yields the page id the new role's view
                // would have.
                String[] pageIdSplit = pageId.split("-");
                // pageid的第一部分是对应角色的id
                String oldRoleId = pageIdSplit[0];
                pageIdSplit[0] = newRoleId;
                String newPageId = String.join("-", pageIdSplit);
                // If a view for the new role is already open, this view closes and that one is
                // activated; "pgcache_dataChanged" is removed first so this page's change flag
                // does not apply to the close.
                final IFormView newFv = this.getView().getViewNoPlugin(newPageId);

                if (newFv != null) {
                    this.getPageCache().remove("pgcache_dataChanged");
                    this.getView().close();
                    newFv.activate();
                    this.getView().sendFormAction(newFv);
                }
                else {
                    // Otherwise this view is reused: its show parameter gets the new page id and
                    // the data reloads in place.
                    fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    fsp.setPageId(newPageId);
                    // 编辑状态下先释放原角色的互斥锁
                    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                        // 如果已存在互斥锁key, 则使用mutext_mainObjId, 否则使用原来的oldRoleId
                        String cachedMutexRoleId = this.getPageCache().get("mutext_mainObjId");
                        // The lock released is the role id recorded when a lock was last taken,
                        // falling back to the role id in the page id when none was cached.
                        String releaseRoleId = cachedMutexRoleId != null ? cachedMutexRoleId : oldRoleId;
                        PermCommonUtil.releasOneMutex(releaseRoleId, "donothing_roleassignorguser", "perm_role",
                                "donothing_roleassignorguser");
                    }

                    // The role number is passed when taking the lock; a role that cannot be loaded
                    // gives an empty number.
                    DynamicObject dyn = BusinessDataServiceHelper.loadSingle(newRoleId, "perm_role", "number");
                    String dataObjNumber = null == dyn ? "" : dyn.getString("number");
                    boolean require = PermCommonUtil.requireOneMutex(newRoleId, dataObjNumber,
                            "donothing_roleassignorguser", "perm_role", "donothing_roleassignorguser", true, "default");
                    // A granted lock is cached for the next release and allows editing; a refused
                    // one shows the lock message and drops the view to read-only, and init reloads
                    // either way.
                    if (require) {
                        // 缓存加锁成功的角色id
                        this.getPageCache().put("mutext_mainObjId", newRoleId);
                        this.getView().setStatus(OperationStatus.EDIT);
                    }
                    else {
                        this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                        this.getView().setStatus(OperationStatus.VIEW);
                    }
                    this.init();
                }
            }
            else {
                // 角色字段不能为空
                if (oldValue != null) {
                    // Clearing the role is undone by writing the old value back; if there was no
                    // old value the field stays empty.
                    getModel().setValue("role", oldValue);
                }
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid)source;
            String key = eg.getKey();
            // Clicks in any grid whose key contains "right" need no reload, so only left grid
            // clicks go on.
            if (key.contains("right")) {
                // 右侧行切换无需处理
                return;
            }
            // The right grid is cleared on every left click, so with zero or several rows selected
            // it stays empty.
            this.getModel().deleteEntryData((String)this.getCurControl("right_entrygridkey"));
            int rows[] = eg.getSelectRows();
            int length = rows.length;

            // 有效期开启时,才显示分配有效期控件
            if (PermCommonUtil.isEnableValidateTime()) {
                // Validity columns are shown only when validity time is enabled; with one row they
                // may also be hidden again by the multi-row branch on a later click.
                this.getView().setVisible(true, new String[] {PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime"});
            }
            // 显示右侧删除按钮
            this.getView().setVisible(true,
                    new String[] {"baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE});

            Tab tab = (Tab)this.getCurControl("dimtab");
            boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
            // 未选中行时隐藏全分配/全不分配
            if (0 == length) {
                this.getView().setVisible(false,
                        new String[] {PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE,
                                "dim_all_notinclude"});
            }
            // 只有选中一行的情况下，才进行右侧的数据加载
            else if (1 == length) {
                int row = rows[0];
                // The left row's value is a reference object; an empty cell stops the load.
                DynamicObject selLeftObj = (DynamicObject)this.getModel().getValue((String)this.getCurControl("left_entrydatakey"), row);
                if (selLeftObj == null) {
                    return;
                }

                // In the user layout one selected user means the tabs are rebuilt for that user,
                // and the tab selection that follows loads the right grid.
                if (!isLeftDim) {
                    DynamicObject role = (DynamicObject)this.getModel().getValue("role");
                    if (role == null) {
                        return;
                    }
                    String roleId = role.getString("id");
                    this.initDimTab(roleId, selLeftObj.getLong("id"));
                }
                else {
                    // In the dimension layout the right grid of users loads straight away for the
                    // selected member.
                    this.loadRightEntryData(selLeftObj.getLong("id"));

                    // 按组织分配时才显示包含子组织这一列
                    String curCtrlType = tab.getCurrentTab();
                    boolean isOrgDim = "bos_org".equals(curCtrlType);
                    this.getView().setVisible(isOrgDim,
                            new String[] {PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE,
                                    "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
                }
            }
            else if (length > 1) {
                // With several users selected the tabs show the union for the whole role, and
                // per-row editing controls and both right delete buttons are hidden since no
                // single row is being edited.
                if (!isLeftDim) {
                    DynamicObject role = (DynamicObject)this.getModel().getValue("role");
                    if (role == null) {
                        return;
                    }
                    String roleId = role.getString("id");
                    this.initDimTab(roleId, null);
                }

                this.getView().setVisible(false,
                        new String[] {PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE,
                                "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude",
                                "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME,
                                "dim_starttime", PROP_ENDTIME, "dim_endtime"});
            }

            // 屏蔽单一组织，不显示是否包含子组织
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
            if (isSingleOrg) {
                this.getView().setVisible(false,
                        new String[] {PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE});
            }
        }
    }

    /**
     * Builds the right grid for one left row: reuses cached edits when present, otherwise loads
     * them; applies batch-added items; enforces the size limit; caches the result; then fills the
     * grid for the current layout.
     */
    private void loadRightEntryData(Long leftEntryDataId) {
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String curDimType = (String)this.getModel().getValue("dimtype");

        DynamicObject role = (DynamicObject)this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");
        // Default end time given to rows created from batch-added items and to deleted rows that
        // are added again.
        Date defaultEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

        // Pending batch-add keys for this left id, as a set that the steps below empty out: keys
        // matched to existing rows are removed and the rest become INSERT rows.
        Set<String> batchAddDataSet = this.getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);
        // An empty list means nothing is cached yet for this left id, which selects the loading
        // path over the merging path.
        List<DimUserEdit> dimUserEdits = this.getLoadedAndModifiedDataByLeftId(leftEntryDataId);

        if (dimUserEdits.isEmpty()) {
            // 尚未缓存数据, 需要加载
            this.addDimUserEdit(roleId, isLeftDim, curDimType, dimUserEdits, batchAddDataSet, leftEntryDataId);
        }
        else {
            this.setUpdateDataStatus(isLeftDim, dimUserEdits, batchAddDataSet, defaultEndTime);
        }

        this.setInsertDataStatus(isLeftDim, curDimType, dimUserEdits, batchAddDataSet, leftEntryDataId, defaultEndTime);
        // If the role holds more than ONEDIM_USERROLE_MAXNUM assignments of this type, a tip shows
        // for 5000 ms, save is disabled and the edits are cleared, so an empty list is cached and
        // no rows are drawn.
        Long countByRoleId = OrgUserHelper.getCountByRoleId(roleId, curDimType);
        if (countByRoleId > PermHelperConst.ONEDIM_USERROLE_MAXNUM) {
            this.getView().showTipNotification(
                    ConstantsHelper.getOneDimUserRoleTooMuchDesc("role", curDimType),
                    5000);
            this.getView().setEnable(Boolean.FALSE, new String[] {"baritem_save"});
            dimUserEdits.clear();
        }
        this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);

        // Nothing to show, so the return comes before beginInit, leaving no init bracket open.
        if (dimUserEdits.isEmpty()) {
            // 加载仍然为空, 不需要处理
            return;
        }

        // beginInit is paired with the endInit inside the two loaders, so those loaders must only
        // be called after this line.
        this.getModel().beginInit();
        if (isLeftDim) {
            this.loadRightEntryDataLeftDim(curDimType, dimUserEdits);
        }
        else {
            this.loadRightEntryDataRightDim(curDimType, dimUserEdits);
        }
    }
    // 加载角色下的子过滤数据
    // 1. 首次加载需要查询db转换成DimUserEdit数据
    // 2. 无论是否首次加载，都需要对更新的数据合并到DimUserEdit对象中
    // 3. 对当前需要新增的数据也需要合并到DimUserEdit中
    private void addDimUserEdit(String roleId, boolean isLeftDim, String curDimType, List<DimUserEdit> dimUserEdits, Set<String> batchAddDataSet, Long leftEntryDataId) {
        // Left ids removed before their data was loaded are kept as "dimtype$id" in the dimension
        // layout or "user$id" in the user layout; when this row is listed, its database rows must
        // not come back, so the in-memory list is cached instead.
        String delDimIds = this.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
        boolean needToSearchDb = true;
        if (StringUtils.isNotEmpty(delDimIds)) {
            List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
            String key = isLeftDim ? curDimType + "$" + leftEntryDataId : "user$" + leftEntryDataId;
            if (delLeftIdsList.contains(key)) {
                needToSearchDb = false;
                // 使用当前保存在内存中的数据
                this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
            }
        }

        List<PermUserRole> permUserRoleList = null;
        if (needToSearchDb) {
            // 当前角色该业务维的分配数是否超过上限
            Long countByRoleId = OrgUserHelper.getCountByRoleId(roleId, curDimType);
            if (countByRoleId > PermHelperConst.ONEDIM_USERROLE_MAXNUM) {
                this.getView().showTipNotification(
                        ConstantsHelper.getOneDimUserRoleTooMuchDesc("role", curDimType),
                        5000);
                this.getView().setEnable(Boolean.FALSE, new String[] {"baritem_save"});
                return;
            }

            // In the dimension layout the helper returns assignments grouped by dimension id, and
            // only this row's group is taken.
            if (isLeftDim) {
                List<Long> entryDataIdList = new ArrayList<>(1);
                entryDataIdList.add(leftEntryDataId);
                Map<Long, List<PermUserRole>> dimUserMapByRoleAndDim =
                        OrgUserHelper.getOrgUserMapByRoleAndDim(roleId, entryDataIdList, curDimType);
                permUserRoleList = dimUserMapByRoleAndDim.get(leftEntryDataId);
            }
            else {
                // In the user layout all of this user's assignments under the role are read,
                // across every dimension type, ordered by forgid; null timestamps stay null and
                // others become Date values.
                StringBuilder sql = new StringBuilder(
                        "select a.fdimtype, a.fisincludesuborg, a.forgid, a.fstarttime, a.fendtime ");
                sql.append(" from t_perm_userrole a");
                sql.append(" where a.froleid = ? and a.fuserid = ? ");
                sql.append(" order by a.forgid asc ");
                Object[] params = new Object[] {roleId, leftEntryDataId};
                permUserRoleList = DB.query(DBRoute.permission, sql.toString(), params, rs -> {
                    List<PermUserRole> result = new ArrayList<>(10);
                    while (rs.next()) {
                        PermUserRole permUserRole = new PermUserRole();
                        permUserRole.setFroleid(roleId);
                        permUserRole.setFdimtype(rs.getString("fdimtype"));
                        permUserRole.setFisincludesuborg(rs.getString("fisincludesuborg"));
                        permUserRole.setFuserid(leftEntryDataId);
                        permUserRole.setForgid(rs.getLong("forgid"));
                        permUserRole.setFstarttime(null == rs.getTimestamp("fstarttime") ? null
                                : new Date(rs.getTimestamp("fstarttime").getTime()));
                        permUserRole.setFendtime(null == rs.getTimestamp("fendtime") ? null
                                : new Date(rs.getTimestamp("fendtime").getTime()));
                        result.add(permUserRole);
                    }
                    return result;
                });
            }
        }

        // Records are merged when the database or batch-add has anything; if both are empty, the
        // empty list is still cached so the next click does not query again.
        if (!(permUserRoleList == null || permUserRoleList.isEmpty()) || !batchAddDataSet.isEmpty()) {
            this.addDimUserEdit(permUserRoleList, isLeftDim, curDimType, dimUserEdits, batchAddDataSet);
        }
        else {
            // db和批量新增中都没有数据, 记录空数据到缓存
            this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
        }
    }

    /**
     * Turns each assignment row into an unchanged (NONE) DimUserEdit and removes its key from the
     * batch-add set so it is not inserted a second time; a null list adds nothing.
     */
    private void addDimUserEdit(List<PermUserRole> permUserRoleList, boolean isLeftDim, String curDimType, List<DimUserEdit> dimUserEdits, Set<String> batchAddDataSet) {
        if (permUserRoleList == null) {
            return;
        }
        for (PermUserRole permUserRole : permUserRoleList) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            // forgid 是维度id
            Long dimId = permUserRole.getForgid();
            dimUserEdit.setDimId(dimId);
            Long userId = permUserRole.getFuserid();
            dimUserEdit.setUserId(userId);
            // Only the stored text "1" counts as including sub-organizations; any other value,
            // null included, is false.
            dimUserEdit.setIncludeSub("1".equals(permUserRole.getFisincludesuborg()));
            dimUserEdit.setStartTime(permUserRole.getFstarttime());
            dimUserEdit.setEndTime(permUserRole.getFendtime());
            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
            dimUserEdit.setDimType(permUserRole.getFdimtype());

            dimUserEdits.add(dimUserEdit);

            // 从批量新增中移除已经存在的记录, 避免重新新增
            if (isLeftDim) {
                // The key removed in the user layout is built from the row's own dimension type,
                // for example dimension 100 under "bos_org" removes "bos_org$100".
                batchAddDataSet.remove("user$" + userId);
            }
            else {
                batchAddDataSet.remove(permUserRole.getFdimtype() + "$" + dimId);
            }
        }
    }

    /**
     * For edits already cached, a batch-add key that matches an existing row is consumed instead
     * of inserted; a row marked DELETE is revived as UPDATE with defaults, while rows in other
     * states keep their status and values.
     */
    private void setUpdateDataStatus(boolean isLeftDim, List<DimUserEdit> dimUserEdits, Set<String> batchAddDataSet, Date defaultEndTime) {
        if (batchAddDataSet.isEmpty()) {
            // 批量新增没有数据, 无需处理
            return;
        }
        for (DimUserEdit dimUserEdit : dimUserEdits) {
            DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();

            String loadedData;
            if (isLeftDim) {
                // 右侧是用户id
                Long userId = dimUserEdit.getUserId();
                loadedData = "user$" + userId;
            }
            else {
                // 右侧是业务维
                String dimType = dimUserEdit.getDimType();
                Long dimId = dimUserEdit.getDimId();
                loadedData = dimType + "$" + dimId;
            }
            // 已加载的数据从批量新增中移除, 只需变更状态
            if (batchAddDataSet.remove(loadedData)) {
                // 如果是删除状态, 修改为update状态
                if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    // A re-added row gets the same defaults as a new one: no sub-organizations, no
                    // start time and the default end time.
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                    dimUserEdit.setIncludeSub(false);
                    dimUserEdit.setStartTime(null);
                    dimUserEdit.setEndTime(defaultEndTime);
                }
            }
        }
    }

    private void setInsertDataStatus(boolean isLeftDim, String curDimType, List<DimUserEdit> dimUserEdits,
            Set<String> batchAddDataSet, Long leftEntryDataId, Date defaultEndTime) {
        // 剩余的数据, 作为新增数据
        for (String addData: batchAddDataSet) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            // Each remaining key is "type$id"; the id part is parsed with Long.valueOf, so a
            // non-numeric id throws.
            String[] split = addData.split("\\$");
            if (isLeftDim) {
                // 左侧是业务维id
                dimUserEdit.setDimId(leftEntryDataId);
                dimUserEdit.setUserId(Long.valueOf(split[1]));
                dimUserEdit.setDimType(curDimType);
            }
            else {
                // 右侧是业务维id
                dimUserEdit.setDimId(Long.valueOf(split[1]));
                dimUserEdit.setUserId(leftEntryDataId);
                dimUserEdit.setDimType(split[0]);
            }
            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
            dimUserEdit.setEndTime(defaultEndTime);
            dimUserEdits.add(dimUserEdit);
        }
    }

    /**
     * 左侧是业务维
     */
    private void loadRightEntryDataLeftDim(String curDimType, List<DimUserEdit> dimUserEdits) {
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        TableValueSetter vs = new TableValueSetter();
        Set<Long> tempSet = new HashSet<>(dimUserEdits.size());

        // Row values below must follow this field order, and the two validity fields exist only
        // when validity time is enabled.
        vs.addField(RIGHT_PROP);
        vs.addField(PROP_INCLUDESUBORG);
        if (enableValidateTime) {
            vs.addField(PROP_STARTTIME);
            vs.addField(PROP_ENDTIME);
        }

        // The charge list filters rows only when admin-charged display is on and the list is
        // non-null.
        List<Long> chargeList = this.getAdminChargeUser();
        boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
        for (DimUserEdit dimUserEdit : dimUserEdits) {
            DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
            String dimType = dimUserEdit.getDimType();
            // 过滤已经删除或不属于当前维度的数据
            if (!dataStatus.equals(DimUserEdit.DataStatus.DELETE) && dimType.equals(curDimType)) {
                Long userId = dimUserEdit.getUserId();
                // 根据userid去重数据 、去除非管辖数据
                if (!tempSet.add(userId)
                        || (enableJustShowAdminCharged && chargeList != null && !chargeList.contains(userId))) {
                    continue;
                }
                Boolean includeSub = dimUserEdit.getIncludeSub();
                if (enableValidateTime) {
                    Date startTime = dimUserEdit.getStartTime();
                    Date endTime = dimUserEdit.getEndTime();
                    vs.addRow(new Object[] {userId, includeSub, startTime, endTime});
                }
                else {
                    vs.addRow(new Object[] {userId, includeSub});
                }
            }
        }

        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
        // Closes the init bracket opened in loadRightEntryData before the view refresh.
        this.getModel().endInit();
        this.getView().updateView(RIGHT_PROP_ENTRY);
    }

    /**
     * 右侧是业务维
     */
    private void loadRightEntryDataRightDim(String curDimType, List<DimUserEdit> dimUserEdits) {
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        Set<Long> tempSet = new HashSet<>(dimUserEdits.size());
        TableValueSetter vs = new TableValueSetter();
        vs.addField("right_dimtype");
        vs.addField("right_dimnum");
        vs.addField("right_dimname");
        vs.addField("dim_includesuborg");
        if (enableValidateTime) {
            vs.addField("dim_starttime");
            vs.addField("dim_endtime");
        }
        // Unlike the user-side loader, this charge list filters whenever it is non-null, with no
        // check of the display setting.
        List<Long> chargeList = this.getAdminChargeOrgAndBizUnit(curDimType);
        // 预先查询维度数据
        Set<Long> dimIdSet = dimUserEdits.stream().map(x -> x.getDimId()).collect(Collectors.toSet());
        Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIdSet), curDimType);
        for (DimUserEdit dimUserEdit : dimUserEdits) {
            DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
            String dimType = dimUserEdit.getDimType();
            // 过滤已经删除或不属于当前维度的数据
            if (!dataStatus.equals(DimUserEdit.DataStatus.DELETE) && dimType.equals(curDimType)) {
                Long dimId = dimUserEdit.getDimId();
                // 根据维度id去重数据 、去除非管辖数据
                if (!tempSet.add(dimId) || (chargeList != null && !chargeList.contains(dimId))) {
                    continue;
                }
                Dim dim = dimMap.get(dimId);
                // 因为可能在其他地方删除了维度，需要异常处理
                if (dim == null) {
                    continue;
                }
                Boolean includeSub = dimUserEdit.getIncludeSub();
                if (enableValidateTime) {
                    Date startTime = dimUserEdit.getStartTime();
                    Date endTime = dimUserEdit.getEndTime();
                    vs.addRow(new Object[] {curDimType, dimId, dim.getDimName(), includeSub, startTime, endTime});
                }
                else {
                    vs.addRow(new Object[] {curDimType, dimId, dim.getDimName(), includeSub});
                }
            }
        }

        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("right_dim_entry", vs);
        // Closes the init bracket opened in loadRightEntryData before the view refresh.
        this.getModel().endInit();
        this.getView().updateView("right_dim_entry");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
            // A null result from validateOrGetCurData stops the add; otherwise it gives the ids
            // already present, which are passed to the user list builder.
            Set<String> curData = this.validateOrGetCurData();
            if (curData != null) {
                // 已经选中的用户id,在左边表格或右边表格中
                Set<Long> rowLongIdSet = new HashSet<>(curData.size());
                for (String rowId : curData) {
                    // Ids are parsed with Long.parseLong, so a non-numeric id throws before the
                    // list opens.
                    rowLongIdSet.add(Long.parseLong(rowId));
                }
                ListShowParameter lsp = PermFormCommonUtil.getUserF7ListShowParameter(this.getPageCache(), rowLongIdSet);
                lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDUSER));
                this.getView().showForm(lsp);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 如果是删除, 右键新增/删除, 点击分配全不分配等操作, 则需要校验是否有充足权限
        if ("baritem_left_dim_delete".equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)
                || "baritem_right_dim_delete".equals(itemKey)
                || BARITEM_RIGHT_PROP_DELETE.equals(itemKey)
                || itemKey.contains("all_include") || itemKey.contains("all_notinclude")) {

            // Delete, right-side add and all-include or all-not-include items go through the base
            // check first, and a cancel there ends handling.
            super.beforeItemClick(evt);
            if (evt.isCancel()) {
                return;
            }
        }

        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String opName = null;
        // The choice of opName decides which admin-charge check runs; items that leave it null
        // skip the check entirely.
        if (BARITEM_RIGHT_PROP_DELETE.equals(itemKey) || "baritem_left_user_delete".equals(itemKey)) {
            opName = ResManager.loadKDString(
                    "删除", "RoleAssignUserMultiPlugin_1",
                    "bos-permission-formplugin");
        }
        else if (!"baritem_right_dim_add".equals(itemKey)
                && !"baritem_right_dim_delete".equals(itemKey)) {
            // 左侧是业务维时不需要校验
            if (!isLeftDim) {
                // All-include and all-not-include need a charge check only in the user layout,
                // where they act on dimension members.
                if (itemKey.contains("all_include")) {
                    opName = ResManager.loadKDString(
                            "设置全分配", "RoleAssignUserMultiPlugin_4",
                            "bos-permission-formplugin",
                            new Object[] {propName});
                }
                else if (itemKey.contains("all_notinclude")) {
                    opName = ResManager.loadKDString(
                            "设置全不分配", "RoleAssignUserMultiPlugin_5",
                            "bos-permission-formplugin",
                            new Object[] {propName});
                }
            }
        }
        else {
            // 右侧是业务维
            String curDimType = (String)this.getModel().getValue("dimtype");
            // Dimension add and delete messages embed the current control type's name in the
            // resource text.
            String ctrlTypeName = IsoDimHelper.getCtrlTypeName(curDimType);
            opName = "baritem_right_dim_add".equals(itemKey) ?
                    ResManager.loadKDString(
                            "添加%s", "RoleAssignUserMultiPlugin_2",
                            "bos-permission-formplugin", new Object[] {ctrlTypeName}) :
                    ResManager.loadKDString(
                            "删除%s", "RoleAssignUserMultiPlugin_3",
                            "bos-permission-formplugin", new Object[] {ctrlTypeName});

        }

        if (opName == null) {
            return;
        }
        // The item click is cancelled whenever checkAdminChargeAndHint returns true for this
        // operation.
        evt.setCancel(this.checkAdminChargeAndHint(opName, false));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 增行回来, 合并选择用户到现有数据
        if (CLOSECALLBACK_ADDUSER.equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
            // Any other return type, including null when the list closes without a choice, leaves
            // the data untouched.
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection)returnData;
            int size = lsrc.size();
            // LinkedHashSet keeps selection order while dropping repeats, and primary keys are
            // stored as strings.
            Set<String> selIdSet = new LinkedHashSet<>(size);
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                selIdSet.add(pkValue + "");
            }
            // The change flag is set before the merge so the page counts as modified whichever
            // target receives the ids.
            this.getPageCache().put("pgcache_dataChanged", "true");
            if (CLOSECALLBACK_ADDUSER.equals(actionId)) {
                this.addPropsToView(selIdSet);
            }
            else {
                this.addDimsToView(selIdSet);
            }
        }
        else if (Objects.equals(actionId, "taskcloseback")) {
            // Result of the background save task goes to the inherited taskCallBack.
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    @Override
    protected String getJobName() {
        // Same resource key as getJobNameLocaleString, so the plain and localized job names match.
        return ResManager.loadKDString(
                "通用角色分配用户", "RoleAssignUserMultiPlugin_7",
                "bos-permission-formplugin");
    }

    @Override
    protected LocaleString getJobNameLocaleString() {
        return ResManager.getLocaleString(
                "通用角色分配用户", "RoleAssignUserMultiPlugin_7",
                "bos-permission-formplugin");
    }

    @Override
    protected Map<String, Object> getTaskParameters() {
        // Without a role no task parameters are produced and null is returned; otherwise the
        // role's id, number and name are added to the base parameters.
        DynamicObject role = (DynamicObject)this.getModel().getValue("role");
        if (role == null) {
            return null;
        }
        Map<String, Object> params = super.getTaskParameters();

        String roleId = (String) role.getPkValue();
        String roleNumber = role.getString("number");
        String roleName = role.getString("name");

        params.put("roleId", roleId);
        params.put("roleNumber", roleNumber);
        params.put("roleName", roleName);

        return params;
    }

    @Override
    protected String getTaskClassName() {
        // Class name of the task that performs the save, given to the base class as text.
        return "kd.bos.permission.formplugin.task.RoleAssignUserMultiTask";
    }

    @Override
    protected void addSavePermLog() {
        // The job name fills the third placeholder of the description, for example "role name (id
        // = 1) job name".
        String opName = this.getJobName();

        IDataModel dataModel = this.getModel();
        DynamicObject role = (DynamicObject)dataModel.getValue("role");
        String roleId = (String) role.getPkValue();
        String roleName = role.getString("name");
        String roleNum = role.getString("number");
        String formNum = dataModel.getDataEntityType().getName();
        String appId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());

        // Bridges carry the resource keys for multi-language logs, while oldOpDescription is the
        // same text already formatted in the current language.
        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("通用角色分配用户",
                "RoleAssignUserMultiPlugin_7", "bos-permission-formplugin");

        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对通用角色：%1$s (id = %2$s) %3$s，操作成功。",
                "RoleAssignUserMultiPlugin_10", "bos-permission-formplugin");

        String[] opDescParam = { roleName, roleId, opName };
        String oldOpDescription = String.format(
                ResManager.loadKDString(
                        "对通用角色：%1$s (id = %2$s) %3$s，操作成功。",
                        "RoleAssignUserMultiPlugin_10",
                        "bos-permission-formplugin"), roleName, roleId, opName);
        // Logs a "save" operation against the role number and the app resolved from the form.
        PermCommonUtil.addLog(null, null, formNum, roleNum, "1", "save",
                opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription,null, null, appId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();// 来自按钮的点击
        if (!(source instanceof FormOperate)) {
            return;
        }
        FormOperate formOperate = (FormOperate)source;
        String opKey = formOperate.getOperateKey();
        // Only "donothing_save2" gets the role id and the four page-cache entries that describe
        // all pending edits, so the operation can apply them away from this view.
        if ("donothing_save2".equals(opKey)) {
            OperateOption option = formOperate.getOption();
            DynamicObject role = (DynamicObject)this.getModel().getValue("role");
            String roleId = (String) role.getPkValue();
            option.setVariableValue("roleId", roleId);
            option.setVariableValue("pgcache_isleftdim", this.getPageCache().get("pgcache_isleftdim"));
            option.setVariableValue("pgcache_batchAddDataMap", this.getPageCache().get("pgcache_batchAddDataMap"));
            option.setVariableValue("pgcache_notLoadedButDel_LeftIds",
                    this.getPageCache().get("pgcache_notLoadedButDel_LeftIds"));
            option.setVariableValue("pgcache_loadedAndModifiedDataMap",
                    this.getPageCache().get("pgcache_loadedAndModifiedDataMap"));
            // Marks the call as coming from this view.
            option.setVariableValue("bos_perm_formop_invokeFromView", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Failed or missing results show nothing; only a successful "donothing_save2" shows its
        // message as a success notice.
        if (operationResult == null || (operationResult != null && !operationResult.isSuccess())) {
            return;
        }
        if ("donothing_save2".equals(opKey)) {
            getView().showSuccessNotification(operationResult.getMessage());
        }
    }
}
