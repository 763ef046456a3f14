/*
 * Drives the form for assigning permissions directly to one user, split into dimension tabs,
 * function-permission tabs, old data-rule tabs and field-permission tabs. preOpenForm decides
 * whether the form may open at all. initialize builds the cache helpers over the page cache.
 * afterCreateNewData reads the user from the show parameters, caches the administrator's scope and
 * then builds one dimension tab per business object the user already holds. State that later
 * events need (tab keys, assigned dimension data, last clicked tab) lives in the page cache, and
 * tabSelected sends each tab switch to a handler chosen by the tab key's prefix.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * One plugin instance listens to tabs, grids, trees, F7 fields and search boxes, so every listener
 * callback has to tell its source apart by control or tab key.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
        implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
        BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    /**
     * Created in initialize over the page cache, so the tree state it manages is kept in the page
     * cache rather than in this object.
     */
    private FuncPermTreeUtil funcPermTreeUtil;

    /**
     * Also wraps the page cache; initDimTab reads its add-dimension set, empty-dimension map and
     * dimension-info map and then writes them back to the cache.
     */
    private AssignPermCacheUtil assignPermCacheUtil;

    private static final String VALUE_TRUE = "true";

    private static final String BATCH_ASSIGN = "batchAssign";

    private static final String CLOSECALLBACK_ADDDIM = "closeCallBack_addDim";

    private static final String DIMNUM_ID = "dimnum_id";

    private static final String PGCACHE_LASTENTRYROWCLICK = "lastEntryRowClick";

    /**
     * Holds the key of the last dimension tab selected; initDimTab reselects it and tabSelected
     * uses it to ignore a repeated click on the same tab.
     */
    private static final String PGCACHE_LASTCLICK_DIMTAB = "lastClickDimTab";

    private static final String PGCACHE_LASTCLICK_PERMTAB = "lastClickPermTab";

    private static final String PGCACHE_LASTCLICK_DATARULETAB = "lastClickDataRuleTab";

    private static final String PGCACHE_LASTCLICK_FIELDTAB = "lastClickFieldTab";

    private static final String PGCACHE_LASTCLICK_DATAPERM_NODE = "lastClickDataPermNode";

    private static final String PGCACHE_LASTCLICK_DATARULE_NODE = "lastClickDataRuleNode";

    // pagecache保存维度tab
    private static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";

    /**
     * Cache key for the JSON map of business object to assigned dimension data built in
     * initDimTab.
     */
    private static final String PGCACHE_USER_ASSIGN_INFO = "pgcache_user_assign_dim_info";

    // pagecache保存数据规则
    private static final String PGCACHE_DATARULE = "pgcache_datarule";

    private static final String PGCACHE_BDDATARULE = "pgcache_bddatarule";

    // 批量授权标识
    private static final String PGCACHE_BATCH_ASSIGN = "batchAssignFlag";

    /**
     * Computed once in initialize and read in afterCreateNewData to decide which of the two
     * function-permission data tabs is hidden.
     */
    private boolean hasEnableOldDataRule;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // A special-user display skips every check below, including the administrator check.
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // 判断是否显示无权限提示
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // A non-empty message passed in by the caller cancels opening and shows that same message
        // to the user.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        // 仅管理员或管理员伙伴用户可以访问
        if (PermissionServiceHelper.isAdminUser(userId) || PermFormCommonUtil.isAdminPartnerUser(userId)) {
            return;
        } else {
            e.setCancel(true);
            e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Both helpers take the same page cache, so values one of them writes can be read by the
        // other within the same page.
        this.funcPermTreeUtil = new FuncPermTreeUtil(this.getPageCache());
        this.assignPermCacheUtil = new AssignPermCacheUtil(this.getPageCache());
        // 判断是否开启老数据规则,预初始化给后续用
        this.hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        // Maps the entry key dim_entry to the field entitydimtype; the rebuilt entity type
        // replaces the original one for this form's model.
        Map<String, String> entryFieldMap = new HashMap<>(8);
        entryFieldMap.put("dim_entry", "entitydimtype");
        MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
        e.setNewEntityType(newEntityType);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 维度tab切换事件
        Tab dimTab = (Tab) this.getControl("dimtab");
        // All four tabs share the single tabSelected handler, which tells them apart by the prefix
        // of the tab key.
        dimTab.addTabSelectListener(this);
        // 功能权限的tab
        Tab permTab = (Tab) this.getControl("tabap");
        permTab.addTabSelectListener(this);
        // 老数据规则Tab页
        Tab dataRuleTab = (Tab) this.getControl("tab_datarule");
        dataRuleTab.addTabSelectListener(this);
        // 字段权限Tab页
        Tab fieldTab = (Tab) this.getControl("tab_fieldperm");
        fieldTab.addTabSelectListener(this);
        // 维度-操作区操作
        this.addClickListeners("btn_addnode", "btn_delnode", "adddimtab", "deldimtab");
        // 工具栏点击事件
        this.addItemClickListeners("tbmain", "toolbar_dim");
        // 维度分录及字段权限分录行点击
        EntryGrid entryGrid = (EntryGrid) this.getControl("dim_entry");
        // The dimension grid and both field-permission grids send row clicks to this one listener.
        entryGrid.addRowClickListener(this);
        EntryGrid entryGridSensitiveFps = (EntryGrid) this.getControl("entryentity_fps_sensitive");
        entryGridSensitiveFps.addRowClickListener(this);
        EntryGrid entryGridFps = (EntryGrid) this.getControl("entryentity_fps");
        entryGridFps.addRowClickListener(this);
        // 树
        TreeView allFuncPermTv = (TreeView) this.getControl("tree_allfunctionperm");
        // All five trees load their nodes lazily through this plugin; only the field,
        // data-permission and data-rule trees also listen for node clicks.
        allFuncPermTv.addTreeNodeQueryListener(this);
        TreeView funcPermTv = (TreeView) this.getControl("tree_funcperm");
        funcPermTv.addTreeNodeQueryListener(this);
        TreeView fieldPermTv = (TreeView) this.getControl("tree_fieldperm");
        fieldPermTv.addTreeNodeQueryListener(this);
        fieldPermTv.addTreeNodeClickListener(this);
        TreeView dataPermTv = (TreeView) this.getControl("tree_dataperm");
        dataPermTv.addTreeNodeQueryListener(this);
        dataPermTv.addTreeNodeClickListener(this);
        TreeView dataRuleTv = (TreeView) this.getControl("tree_datarule");
        dataRuleTv.addTreeNodeQueryListener(this);
        dataRuleTv.addTreeNodeClickListener(this);
        // 用户F7选择事件
        BasedataEdit userEdit = (BasedataEdit) this.getControl("user");
        // The user field and the three permission fields send F7 selection to this plugin, so the
        // F7 filter has to check which field raised it.
        userEdit.addBeforeF7SelectListener(this);
        // 功能权限列表f7过滤
        BasedataEdit permItemBdEdit = (BasedataEdit) this.getControl("permitem");
        permItemBdEdit.addBeforeF7SelectListener(this);
        // 数据规则f7过滤及快速新增
        BasedataEdit dataRuleBdEdit = (BasedataEdit) this.getControl("datarule");
        dataRuleBdEdit.addBeforeF7SelectListener(this);
        // The data-rule and base-data data-rule fields are the only ones that also intercept quick
        // add-new.
        dataRuleBdEdit.addBeforeQuickAddNewListener(this);
        // 基础资料数据规则f7过滤及快速新增
        BasedataEdit bdDataRuleBdEdit = (BasedataEdit) this.getControl("bddatarule");
        bdDataRuleBdEdit.addBeforeF7SelectListener(this);
        bdDataRuleBdEdit.addBeforeQuickAddNewListener(this);
        // 功能权限搜索框
        Search funcPermSearch = (Search) this.getControl("searchap");
        // Pressing Enter in any of the five search boxes reaches the same enter listener.
        funcPermSearch.addEnterListener(this);
        // 全功能用户搜索框
        Search userFuncPermSearch = (Search) this.getControl("userfuncpermsearchap");
        userFuncPermSearch.addEnterListener(this);
        // 字段权限
        Search fieldPermSearch = (Search) this.getControl("fieldpermsearchap");
        fieldPermSearch.addEnterListener(this);
        // 老数据规则
        Search dataPermSearch = (Search) this.getControl("datapermsearchap");
        dataPermSearch.addEnterListener(this);
        // 数据规则
        Search dataRuleSearch = (Search) this.getControl("datarulesearchap");
        dataRuleSearch.addEnterListener(this);
        // The tip panel is hidden in afterCreateNewData, so these two buttons are how it is shown
        // and closed again.
        this.addClickListeners("opentips", "closetips");
    }

    /**
     * 绑定用户参数
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认隐藏顶部的温馨提示
        this.getView().setVisible(Boolean.FALSE, new String[] {"opentips"});
        // 初始化用户
        Long userId = this.loadUserInfo();
        // 缓存应用过滤参数
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The application filter is cached only when it is non-empty, so a missing key means no
        // filter.
        String filterAppNumCache = (String) fsp.getCustomParam("FormShowParam_appNum");
        if (!StringUtils.isEmpty(filterAppNumCache)) {
            this.getPageCache().put("FormShowParam_appNum", filterAppNumCache);
        }
        // 编辑状态下锁定被授权用户
        OperationStatus status = fsp.getStatus();
        // In edit mode the user id is registered as being edited; if no user id was passed,
        // loadUserInfo returns 0 and "0" is registered.
        if (OperationStatus.EDIT.equals(status)) {
            UserHelper.addEditingPermUserId(Lists.newArrayList(userId + ""));
        }
        // 初始化管理员
        this.loadAdminInfo();
        // 分配的权限过多时提示
        this.notifyTooMuchAssignPerm(userId);

        // 隐藏或显示tab tab_perm_dataperm,tab_perm_datarule,tab_datarule,tab_fieldperm
        if (!this.hasEnableOldDataRule) {
            // 未开启老数据规则，隐藏老数据规则：功能权限数据权限Tab页
            this.getView().setVisible(Boolean.FALSE, new String[] {"tab_perm_dataperm"});
        } else {
            // Exactly one of the two data tabs stays visible: the new data-rule tab when the old
            // rules are enabled, the old data-permission tab otherwise.
            this.getView().setVisible(Boolean.FALSE, new String[] {"tab_perm_datarule"});
        }
        // The dimension-type selector is filled before initDimTab runs, and initDimTab depends on
        // loadUserInfo having already set the user into the model.
        ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit) this.getControl("dimtype");
        PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);
        // 初始化维度
        this.initDimTab();
        // 增删节点按钮默认不可用
        this.getView().setEnable(Boolean.FALSE, new String[] {"btn_addnode", "btn_delnode"});
        // 隐藏数据权限过滤表格及数据规则、字段权限Tab页
        this.getView().setVisible(Boolean.FALSE, new String[] {"filtergrid_dataperm", "tab_datarule", "tab_fieldperm"});
    }

    private void loadAdminInfo() {
        // For the special-user display, no administrator scope is cached at all.
        String showFormSpecial = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if (!"true".equals(showFormSpecial)) {
            // 普通管理员当前权限负责的应用
            Long adminUserId = RequestContext.get().getCurrUserId();
            List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
            if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
                // Only a non-empty list is cached, so code reading this key must treat a missing
                // value as having no charged apps.
                this.getPageCache().put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
            }
            // 判断当前环境是否开启系统功能，开启时缓存管理员的系统权限
            boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
            if (enableSysAuthority) {
                Map<String, Map<String, List<String>>> adminSysPerm = AdminPermCache.getAdminSysPerm(adminUserId);
                if (!CollectionUtils.isEmpty(adminSysPerm)) {
                    // The system-permission map can be large, so it goes in through putBigObject
                    // rather than the plain put.
                    this.getPageCache().putBigObject("pageCache_adminSysPerm", SerializationUtils.toJsonString(adminSysPerm));
                }
            }
        }
    }

    /**
     * 初始化用户
     */
    private long loadUserInfo() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Stays 0 when no user id is passed; the tip asks the user to pick one by hand, and the
        // model user is set to 0.
        long userId = 0;
        String strUserId = (String) fsp.getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            this.getView().showTipNotification(ResManager.loadKDString("获取授权用户信息失败，请手动选择需要授权的用户。", "UserDirectAssignPermMultiPlugin_1", "bos-permission-formplugin", new Object[0]));
        } else {
            this.getPageCache().put("paramUserId", strUserId);
            // A value that is not numeric makes Long.parseLong throw NumberFormatException, and
            // the raw string is cached before that point.
            userId = Long.parseLong(strUserId);
        }
        // Setting the user basedata field here is what makes user_id readable later in initDimTab.
        this.getModel().setValue("user", userId);
        // 记录是否为特殊用户展示
        String showForSpecialUser = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showForSpecialUser)) {
            // Cached so that later events can tell the special-user display apart without reading
            // the show parameter again.
            this.getPageCache().put("FormShowParam_ShowForSpecialUser", "true");
        }
        return userId;
    }

    /**
     * 通知过大的权限
     */
    private void notifyTooMuchAssignPerm(Long userId) {
        int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
        // The comparison is strict: a count of 400000 shows nothing, while 400001 shows the
        // warning.
        if (assignPermCount > 400000) {
            this.getView().showMessage(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                    "UserDirectAssignPermMultiPlugin_2",
                    "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * 初始化维度（根据用户已直接授权的，做分配初始化）
     */
    private void initDimTab() {
        Tab tab = (Tab) this.getControl("dimtab");
        List<String> allTabKeys = new ArrayList<>(10);
        // Reads the id of the user set in loadUserInfo, so this must run after that call.
        Long userId = (Long) this.getModel().getValue("user_id");
        // 用户直接分配的维度数据，key：业务对象
        Map<String, Map<String, String>> userDirectAssignDimOriMap = DirectAuthorizeHelper.getUserDirectAssignPermDim(userId);
        // 移除掉不可用的维度分配数据
        // 获取当前正常的维度
        Map<String, PermCtrlType> curValidEntPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(new PermCtrlTypeReq(Sets.newHashSet(new String[] {"1"}), null, null, null, null));
        Map<String, Map<String, String>> userDirectAssignDim = new HashMap<>(8);
        for (Map.Entry<String, Map<String, String>> userDirectAssignDimOri : userDirectAssignDimOriMap.entrySet()) {
            // 业务对象ID
            String key = userDirectAssignDimOri.getKey();
            // 业务对象分配的数据
            Map<String, String> value = userDirectAssignDimOri.getValue();
            // Keeps only entries whose business object is still a current dimension type, so stale
            // assignments never become tabs.
            if (curValidEntPermCtrlTypeMap.containsKey(key)) {
                // 过滤 保留在现有维度数据类型中的分配数据
                userDirectAssignDim.put(key, value);
            }
        }
        // 判断是否是单组织
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();
        // In single-organization mode the business organization settings panel is hidden.
        if (isSingleOrg) {
            // 如果是单组织，隐藏业务组织的设置
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap2"});
        }
        // Collects every cache value so that all of them are written in one put after the tabs are
        // added.
        Map<String, String> newDataMap = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // With no usable assignment, only the organization dimension tab is created.
        if (userDirectAssignDim.isEmpty()) {
            // 只添加默认维度
            // 1、设值tab
            TabPageAp tabPageAp = new TabPageAp();
            // Looks up the control type whose business object is bos_org; its business object
            // number and name form the tab key, like number + "|" + name.
            DynamicObject orgDimType = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "id,name,bizobjectid", new QFilter[] {new QFilter("bizobjectid", "=", "bos_org")});
            String number = orgDimType.getString("bizobjectid.number");
            String name = orgDimType.getString("name");
            tabPageAp.setKey(number + "|" + name);
            tabPageAp.setName(new LocaleString(name));
            items.add(tabPageAp.createControl());
            allTabKeys.add(number + "|" + name);
            // 2、设值dimInfo
            Map<String, String> dimInfo = new LinkedHashMap<>(16);
            // Only in single-organization mode is the root organization pre-assigned; otherwise
            // the organization tab starts with an empty dimension map.
            if (isSingleOrg) {
                // 单组织时默认分配根组织
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                DynamicObject rootOrg = BusinessDataServiceHelper.loadSingleFromCache(rootOrgId, "bos_org", "id,number,name");
                if (rootOrg != null) {
                    String dimNumber = rootOrg.getString("number");
                    String dimName = rootOrg.getString("name");
                    // Builds six comma-joined fields, for example root id 100 gives "100,0,0, , ,
                    // ", keyed by the organization id.
                    String dimPermInfo = String.join(",", String.valueOf(rootOrgId), "0", "0", " ", " ", " ");
                    dimInfo.put(String.valueOf(rootOrgId), dimPermInfo);
                    // 3、记录新增维度到缓存
                    Set<String> addDimSet = this.getAssignPermCacheUtil().getAddDimSet();
                    Map<String, String> emptyDimMap = this.getAssignPermCacheUtil().getEmptyDimMap();
                    Map<String, String> dimInfoMap = this.getAssignPermCacheUtil().getDimInfoMap();
                    // The source key joins the business object number with the organization id,
                    // not with the name used in the tab key.
                    String sourceKey = number + "|" + rootOrgId;
                    addDimSet.add(sourceKey);
                    emptyDimMap.put(sourceKey, name + "," + dimName);
                    dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
                    // 添加到newDataMap中
                    newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
                    newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
                    newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
                }
            }
            // Registers the organization dimension for the user even when its map is empty, so the
            // cached assignment info always holds that tab's business object.
            userDirectAssignDim.put(number, dimInfo);

        } else {
            // 整理维度分配数据, 加载出全部的维度
            Set<String> dimKeys = userDirectAssignDim.keySet();
            // Loads the control types for the kept business objects; tabs are added in the order
            // this list returns.
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, dimKeys);
            List<PermCtrlType> ctrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
            for (PermCtrlType permCtrlType : ctrlTypeList) {
                String number = permCtrlType.getBizobjectid();
                String name = permCtrlType.getName();
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(number + "|" + name);
                tabPageAp.setName(new LocaleString(name));
                items.add(tabPageAp.createControl());
                allTabKeys.add(number + "|" + name);
            }
        }
        // 一次性增加items
        tab.addControls(items);
        // 所有的维度tab
        newDataMap.put(PGCACHE_DIMTABKEYS, SerializationUtils.toJsonString(allTabKeys));
        // 用户已分配的维度信息
        newDataMap.put(PGCACHE_USER_ASSIGN_INFO, SerializationUtils.toJsonString(userDirectAssignDim));
        // 统一缓存
        this.getPageCache().put(newDataMap);
        // Tab keys collected in both branches decide the initial selection below.
        int size = allTabKeys.size();
        // 选中最后点击的维度tab，没有则选中第一个
        if (size > 0) {
            // Reselects the last clicked dimension tab from the page cache; if none is stored, the
            // first created tab is chosen.
            String lastClickTab = this.getPageCache().get(PGCACHE_LASTCLICK_DIMTAB);
            if (StringUtils.isEmpty(lastClickTab)) {
                lastClickTab = allTabKeys.get(0);
            }
            // Selecting and activating the tab are both called so the tab is selected and also
            // shown as active.
            tab.selectTab(lastClickTab);
            tab.activeTab(lastClickTab);
        }
    }

    /**
     * 按Tab类型分发选中事件
     *
     * @param e 参数
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        // The prefixes are distinct, so at most one of the first three branches can match; any
        // other key is treated as a dimension tab key.
        String tabKey = e.getTabKey();
        if (tabKey.startsWith("tab_perm_")) {
            // 功能权限
            permTabSelected(tabKey);
        } else if (tabKey.startsWith("tabpage_")) {
            // 老数据规则
            dataRuleTabSelected(tabKey);
        } else if (tabKey.startsWith("tab_fp_")) {
            // 字段权限
            fieldTabSelected(tabKey);
        } else {
            // Clicking the dimension tab that is already current returns early, so its data is not
            // reloaded.
            String lastTabKey = this.getPageCache().get(PGCACHE_LASTCLICK_DIMTAB);
            if (tabKey.equals(lastTabKey)) {
                return;
            }
            // 维度切换
            dimTabSelected(tabKey);
        }
    }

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
            Set<String> dimIds = curDimInfo.keySet();
            // Ids are parsed with Long.parseLong, so every key must be numeric text.
            List<Long> assignDims = dimIds.stream().map(Long::parseLong).collect(Collectors.toList());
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

    /**
      * 显示业务维度选择框
      */
    private void showDimF7() {
        // The dimension type value is used directly as the list form id below; when it is empty no
        // control-type tab has been added yet, so the picker cannot be opened.
        String dimType = (String) this.getModel().getValue("dimtype");
        if (StringUtils.isEmpty(dimType)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先添加“权限控制类型”页签。", "UserDirectAssignPermMultiPlugin_5", "bos-permission-formplugin"));
            return;
        }
        // 所有的已经存在的授权对象
        EntryGrid eg = this.getControl("dim_entry");
        // Ids of rows already in dim_entry are gathered so that the "not in" filter keeps them out of
        // the picker; when the grid is empty no exclusion filter is added.
        DynamicObject[] col = eg.getEntryData().getDataEntitys();
        List<Long> existDimIds = new ArrayList<>(col.length);
        for (DynamicObject o : col) {
            existDimIds.add(o.getLong("dimnum_id"));
        }
        ListShowParameter listForm = ShowFormHelper.createShowListForm(dimType, true);
        ListFilterParameter listFilter = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(existDimIds)) {
            filters.add(new QFilter("id", "not in", existDimIds));
        }
        // This key is read for every type but only consulted for bos_org: when it is absent, the
        // picker also gets the administrative-organization view parameters.
        String noAdminChargeOrgFilterParam = this.getPageCache().get("NoAdminChargeOrgFilter");
        if ("bos_org".equals(dimType)) {
            // 选择组织的时候开启按过滤条件检索
            listForm.setF7ClickByFilter(true);
            // These filters only narrow the choices and are added next to the exclusion filter; an empty
            // list leaves the organization choice open.
            List<QFilter> customerFilter = getCustomerFilter();
            filters.addAll(customerFilter);
            // 未设置该缓存时开启行政组织查看模式
            if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
                listForm.setCustomParam("isOrgBaseAdmin", true);
                listForm.setCustomParam("showAdminOrgViewType", true);// 显示行政组织开关
            }
        }
        listFilter.setQFilters(filters);
        listForm.setListFilterParameter(listFilter);
        // The chosen rows come back through the close callback keyed closeCallBack_addDim.
        listForm.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addDim"));
        this.getView().showForm(listForm);

    }

    /**
      * 从缓存或者fsp中获取自定义过滤条件
      *
      * @return java.util.List
      */
    private List<QFilter> getCustomerFilter() {
        // Picks one source in priority order and returns at the first that yields ids: a serialized
        // QFilter in CustomQFilter_DimObjIds is used as is; next a JSON id list from
        // CustomFilter_OrgIds, or from CustomFilter_DimObjIds when that key is empty; last the
        // comma-separated show-parameter value. For example, a cached ["101","102"] gives the single
        // filter id in (101, 102).
        String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
        if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
            List<QFilter> filterList = new ArrayList<>();
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            filterList.add(dimObjQFilter);
            return filterList;
        }
        // 首先从缓存里取orgId,如果有的话就不需要从dimensionObjIds取filter
        String customDimObjIds = getPageCache().get("CustomFilter_OrgIds");
        if (StringUtils.isEmpty(customDimObjIds)) {
            customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
        }
        if (StringUtils.isNotEmpty(customDimObjIds)) {
            List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
            List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
            // Each element goes through toString before parseLong, so the JSON list may hold numbers or
            // numeric strings; a non-numeric element throws NumberFormatException.
            for (Object strDimObjId : strDimObjIdList) {
                dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
            }
            List<QFilter> filterList = new ArrayList<>();
            // An empty cached list does not return here, so control falls through to the show-parameter
            // ids.
            if (dimObjIdList.size() > 0) {
                filterList.add(new QFilter("id", "in", dimObjIdList));
                return filterList;
            }
        }
        // 从fsp里拿
        List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
        List<QFilter> filterList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(filterDimObjStrIds)) {
            // Long::valueOf throws NumberFormatException on a piece that is not a number, which ends the
            // whole picker call.
            List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf)
                    .collect(Collectors.toList());
            filterList.add(new QFilter("id", "in", filterDimObjIds));
            return filterList;
        }
        // An empty list means no source gave ids and no extra restriction is applied.
        return filterList;
    }

    /**
      * 从fsp的自定义参数中获取维度对象id
      *
      * @return java.util.List<java.lang.String>
      */
    public List<String> getDimObjIdsFromFsp() {
        // Splits the FormShowParameter_dimensionObjIds style parameter on commas, skips empty pieces
        // and trims the rest; for example "1, 2,,3" gives ["1", "2", "3"]. An absent or empty
        // parameter gives an empty list.
        List<String> resultList = new ArrayList<>();
        String dimObjIds = (String) getView().getFormShowParameter()
                .getCustomParam("FormShowParam_dimensionObjIds");
        if (StringUtils.isNotEmpty(dimObjIds)) {
            String[] arrDimObjId = dimObjIds.split(",");
            for (String dimObjId : arrDimObjId) {
                if (StringUtils.isEmpty(dimObjId)) {
                    continue;
                }
                dimObjId = dimObjId.trim();
                resultList.add(dimObjId);
            }
        }
        return resultList;
    }

    /**
      * 保存数据
      */
    protected void save() {
        // The check for dimensions with no function permission is skipped in single-organization mode;
        // otherwise only the first cached entry is reported, as "typeName,dimName" split on the comma,
        // and saving stops.
        boolean singleOrg = PermCommonUtil.isSingleOrg();
        if (!singleOrg) {
            Map<String, String> emptyDimMap = this.getAssignPermCacheUtil().getEmptyDimMap();
            if (!emptyDimMap.isEmpty()) {
                Collection<String> values = emptyDimMap.values();
                Iterator<String> iterator = values.iterator();
                if (iterator.hasNext()) {
                    String dimInfo = iterator.next();
                    String[] arr = dimInfo.split(",");
                    String dimTypeName = arr[0];
                    String dimName = arr[1];
                    this.getView()
                            .showTipNotification(
                                    String.format(ResManager.loadKDString("%1$s：“%2$s”未分配功能权限。",
                                            "UserDirectAssignPermMultiPlugin_6", "bos-permission-formplugin"),
                                            dimTypeName, dimName),
                                    3000);
                    return;
                }
            }
        }
        // 显示必须对数据规则进行配置
        Map<String, Map<String, String>> dataPermSettingErrorMap = this.getAssignPermCacheUtil()
                .getDataPermSettingErrorMap();
        // Each value has the form "typeName|dimName|entityName|message"; the pipe is escaped because
        // split takes a regular expression. Only the first value of the first map entry is shown
        // before returning.
        if (!dataPermSettingErrorMap.isEmpty()) {
            for (Map.Entry<String, Map<String, String>> entry : dataPermSettingErrorMap.entrySet()) {
                Map<String, String> errorSetting = entry.getValue();
                Collection<String> values = errorSetting.values();
                Iterator<String> iterator = values.iterator();
                if (iterator.hasNext()) {
                    String errorInfo = iterator.next();
                    String[] arr = errorInfo.split("\\|");
                    String dimTypeName = arr[0];
                    String dimName = arr[1];
                    String entityName = arr[2];
                    String message = arr[3];
                    this.getView()
                            .showTipNotification(
                                    String.format(
                                            ResManager.loadKDString(
                                                    "%1$s：“%2$s”，授权对象：”%3$s“，“数据规则”配置存在异常：%4$s",
                                                    "UserDirectAssignPermMultiPlugin_7",
                                                    "bos-permission-formplugin"),
                                            dimTypeName, dimName, entityName, message),
                                    4000);
                    return;
                }
            }
        }
        // 必须对数据规则方案名称和权限项进行填写
        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = this.getAssignPermCacheUtil()
                .getDataRuleSettingErrorMap();
        if (!dataRuleSettingErrorMap.isEmpty()) {

            // arr[2] and arr[3] in these error strings are an entity number and a permission item id, so
            // both are translated to names here; a key missing from a map shows as null in the message.
            Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
            Map<String, String> permItemIdNameMap = funcPermTreeUtil.getPermItemIdNameMap();

            for (Map.Entry<String, Map<String, Map<String, String>>> entry : dataRuleSettingErrorMap
                    .entrySet()) {
                Map<String, Map<String, String>> dimErrorSetting = entry.getValue();

                // For each dimension, errors for unconfigured data rule schemes are checked before those
                // for basic data ranges, and the first hit ends the save.
                Map<String, String> dataRuleError = dimErrorSetting.get("pgcache_datarule");
                if (!CollectionUtils.isEmpty(dataRuleError)) {
                    Collection<String> values = dataRuleError.values();
                    Iterator<String> iterator = values.iterator();
                    if (iterator.hasNext()) {
                        String errorInfo = iterator.next();
                        String[] arr = errorInfo.split("\\|");
                        String dimTypeName = arr[0];
                        String dimName = arr[1];
                        String entityName = entityNumNameMap.get(arr[2]);
                        String permItemName = permItemIdNameMap.get(arr[3]);
                        this.getView()
                                .showTipNotification(
                                        String.format(
                                                ResManager.loadKDString(
                                                        "%1$s：“%2$s”，授权对象：”%3$s“，数据规则的“%4$s”权限项未配置数据规则方案。",
                                                        "UserDirectAssignPermMultiPlugin_8",
                                                        "bos-permission-formplugin"),
                                                dimTypeName, dimName, entityName, permItemName),
                                        4000);
                        return;
                    }
                }
                Map<String, String> bdDataRuleError = dimErrorSetting.get("pgcache_bddatarule");
                if (!CollectionUtils.isEmpty(bdDataRuleError)) {
                    Collection<String> values = bdDataRuleError.values();
                    Iterator<String> iterator = values.iterator();
                    if (iterator.hasNext()) {
                        String errorInfo = iterator.next();
                        String[] arr = errorInfo.split("\\|");
                        String dimTypeName = arr[0];
                        String dimName = arr[1];
                        String entityName = entityNumNameMap.get(arr[2]);
                        // Here arr[3] is a property name that is shown as it is, unlike the data rule case,
                        // where it is a permission item id.
                        String propName = arr[3];
                        this.getView()
                                .showTipNotification(String.format(ResManager.loadKDString(
                                        "%1$s：“%2$s”，授权对象：”%3$s“，基础资料数据范围的“%4$s”属性未配置数据规则方案。",
                                        "UserDirectAssignPermMultiPlugin_9",
                                        "bos-permission-formplugin"), dimTypeName, dimName,
                                        entityName, propName),
                                        4000);
                        return;
                    }
                }
            }
        }
        // dataRuleEntry 存在方案为空校验
        if (dataRuleEntryHasNull()) {
            return;
        }
        Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
        boolean dataChange = ((Boolean) this.getModel().getValue("datachangeflag")).booleanValue();
        // When neither the model change flag nor any dimension change is set, success is shown without
        // starting the job, and nothing is written.
        if (!dataChange && dimDataChangeSet.isEmpty()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "UserDirectAssignPermMultiPlugin_10", "bos-permission-formplugin"),
                    3000);
            return;
        }
        this.dispatch();
    }

    /**
      * Checks only the data rule grid currently on screen, which belongs to the last clicked tree
      * node; with no node clicked or no rows it returns false. A row is flagged only when both the
      * permission item and the scheme are blank, and true tells save to stop.
      */
    private boolean dataRuleEntryHasNull() {

        String nodeId = this.getPageCache().get("lastClickDataRuleNode");
        if (StringUtils.isEmpty(nodeId)) {
            return false;
        }
        EntryGrid eg = this.getControl("datarule_entry");
        DynamicObject[] col = eg.getEntryData().getDataEntitys();
        if (null == col || Objects.equals(0, col.length)) {
            return false;
        }
        for (DynamicObject o : col) {
            String permItem = o.getString("permitem");
            String dataRuleId = o.getString("datarule");
            if (!StringUtils.isEmpty(permItem) || !StringUtils.isEmpty(dataRuleId)) {
                continue;
            }
            // 都空则提示
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];

            // Element 0 is used as the dimension name and element 1 as the type name, the reverse of
            // their order in the message arguments.
            String[] selectedDimInfo = this.getSelectedDimInfo();
            String dimTypeName = selectedDimInfo[1];
            String dimName = selectedDimInfo[0];

            Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();

            String entityName = entityNumNameMap.get(entityNum);
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，数据规则的“权限项”和“方案名称”不能为空。",
                            "UserDirectAssignPermMultiPlugin_11", "bos-permission-formplugin"),
                    dimTypeName, dimName, entityName), 4000);
            return true;
        }

        return false;
    }

    /**
      * 用户直接授权：异步分发方法
      */
    private void dispatch() {
        // Builds a realtime job that runs as the current user, organization and language. The
        // timestamp-suffixed number and the random UUID id make each dispatch distinct, and the task
        // class is named by string so that the scheduler resolves it.
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setNumber("perm-userDirectAssignPermMultiTaskjob" + System.currentTimeMillis());
            LocaleString captionLocalString = ResManager.getLocaleString("用户直接授权异步任务的执行",
                    "UserDirectAssignPermMultiPlugin_12",
                    "bos-permission-formplugin");
            jobInfo.setlName(captionLocalString);
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("userDirectAssignPermMultiTask.dispatch JobId:{}", jobId);
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserDirectAssignPermMultiTask");
            Map<String, Object> params = new HashMap<>();
            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // An app id on the show parameter wins; otherwise the app is looked up from the form's
            // entity name.
            String appId =
                    StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
                            : this.getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            // The page id goes with the job so that the task can be linked back to this page's cache.
            params.put("pageId", this.getPageCache().getPageId());
            // With no user chosen, the job gets user id "0" and empty name and number, because the
            // defaults are kept.
            Long userId = 0L;
            String name = "";
            String number = "";
            Object uu = this.getModel().getValue("user");
            if (null == uu || null == (DynamicObject) uu) {
                // 未选择用户时沿用默认值
            } else {
                DynamicObject user = (DynamicObject) uu;
                userId = user.getLong("id");
                name = user.getString("name");
                number = user.getString("number");
            }
            params.put("userId", String.valueOf(userId));
            params.put("userName", name);
            params.put("userNumber", number);
            // The flag is passed as it stands on this plugin instance when dispatch runs.
            params.put("hasEnableOldDataRule",hasEnableOldDataRule);
            jobInfo.setParams(params);
            // task_closeCallback is called when the progress form closes, whether the job finished, was
            // stopped, or was sent to the background.
            CloseCallBack closeCallBack = new CloseCallBack(this, "task_closeCallback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(captionLocalString.getLocaleValue());
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.warn("userDirectAssignPermMultiTask.dispatch error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
      * super.click runs first, then the source type decides the path: vector icons handle tabs and
      * tips, buttons move tree nodes.
      */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Vector) {
            Vector vector = (Vector) evt.getSource();
            String key = vector.getKey();
            String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
            if ("adddimtab".equals(key)) {
                // Opens perm_add_auth_scope as a modal, passing the control-type keys already present as
                // tabs, or an empty list when none are cached; the result returns through
                // closeCallBack_addAuthScope.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("perm_add_auth_scope");
                List<String> tabKeys = new ArrayList<>(1);
                if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
                    tabKeys = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
                }
                fsp.setCustomParam("showFormCustomParam_existCtrlTypes", tabKeys);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setHasRight(true);
                fsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addAuthScope"));
                this.getView().showForm(fsp);
            } else if ("deldimtab".equals(key)) {
                // A tab can be deleted only when one is current, the cached key list is not empty and
                // dim_entry has no rows; otherwise a tip explains why and nothing changes.
                List<String> dimTabKeys = SerializationUtils
                        .fromJsonString(getPageCache().get("pgcache_dimtabkeys"), List.class);
                Tab tab = this.getControl("dimtab");
                String currentTab = tab.getCurrentTab();
                if (StringUtils.isEmpty(currentTab) || CollectionUtils.isEmpty(dimTabKeys)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有“权限控制类型”页签可删除。",
                            "UserDirectAssignPermMultiPlugin_13", "bos-permission-formplugin"));
                    return;
                }
                // 删除校验，如果有分配的权限数据则不能删除此tab
                EntryGrid entryGrid = getControl("dim_entry");
                EntryData entryData = entryGrid.getEntryData();
                // delDimTab is called only when the grid returns entry data; with null entry data the
                // click does nothing.
                if (entryData != null) {
                    DynamicObject[] dataEntity = entryData.getDataEntitys();
                    if (dataEntity.length != 0) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。",
                                        "UserDirectAssignPermMultiPlugin_14", "bos-permission-formplugin"),
                                2000);
                        return;
                    }
                    delDimTab(tab, currentTab);
                }
            } else if ("opentips".equals(key)) {
                // opentips and closetips swap which of the two visibility groups is shown, so exactly one
                // of them is visible at a time.
                this.getView().setVisible(Boolean.TRUE, new String[]{"tipscontent", "closetips"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"opentips"});
            } else if ("closetips".equals(key)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"tipscontent", "closetips"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"opentips"});
            }

        } else if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if ("btn_addnode".equals(key)) {
                // Adding takes the checked nodes of the full function tree, and removing takes those of
                // the assigned tree; an empty selection shows a tip and changes nothing.
                TreeView tv = this.<TreeView>getControl("tree_allfunctionperm");
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                if(CollectionUtils.isEmpty(checkedNodeIds)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择功能权限树。",
                            "UserDirectAssignPermMultiPlugin_15", "bos-permission-formplugin"));
                    return;
                }
                addNodeData(tv, checkedNodeIds);
            } else if ("btn_delnode".equals(key)) {
                TreeView tv = this.<TreeView>getControl("tree_funcperm");
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                if(CollectionUtils.isEmpty(checkedNodeIds)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择已分配权限树。",
                            "UserDirectAssignPermMultiPlugin_16", "bos-permission-formplugin"));
                    return;
                }
                removeNodeData(checkedNodeIds);
            }
        }
    }

    /**
     * 删除功能权限数据之后，根据情况废除关联的字段权限和数据规则
     */
    private void removeNodeData(List<String> checkedNodeIds) {
        //获取数据改变维度
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        //获取无权限维度
        Map<String, String> emptyDimMap = getAssignPermCacheUtil().getEmptyDimMap();


        // Dimension key of the last clicked entry row, in the form "type|id". Every cache map
        // below is keyed by it, and the split at the end depends on this pipe-separated form.
        String sourceKey = getPageCache().get("lastEntryRowClick");
        //维度数据改变
        dimDataChangeSet.add(sourceKey);
        // Written back to the page cache under dimDataChangeSet straight away, before any of the
        // removal work below.
        getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));


        Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        // Per-dimension JSON lists of granted function-permission strings. This inner map is
        // edited in place and is saved later together with the whole info map.
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");


        // 当前维度下的有权功能权限节点
        List<String> curPermDetail = SerializationUtils.fromJsonStringToList(curPermMap.get(sourceKey), String.class);

        //匹配移除的节点的权限项，可能为非当前模块下
        List<String> searChPermDetail = new ArrayList<>(10);
        // 是否是搜索模式,如果是，需要移除的有可能为非当前应用下
        boolean isSearchMode = false;
        // A non-empty value means the tree is showing search results. The value is then the JSON
        // list of matched permission strings, and those strings may belong to applications other
        // than the current one.
        String searchModeStr = getPageCache().getBigObject("userFuncPermTreeSearchMode");
        if (StringUtils.isNotEmpty(searchModeStr)) {
            isSearchMode = true;
        }

        String showFormSpecial = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // When the form is opened with this parameter set to "true", removals are not filtered
        // through getPermDetailInAdminCharge, so every targeted string is removed.
        boolean dontCheckAppChargeRange = "true".equals(showFormSpecial);


        //记录移除的功能权限中有授权节点和有子节点的权限项
        List<String> permDetailInAdminCharge;
        // When the checked ids include "-1", no node expansion is done. The removal target is the
        // whole search-result list in search mode, and otherwise the dimension's whole current
        // list.
        if (checkedNodeIds.contains("-1")) {
            //移除权限项
            if (isSearchMode) {
                //获取搜索结果
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                if (dontCheckAppChargeRange) {
                    permDetailInAdminCharge = searChPermDetail;
                } else {
                    // Only the strings that getPermDetailInAdminCharge returns are removed. The
                    // rest stay in curPermDetail after the difference below.
                    permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(),searChPermDetail);
                }

            } else if (dontCheckAppChargeRange) {
                permDetailInAdminCharge = curPermDetail;
            } else {
                permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(),curPermDetail);
            }
            // The set difference drops duplicates and loses the original order: current [a, b, c]
            // minus removed [b] leaves a and c in hash order. Unlike the other branch, this branch
            // does not re-sort.
            curPermDetail = new ArrayList<>(Sets.difference(new HashSet<>(curPermDetail), new HashSet<>(permDetailInAdminCharge)));

        } else {

            // 所有的entityNumber:AppId, EntityName 映射。
            Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();
            //记录有授权节点的权限项
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            // In search mode, processData builds dataResource from the search results. Otherwise
            // dataResource is the mapping cached in the page cache under the dimension key.
            // getRealSelectedNode uses it to expand the checked nodes into permission strings.
            if (isSearchMode) {
                //从缓存获取搜索结果
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);

                // 由于删除的是当前模块一级的设置节点，因此正确的做法是把所有的搜索的功能权限当做移除目标列表传入
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            } else {
                // 获取当前模块的二级功能权限节点数据
                dataResource = (Map)SerializationUtils.fromJsonString(getPageCache().getBigObject(sourceKey), Map.class);
            }

            /*
                获取真正的要删除的功能权限节点列表，包括没打开过的子权限节点的多级权限项。

             */
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(false, dataResource, checkedNodeIds, allEntityInfoMap);
            // 包含二级节点和多级权限项
            List<String> selectedPermNodeList = new ArrayList<>(selectedPermNode);



            if (dontCheckAppChargeRange) {
                permDetailInAdminCharge = selectedPermNodeList;
            } else {
                permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(),selectedPermNodeList);
            }
            // The difference is followed by a sort, so the list is cached and used to rebuild the
            // tree in ascending order.
            curPermDetail = new ArrayList<>(Sets.difference(new HashSet<>(curPermDetail), new HashSet<>(permDetailInAdminCharge)));
            //取差集后的curPermDetail需要重新排序
            curPermDetail = curPermDetail.stream().sorted().collect(Collectors.toList());
        }
        // Puts the remaining list back into the in-memory map. It is persisted only when
        // putAssignPermCurInfoMap runs below.
        curPermMap.put(sourceKey, SerializationUtils.toJsonString(curPermDetail));
        // Search mode is cleared after every removal, so the next removal works on the dimension's
        // own list unless a new search sets it again.
        getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        // A dimension left with no permissions is recorded in emptyDimMap as "<second>,<first>"
        // from getSelectedDimInfo, which reverses the array order.
        if (curPermDetail.size() == 0) {
            String[] selectedDimInfo = getSelectedDimInfo();
            //记录权限为空的维度
            emptyDimMap.put(sourceKey, selectedDimInfo[1] + ',' + selectedDimInfo[0]);
            getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        }
        //标记数据已改变
        getModel().setValue("datachangeflag", true);

        // Must run before putAssignPermCurInfoMap. It edits the field-permission, data-permission
        // and data-rule maps inside assignPermCurInfoMap, and only that call saves those edits.
        deleteRelateFieldPermAndDataPerm(assignPermCurInfoMap, sourceKey, curPermDetail, permDetailInAdminCharge);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
        // Rebuilds the right-hand tree from the trimmed list so the view matches the cached list.
        buildFuncPermRightTree(sourceKey, curPermDetail);


        //移除字段权限树加载标识
        if (StringUtils.isNotEmpty(sourceKey)) {
            // For sourceKey "T|7" this builds the flag key "hasLoadFieldPermTree_T_7". Removing it
            // clears the marker that the field-permission tree for this dimension has been loaded.
            String[] sourceKeyInfo = sourceKey.split("\\|");
            String dimTypeStr = sourceKeyInfo[0];
            String dimIdStr = sourceKeyInfo[1];
            String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree_" + dimTypeStr + "_" + dimIdStr;
            getPageCache().remove(hasLoadFieldPermTreeFlagKey);
        }
    }

    /**
     * 删除功能权限时关联删除字段权限和数据规则
     */
    private void deleteRelateFieldPermAndDataPerm(Map<String, Map<String, String>> assignPermCurInfoMap, String sourceKey, List<String> curPermDetail, List<String> hasDelPermDetail) {
        //存放功能权限中有权实体集合:Set（entity#entityNumber@appId)
        Set<String> existEntry = new HashSet<>(curPermDetail.size());
        // Permission strings are fields separated by four spaces; index 5 is the app id and index
        // 6 the entity number, so each string needs at least seven fields. Fields A and E give the
        // node key "entity#E@A", the key the field, data-permission and data-rule maps use.
        for (String perm : curPermDetail) {
            String[] arr = perm.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String entityNode = "entity#" + entityNum + '@' + appId;
            existEntry.add(entityNode);
        }

        // 删除的功能权限多级有权项映射。
        Map<String, Set<String>> removeFunPermItemMap = new HashMap<>();
        // Groups the removed strings by entity node and collects the permission item id at index
        // 9, so each removed string needs at least ten fields. Two removed strings for E and A
        // with items p1 and p2 give {"entity#E@A": {p1, p2}}.
        for (String funpermStrInfo : hasDelPermDetail) {
            String[] arr = funpermStrInfo.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String permItemId = arr[9];
            String entityNode = "entity#" + entityNum + '@' + appId;	// 二级节点
            removeFunPermItemMap.computeIfAbsent(entityNode, k -> new HashSet<>(8)).add(permItemId);
        }



        // Collects cache entries to save in one put at the end, so only the change sets that were
        // actually touched get written.
        Map<String, String> newCacheData = new HashMap<>(16);
        //-----------------------字段权限-----------------------
        String[] dimInfoArr = sourceKey.split("\\|");
        String dimType = dimInfoArr[0];
        String dimId = dimInfoArr[1];
        Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
        String dimFieldPermStr = curFieldPermMap.get(sourceKey);
        Map<String, Map<String, String>> dimCurFieldPerm;
        // If this dimension's field permissions are not cached yet, loadFieldPerm is called and
        // the map is then read again from curFieldPermMap. This relies on that call filling the
        // entry.
        if (StringUtils.isEmpty(dimFieldPermStr)) {
            this.loadFieldPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
            dimCurFieldPerm = (Map) SerializationUtils.fromJsonString(curFieldPermMap.get(sourceKey), Map.class);
        } else {
            dimCurFieldPerm = (Map) SerializationUtils.fromJsonString(dimFieldPermStr, Map.class);
        }

        // 如果当前维度的字段权限不为空，如果有已经删除的二级节点字段权限，则更新一下字段权限Map
        if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
            // 是否有已经删除的数据
            boolean permChange = false;
            //可能会删除维度字段权限的entry
            Set<String> dimCurEntry = Sets.newHashSet(dimCurFieldPerm.keySet());
            // Loops over a copy of the key set because the loop removes entries from
            // dimCurFieldPerm. Removing while looping over the live key view would throw
            // ConcurrentModificationException.
            for (String entityNode : dimCurEntry) {
                // 判断是否还在功能权限中有权的entity
                if (!existEntry.contains(entityNode)) {
                    // A field-permission entity is dropped when no remaining permission string
                    // maps to the same entity node, whichever strings were removed.
                    dimCurFieldPerm.remove(entityNode);
                    permChange = true;
                }
            }

            //如新旧字段权限有差异，就将标识取出来
            if (permChange) {
                Set<String> changeFieldPermDimSet = getAssignPermCacheUtil().getChangeFieldPermDimSet();
                // A missing set counts as empty, so the first change creates a set that holds only
                // this dimension.
                changeFieldPermDimSet = null == changeFieldPermDimSet ? new HashSet<>(0) : changeFieldPermDimSet;
                changeFieldPermDimSet.add(sourceKey);
                newCacheData.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                Set<String> changeFpsDimSet = getAssignPermCacheUtil().getChangeFpsDimSet();
                changeFpsDimSet = null == changeFpsDimSet ? new HashSet<>(0) : changeFpsDimSet;
                changeFpsDimSet.add(sourceKey);
                newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
                // Shown here for a field-permission change. The data-rule branch below can show
                // the same confirmation again.
                showConfirm_RelatedRemoveFieldPermAndDataRule();
            }

            // Written back even when nothing changed, which keeps the loaded map cached for this
            // dimension.
            curFieldPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
        }

        //-----------------------数据权限-----------------------
        if (hasEnableOldDataRule) {
            // Data-permission branch: pruned the same way as field permissions, by entity node
            // against existEntry.
            Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
            String dimDataPermStr = curDataPermMap.get(sourceKey);
            Map<String, String> dimCurDataPerm;
            if (StringUtils.isEmpty(dimDataPermStr)) {
                this.loadDataPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataPerm = (Map) SerializationUtils.fromJsonString(curDataPermMap.get(sourceKey), Map.class);
            } else {
                dimCurDataPerm = (Map) SerializationUtils.fromJsonString(dimDataPermStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataPerm)) {
                //要删除的数据权限实体
                Set<String> removeEntityNode = new HashSet<>(16);
                boolean permChange = false;
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataPerm.keySet());
                for (String entityNode : dimCurEntry) {
                    if (!existEntry.contains(entityNode)) {
                        // Each pruned entity is remembered so that its setting error can be
                        // removed below.
                        dimCurDataPerm.remove(entityNode);
                        removeEntityNode.add(entityNode);    //记录删除的item
                        permChange = true;
                    }
                }

                if (permChange) {
                    Set<String> changeDataPermDimSet = null == getAssignPermCacheUtil().getChangeDataPermDimSet() ? new HashSet<>(0) : getAssignPermCacheUtil().getChangeDataPermDimSet();
                    changeDataPermDimSet.add(sourceKey);

                    newCacheData.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
                }

                curDataPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataPerm));

                //数据权限设置报错的情况
                Map<String, Map<String, String>> dataPermSettingErrorMap = null == getAssignPermCacheUtil().getDataPermSettingErrorMap() ? new HashMap<>(0) : getAssignPermCacheUtil().getDataPermSettingErrorMap();
                // This dimension's data-permission setting errors are keyed by entity node. Errors
                // for pruned entities are deleted, and the dimension's entry is removed once none
                // are left.
                Map<String, String> entityDataPermSettingError = null == dataPermSettingErrorMap.get(sourceKey) ? new HashMap<>(0) : dataPermSettingErrorMap.get(sourceKey);

                if (permChange && !CollectionUtils.isEmpty(entityDataPermSettingError)) {
                    for (String entityNode : removeEntityNode) {
                        entityDataPermSettingError.remove(entityNode);
                    }
                    if (CollectionUtils.isEmpty(entityDataPermSettingError)) {
                        dataPermSettingErrorMap.remove(sourceKey);
                    }
                    newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
                }
            }
        } else {
            //-----------------------数据规则-----------------------
            Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");
            String dimDataRuleStr = curDataRuleMap.get(sourceKey);
            Map<String, Map<String, Object>> dimCurDataRule;
            if (StringUtils.isEmpty(dimDataRuleStr)) {
                this.loadDataRule(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataRule = (Map) SerializationUtils.fromJsonString(curDataRuleMap.get(sourceKey), Map.class);
            } else {
                dimCurDataRule = (Map) SerializationUtils.fromJsonString(dimDataRuleStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataRule)) {

                //存放需要删除的整个实体的数据规则
                Set<String> entityKeyHasRemoveAllDrInfoFromDr = new HashSet<>(16);
                boolean permChange = false;
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataRule.keySet());

                // 移除了部分权限项数据规则的实体
                Set<String> entKeysHasRemovedPartOfPermItemFromDrCache = new HashSet<>(8);
                // 移除的所有数据规则的权限项
                Set<String> needRemoveKeyFromDataRuleError = new HashSet<>(8);
                // Unlike the other branches, data rules are pruned per permission item. Each
                // removed item id is taken out of the entity's "pgcache_datarule" map, which is
                // nested inside dimCurDataRule, so the removal appears when dimCurDataRule is
                // serialized.
                for (Map.Entry<String, Set<String>> entry : removeFunPermItemMap.entrySet()) {
                    String hasRemovedEntityKey = entry.getKey();
                    Set<String> hasRemovedPermItemIds = entry.getValue();
                    // Skips entries with no key or no ids, entities with no rules in this
                    // dimension, and entities with no per-item rule map.
                    if (StringUtils.isEmpty(hasRemovedEntityKey) || hasRemovedPermItemIds == null || hasRemovedPermItemIds.isEmpty()) {
                        continue;
                    }
                    Map<String, Object> curTwoDrInfo = dimCurDataRule.get(hasRemovedEntityKey);
                    if (curTwoDrInfo == null) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, String> permItemDrMap = (Map<String, String>) curTwoDrInfo.get("pgcache_datarule");
                    if (permItemDrMap == null) {
                        continue;
                    }
                    for (String hasRemovedPermItemId : hasRemovedPermItemIds) {
                        // remove returns non-null only when a rule existed for the item. Only then
                        // are the entity and the key "entity#E@A|p1" recorded and permChange set.
                        if (permItemDrMap.remove(hasRemovedPermItemId) != null) {
                            entKeysHasRemovedPartOfPermItemFromDrCache.add(hasRemovedEntityKey);
                            needRemoveKeyFromDataRuleError.add(hasRemovedEntityKey + '|' + hasRemovedPermItemId);
                            permChange = true;
                        }
                    }
                    // An entity is removed as a whole only when its per-item map is empty and it
                    // has no "pgcache_bddatarule" entries. This check also runs when the map was
                    // already empty before this call.
                    if (permItemDrMap.isEmpty()) {// 把数据规则的多级的map值去掉后空了之后，就需要进一步查看基建数据规则是否为空。
                        @SuppressWarnings("unchecked")
                        Map<String, String> bdDrMap = (Map<String, String>) curTwoDrInfo.get("pgcache_bddatarule");
                        if (bdDrMap != null && !bdDrMap.isEmpty()) {	// 存在基建数据规则，则不用移除整体
                            continue;
                        }
                        entityKeyHasRemoveAllDrInfoFromDr.add(hasRemovedEntityKey);	//所有的数据规则和基础数据规则都被清空了，就需要把这条数据规则删除
                    }
                }
                for (String entityKey : dimCurEntry) {
                    // Removes the rules of entities that no remaining permission string backs, and
                    // of entities marked above as fully emptied.
                    if (!existEntry.contains(entityKey) || entityKeyHasRemoveAllDrInfoFromDr.contains(entityKey)) { //entityKey不存在 或 整条被清空的
                        dimCurDataRule.remove(entityKey);
                    }
                }

                // Only per-item removals set permChange. The change set, the cached rules, the
                // tree reload and the error cleanup below therefore run only when at least one
                // item rule was actually deleted.
                if (permChange) {
                    Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
                    changeDataRuleDimSet = null == changeDataRuleDimSet ? new HashSet<>(0) : changeDataRuleDimSet;
                    changeDataRuleDimSet.add(sourceKey);
                    newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));

                    curDataRuleMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));

                    // 维护数据规则缓存
                    getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);

                    // The info map has just been saved. If the data-rule node clicked last belongs
                    // to an entity that lost item rules, the node is clicked again with "reload"
                    // so the shown rules match the pruned cache.
                    String nodeId = getPageCache().get("lastClickDataRuleNode");
                    if (StringUtils.isNotEmpty(nodeId) && entKeysHasRemovedPartOfPermItemFromDrCache.contains(nodeId)) {
                        // 页面上有展示，得进行更新了
                        TreeView dataRuleTree = (TreeView) this.getControl("tree_datarule");
                        dataRuleTree.treeNodeClick("reload", nodeId);
                    }

                    showConfirm_RelatedRemoveFieldPermAndDataRule();
                }

                //存放数据规则设置报错的信息
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = getAssignPermCacheUtil().getDataRuleSettingErrorMap();
                // A null error map is replaced by an empty one. It is written back only if
                // permChange is set and this dimension had errors.
                dataRuleSettingErrorMap = null == dataRuleSettingErrorMap ? new HashMap<>(0) : dataRuleSettingErrorMap;

                Map<String, Map<String, String>> entityDataRuleSettingError = dataRuleSettingErrorMap.get(sourceKey);//<pgcache_datarule,Map<String,String>,pgcache_bddatarule,Map<String,String>>
                entityDataRuleSettingError = null == entityDataRuleSettingError ? new HashMap<>(0) : entityDataRuleSettingError;

                //只移除指定的报错信息
                if (permChange && !CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                    // Item-rule errors are matched exactly against the "entity|itemId" keys
                    // collected above. The per-item error map is fetched again for each key.
                    for (String needRemoveEntPermItemKey : needRemoveKeyFromDataRuleError) {
                        Map<String, String> dataRuleError = entityDataRuleSettingError.get("pgcache_datarule");
                        dataRuleError = null == dataRuleError ? new HashMap<>(0) : dataRuleError;
                        if (!CollectionUtils.isEmpty(dataRuleError)) {
                            Iterator<Map.Entry<String, String>> iterator = dataRuleError.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                String drErrorKey = entry.getKey();
                                if (StringUtils.isEmpty(drErrorKey)) {
                                    continue;
                                }
                                if (Objects.equals(needRemoveEntPermItemKey, drErrorKey)) {
                                    // Entries must be removed through the iterator while the entry
                                    // set is being walked.
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    Map<String, String> bddataRuleError = entityDataRuleSettingError.get("pgcache_bddatarule");
                    bddataRuleError = null == bddataRuleError ? new HashMap<>(0) : bddataRuleError;
                    if (!CollectionUtils.isEmpty(bddataRuleError)) {
                        // Base-data rule errors are cleared only for entities whose whole data
                        // rule was removed, not for entities that only lost some item rules.
                        for (String entityKey : entityKeyHasRemoveAllDrInfoFromDr) {
                            Iterator<Map.Entry<String, String>> iterator = bddataRuleError.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                String bddrErrorKey = entry.getKey();
                                if (StringUtils.isEmpty(bddrErrorKey)) {
                                    continue;
                                }
                                // The part before the first "|" is the entity node, and limit 2
                                // keeps any further pipes in the second part: "entity#E@A|x|y"
                                // splits into "entity#E@A" and "x|y". Keys without a pipe are
                                // skipped.
                                String[] split = bddrErrorKey.split("\\|", 2);
                                if (null == split || !Objects.equals(2, split.length)) {
                                    continue;
                                }
                                if (Objects.equals(entityKey, split[0])) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    if (CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                        dataRuleSettingErrorMap.remove(sourceKey);
                    }

                    newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                }
            }
        }

        if (null != newCacheData && !newCacheData.isEmpty() && newCacheData.size() > 0) {
            // All staged cache entries are stored together in one call.
            getPageCache().put(newCacheData);
        }
    }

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

    /**
     * 加载维度的数据规则，写入原始数据和当前数据缓存
     */
    private void loadDataRule(Map<String, Map<String, String>> assignPermOriInfoMap, Map<String, Map<String, String>> assignPermCurInfoMap,
                              String dimType, List<Long> dimIds) {
        // 查询用户分配权限，初始化原始数据和当前数据
        if (assignPermOriInfoMap == null) {
            // A null argument means the map is read fresh from the cache util; a non-null one is
            // used as given and then written back at the end.
            assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }
        // Both maps must already hold a "tree_datarule" section, otherwise the put calls below
        // throw a NullPointerException.
        Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

        Map<String, Map<String, Map<String, Map<String, String>>>> dataPemData = this.queryUserAssignDimDataRule(dimType, dimIds);

        for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : dataPemData.entrySet()) {
            String sourceKey = entry.getKey();
            // Keys from queryUserAssignDimDataRule have the form "dimType|dimId", so arr[1] is the
            // id; "org|100" gives 100.
            String[] arr = sourceKey.split("\\|");
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurDataRule);
            // The same JSON goes into both maps, so a freshly loaded dimension starts with no
            // pending changes.
            oriDataRule.put(sourceKey, serialStr);
            curDataRule.put(sourceKey, serialStr);
            // dimId is a Long, so this is List.remove(Object) and it mutates the caller's list.
            // After the loop, the list holds only dimensions that had no rule rows.
            dimIds.remove(dimId);
        }

        // 对没有配置数据规则的维度，设置空数据
        for (Long dimId : dimIds) {
            // An empty JSON map is stored for each dimension without rules, so the key still
            // exists and the dimension counts as loaded.
            oriDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
            curDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        // The maps are put back only after every dimension's entries are written.
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimDataRule(String dimType, List<Long> dimIds) {
        // All rows are filtered by the user currently shown in the form's user_id field.
        Long userId = (Long) this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        // This drops the trailing comma, so [100, 200] becomes "100,200". An empty dimIds list
        // makes deleteCharAt(-1) throw, so callers must pass at least one id.
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        // The columns are read by position below: 1 is the dimension id, 2 the app, 3 the entity,
        // 5 the permission item and 6 the rule id. The join brings in the permission item number
        // for ordering.
        StringBuilder dataRuleSql = new StringBuilder().append(
                "SELECT a.fid, a.fdimid, a.fappid, a.fentitynum, b.fnumber, a.fpermitemid, a.fdataruleid FROM t_perm_userdatarule a ")
                .append("LEFT JOIN t_perm_permitem b ON a.fpermitemid = b.fid ")
                .append("WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = '").append(dimType).append("' ")
                .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY a.fdimid, a.fappid, a.fentitynum, b.fnumber ");

        // Rows here are rules on base-data properties rather than on permission items. Positions 4
        // and 5 are the property key and the property entity.
        StringBuilder bdDataRuleSql = new StringBuilder().append(
                "SELECT fid, fdimid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid FROM t_perm_userdatarule_prop ")
                .append("WHERE fuserid = ").append(userId).append(" AND fdimtype = '").append(dimType).append("' ")
                .append("AND fdimid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY fdimid, fappid, fentitynum, fpropkey ");

        // 维度 -> 实体节点 -> 规则类型 -> 规则设置
        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());
        // The result nests dimension key, then entity node id, then a rule section
        // ("pgcache_datarule" or "pgcache_bddatarule"), then the rule setting.
        try {
            // This is reassigned for every row; it is not a cursor across rows.
            String sourceKey = "";
            // 权限项数据规则
            try (DataSet dataRuleDs = DB.queryDataSet("queryUserAssignDimDataRule", DBRoute.permission, dataRuleSql.toString())) {
                while (dataRuleDs.hasNext()) {
                    Row row = dataRuleDs.next();
                    long dimId = row.getLong(1);
                    String appId = row.getString(2);
                    String entityNum = row.getString(3);
                    String permItermId = row.getString(5);
                    Long dataRuleId = row.getLong(6);
                    sourceKey = dimType + "|" + dimId;
                    // The node id has the form "entity#<entityNum>@<appId>". For example, entity
                    // "e1" in app "a1" gives "entity#e1@a1".
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey,
                            j -> new HashMap<>(16));
                    Map<String, Map<String, String>> dataRuleSetting = entitySettingMap.computeIfAbsent(nodeId,
                            k -> new HashMap<>(16));
                    Map<String, String> dataRuleSettingMap = dataRuleSetting.computeIfAbsent("pgcache_datarule",
                            l -> new HashMap<>(16));
                    // The map is keyed by permission item id, so a later row for the same item in
                    // the same entity overwrites the earlier rule id.
                    dataRuleSettingMap.put(permItermId, String.valueOf(dataRuleId));
                }
            }

            // 基础资料属性数据规则
            Map<String, String> bdDataRuleSettingMap = new HashMap<>(16);
            try (DataSet bdDataRuleDs = DB.queryDataSet("queryUserAssignDimBdDataRule", DBRoute.permission, bdDataRuleSql.toString())) {
                while (bdDataRuleDs.hasNext()) {
                    Row row = bdDataRuleDs.next();
                    long dimId = row.getLong(1);
                    String appId = row.getString(2);
                    String entityNum = row.getString(3);
                    String propKey = row.getString(4);
                    String propEntity = row.getString(5);
                    long dataRuleId = row.getLong(6);
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey,
                            j -> new HashMap<>(16));
                    Map<String, Map<String, String>> dataRuleSetting = entitySettingMap.computeIfAbsent(nodeId,
                            k -> new HashMap<>(16));
                    bdDataRuleSettingMap = dataRuleSetting.computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16));
                    // Each value packs the property key, the property entity and the rule id, so
                    // key "p" on entity "e" with rule 7 becomes "p|e|7".
                    bdDataRuleSettingMap.put(propKey, propKey + "|" + propEntity + "|" + dataRuleId);
                }
            }
            return result;
        } catch (Exception e) {
            // Any query or read failure, checked or not, leaves this method as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    private void initDataPermTree(String dimType, Long dimId) {

        // 初始化左树
        String sourceKey = dimType + "|" + dimId;
        // This holds the function tree data that buildFuncPermRightTree cached for this dimension.
        // Null means that tree has not been built for this dimension on this page yet.
        String dataSource = this.getPageCache().getBigObject(sourceKey);

        boolean showNum = (boolean) this.getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();

        // Building the right function tree here caches the tree data, so the read just below finds
        // it instead of null.
        if (dataSource == null) {
            TreeView tv = this.getControl("tree_allfunctionperm");
            this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);

            // 初始化右树
            this.initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);
        }

        // This reads the page cache again rather than using dataSource, because the block above
        // may have just filled it.
        Map<String, Map<String, List<String>>> dataResource = SerializationUtils
                .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

        // 初始化数据权限右树
        TreeView tv = this.getControl("tree_dataperm");
        // Nodes from the previously selected dimension are removed before the tree is rebuilt.
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);

        try {
            // The request thread waits 500 ms before the root is added. If the wait is
            // interrupted, the interruption is logged and building continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.warn("UserDirectAssignPermMultiPlugin.initDataPermTree sleep err.", e);
        }
        tv.addNode(rootNode);

        // 生成云和子节点
        this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // 默认隐藏过滤面板
        this.clearDataPermFilterGrid();
        // The filter grid is cleared and hidden on every rebuild, so no filter from another
        // dimension stays visible.
        this.getView().setVisible(false, "filtergrid_dataperm");

        Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");
        Set<String> hasLoadedFieldPermDim = oriDataPermMap.keySet();
        // The tree is redrawn on every call, but the database load below runs only once per
        // dimension key, because loadDataPerm always adds the key to the original map.
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }

        // 查询用户分配数据权限，初始化原始数据和当前数据
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);

        // Only the original map is passed; loadDataPerm reads the current map from the cache util
        // itself.
        this.loadDataPerm(assignPermOriInfoMap, null, dimType, dimIds);
    }

    private void loadDataPerm(Map<String, Map<String, String>> assignPermOriInfoMap, Map<String, Map<String, String>> assignPermCurInfoMap,
                              String dimType, List<Long> dimIds) {
        // 查询用户分配权限，初始化原始数据和当前数据
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }
        Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");

        // Unlike the other loaders, keys here are "dimId|dataPermId", not "dimType|dimId".
        Map<String, Map<String, String>> dataPemData = this.queryUserAssignDimDataPerm(dimType, dimIds);

        for (Map.Entry<String, Map<String, String>> entry : dataPemData.entrySet()) {
            String key = entry.getKey();
            String[] info = key.split("\\|");
            // info[0] is the dimension id, so "100|555" gives 100.
            Long dimId = Long.valueOf(info[0]);

            Set<String> oriDataPermDetail = new HashSet<>(50);
            Map<String, String> value = entry.getValue();
            for (Map.Entry<String, String> detailEntry : value.entrySet()) {
                String nodeId = detailEntry.getKey();
                // The result is read as the app id at index 0 and the entity number at index 1.
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];
                String rule = detailEntry.getValue();
                // The original copy is a set of "appId|entityNum|rule" strings, while the current
                // copy below keeps the node-id-to-rule map. The two are stored in different
                // shapes.
                oriDataPermDetail.add(appId + "|" + entityNum + "|" + rule);
            }

            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(oriDataPermDetail));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(value));
            dimIds.remove(dimId);
        }

        // 对没有配置数据权限的维度，设置空数据
        for (Long dimId : dimIds) {
            // Matching the shapes above, an empty set goes to the original map and an empty map to
            // the current map.
            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

    private Map<String, Map<String, String>> queryUserAssignDimDataPerm(String dimType, List<Long> dimIds) {
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        // Only the SQL uses the mapped dimension type. loadDataPerm still builds its keys from the
        // caller's dimType.
        dimType = suitableDimType[0];
        Long userId = (Long) this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        // Rows are ordered by dimension, so each dimension's rows arrive together. The grouping
        // loop below depends on that order.
        StringBuilder sql = new StringBuilder().append(
                "SELECT a.fdatapermid, a.forgid, b.fbizappid, b.fentitytypeid, b.frule FROM t_perm_userdataperm a ")
                .append("LEFT JOIN t_perm_datapermentry b ON a.fdatapermid = b.fid ")
                .append("WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = '").append(dimType).append("' ")
                .append("AND a.forgid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");

        // 游标
        long curDimId = -1L;
        // Each group keeps the data permission id from its first row; ids on later rows of the
        // same dimension are not kept.
        String curDataPermId = "";
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(dimIds.size());
        Map<String, String> curDimDataPerm = new HashMap<String, String>(16);
        try (DataSet finalDs = DB.queryDataSet("queryUserAssignDimDataPerm", DBRoute.permission, sql.toString())) {
            while (finalDs.hasNext()) {
                Row row = finalDs.next();
                String dataPermId = row.getString(0);
                long dimId = row.getLong(1);
                String appId = row.getString(2);
                String entityNum = row.getString(3);
                String rule = row.getString(4);

                // curDimId是上一个值
                if (curDimId != dimId) {
                    // 上一个循环的数据
                    if (!CollectionUtils.isEmpty(curDimDataPerm)) {
                        // When the dimension changes, the finished group of the previous dimension
                        // is stored. For example, rows for 100, 100 and then 200 store "100|<first
                        // id>" with two nodes when the first 200 row arrives.
                        result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
                    }

                    curDimDataPerm = new HashMap<String, String>(16);
                    curDataPermId = dataPermId;
                    curDimId = dimId;
                }

                String nodeId = "entity#" + entityNum + '@' + appId;
                // If a dimension has two rows for the same node, the later row's rule wins.
                curDimDataPerm.put(nodeId, rule);
            }

            // 最后一个维度的数据
            if (curDimId != -1 && !CollectionUtils.isEmpty(curDimDataPerm)) {
                // The last group has no following row to trigger the flush, so it is stored here.
                result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void initFuncPermRightTree(Map<String, Map<String, String>> assignPermOriInfoMap,
                                       Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, Long dimId) {
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = this.getAssignPermCacheUtil().getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }

        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
        String sourceKey = dimType + "|" + dimId;
        List<String> userPermDetailInfos;
        // The current map doubles as a per-dimension cache. A dimension that was loaded and found
        // empty holds "[]", which is not empty text, so it is not queried again.
        String data = curPermMap.get(sourceKey);
        if (StringUtils.isNotEmpty(data)) {
            userPermDetailInfos = SerializationUtils.fromJsonStringToList(data, String.class);
        } else {
            // The query is keyed by "dimType|dimId". A missing entry means no assigned function
            // permissions, which becomes an empty list.
            Map<String, List<String>> queryData = this.queryUserAssignDimPerm(dimType, Lists.newArrayList(dimId));
            userPermDetailInfos = queryData.get(sourceKey);
            if (userPermDetailInfos == null) {
                userPermDetailInfos = new ArrayList<>(10);
            }

            String serialInfo = SerializationUtils.toJsonString(userPermDetailInfos);
            oriPermMap.put(sourceKey, serialInfo);
            // The original and current maps receive identical JSON the first time a dimension is
            // loaded.
            curPermMap.put(sourceKey, serialInfo);

            this.getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
            this.getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
        }

        // The tree is rebuilt from the list whether it came from the cache or from the database.
        this.buildFuncPermRightTree(sourceKey, userPermDetailInfos);
    }

    private void buildFuncPermRightTree(String sourceKey, List<String> userPermDetailInfos) {
        // 初始化功能列表树
        TreeView tv = this.getControl("tree_funcperm");
        tv.deleteAllNodes();

        Map<String, Map<String, List<String>>> dataResource = new HashMap<String, Map<String, List<String>>>(16);

        TreeNode rootNode;
        if (!CollectionUtils.isEmpty(userPermDetailInfos)) {
            // processData turns the flat permission strings into tree data grouped by cloud. The
            // root is opened only when there is something under it.
            this.funcPermTreeUtil.processData(false, dataResource, userPermDetailInfos);
            rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
        } else {
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        }
        tv.addNode(rootNode);
        boolean showNum = (boolean) this.getModel().getValue("shownum");
        // After the nodes are created, the tree data is cached in the page cache under the source
        // key. An empty list still caches "{}", so later reads of that key are not null.
        this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // 缓存树数据
        this.getPageCache().putBigObject(sourceKey, SerializationUtils.toJsonString(dataResource));
    }

    private void initFieldPermTree(String dimType, Long dimId) {
        // 初始化左树
        String sourceKey = dimType + "|" + dimId;
        // A null value means this page has not yet built function tree data for this dimension.
        String dataSource = this.getPageCache().getBigObject(sourceKey);

        boolean showNum = (boolean) this.getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = this.getAssignPermCacheUtil().getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();

        // Only the left tree depends on the cache. The right function tree is rebuilt below on
        // every call, unlike in initDataPermTree.
        if (dataSource == null) {
            TreeView allFuncTv = this.getControl("tree_allfunctionperm");
            this.funcPermTreeUtil.initFuncPermLeftTree(allFuncTv, dimType, showNum);
        }

        // 初始化右树
        this.initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);

        // 初始化字段权限树
        Map<String, Map<String, List<String>>> dataResource = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

        // The field tree is drawn from the same cached tree data as the function tree.
        TreeView tv = this.getControl("tree_fieldperm");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);

        try {
            // The same 500 ms pause as the data tree, with the same handling of an interrupt.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.warn("UserDirectAssignPermMultiPlugin.initFieldPermTree sleep err.", e);
        }
        tv.addNode(rootNode);

        // 生成云和子节点
        this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // 清空字段栏
        getModel().deleteEntryData("entryentity_fps_sensitive");
        // These three entry grids and the field tab are emptied and hidden, so fields shown for
        // the previous node do not remain.
        getModel().deleteEntryData("entryentity_fps");
        getModel().deleteEntryData("fieldperm_entry");
        // 默认隐藏字段面板
        this.getView().setVisible(false, "tab_fieldperm");

        Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
        Set<String> hasLoadedFieldPermDim = oriFieldPermMap.keySet();
        // The field permissions of a dimension are queried only once per page; later calls just
        // redraw the tree.
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }


        // 查询用户分配字段权限，初始化原始数据和当前数据
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        // Both maps are passed, so loadFieldPerm writes into the same instances this method read.
        this.loadFieldPerm(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimIds);
    }

    private void loadFieldPerm(Map<String, Map<String, String>> assignPermOriInfoMap,
                               Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {

        // 查询用户分配权限，初始化原始数据和当前数据
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }
        Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");

        // Keys are "dimType|dimId" and each value nests entity node, then field section, then
        // field settings.
        Map<String, Map<String, Map<String, Map<String, String>>>> fieldPemData = this.queryUserAssignDimFieldPerm(dimType, dimIds);

        for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : fieldPemData.entrySet()) {
            String sourceKey = entry.getKey();
            String[] arr = sourceKey.split("\\|");
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurfp = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurfp);
            oriFieldPerm.put(sourceKey, serialStr);
            curFieldPerm.put(sourceKey, serialStr);
            // Handled dimensions are removed from the list, so only dimensions without field
            // permissions receive the empty placeholders below.
            dimIds.remove(dimId);
        }

        // 对没有配置字段权限的维度，设置空数据
        for (Long dimId : dimIds) {
            // The placeholder for a dimension without field permissions is an empty set in the
            // original map but an empty map in the current map.
            oriFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

    /**
     * Returns, for each "dimType|dimId" key, a map from a tree node id
     * "entity#<entityNum>@<appId>" to setting groups: "pgcache_fpssensitive" and "pgcache_fps"
     * hold scheme ids (key equals value, used as an ordered set), and "pgcache_fieldpermdetail"
     * maps a field name to "field|controlMode|fieldPermId". Any failure is logged and rethrown as
     * a RuntimeException, so callers see no partial result.
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimFieldPerm(
            String dimType, List<Long> dimIds) {
        // The user id comes from the form model, so the model must already hold "user_id" when
        // this runs.
        Long userId = (Long) this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }

        // Drops the trailing comma so ids 10 and 20 become "10,20" for the IN list.
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);
        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());

        // The outer try wraps all three queries so one failure ends the method instead of
        // returning a partly filled map.
        try {
            String sourceKey = "";
            // First pass: schemes whose scheme row is flagged sensitive ('1'), using the raw
            // dimType as stored in t_perm_userfieldscheme.
            StringBuilder fpsSensitiveSql = new StringBuilder()
                    .append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '1' ")
                    .append("WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = '").append(dimType).append("' ").append("AND a.fdimid IN (").append(dimIdStr).append(") ").append("ORDER BY a.fdimid, a.fappid, a.fentnum");
            DataSet fpsSensitiveDs = DB.queryDataSet("queryUserAssignDimFpsSensitive", DBRoute.permission, fpsSensitiveSql.toString());
            // Records the failure thrown while reading so that an exception from close() is
            // attached to it as suppressed instead of replacing it.
            Throwable e = null;

            try {
                while (fpsSensitiveDs.hasNext()) {
                    Row row = fpsSensitiveDs.next();
                    long dimId = row.getLong("fdimid");
                    String appId = row.getString("fappid");
                    String entityNum = row.getString("fentnum");
                    String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                    // For dimType "org" and dim 10 the key is "org|10"; the same format is used by
                    // queryUserAssignDimPerm, so both results can be matched per dimension.
                    sourceKey = dimType + "|" + dimId;
                    // An entity "bd_x" under app "12" gives the node id "entity#bd_x@12", shared
                    // by all three passes so they land in the same entity entry.
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    // LinkedHashMap keeps the query's ORDER BY (dim, app, entity), so entities
                    // stay in that order when iterated later.
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, (j) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, Map<String, String>> fpsSensSetting = entitySettingMap.computeIfAbsent(nodeId, (k) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, String> fpsSensitiveSettingMap = fpsSensSetting.computeIfAbsent("pgcache_fpssensitive", (l) -> {
                        return new LinkedHashMap<>(16);
                    });
                    // Storing the id as both key and value makes a repeated row a no-op.
                    fpsSensitiveSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                // Closes the data set on every path; when reading already failed, a close failure
                // is only added as suppressed.
                if (fpsSensitiveDs != null) {
                    if (e != null) {
                        try {
                            fpsSensitiveDs.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        fpsSensitiveDs.close();
                    }
                }

            }

            // Second pass is the same query for non-sensitive schemes ('0'); its ids go under
            // "pgcache_fps", next to any sensitive group of the same entity node.
            StringBuilder fpsSql = (new StringBuilder())
                    .append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '0' ")
                    .append("WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = '").append(dimType).append("' ").append("AND a.fdimid IN (").append(dimIdStr).append(") ").append("ORDER BY a.fdimid, a.fappid, a.fentnum");
            DataSet fpsDs = DB.queryDataSet("queryUserAssignDimFps", DBRoute.permission, fpsSql.toString());
            Throwable e1 = null;

            try {
                while (fpsDs.hasNext()) {
                    Row row = fpsDs.next();
                    long dimId = row.getLong("fdimid");
                    String appId = row.getString("fappid");
                    String entityNum = row.getString("fentnum");
                    String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, (j) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, Map<String, String>> fpsSetting = entitySettingMap.computeIfAbsent(nodeId, (k) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, String> fpsSettingMap = fpsSetting.computeIfAbsent("pgcache_fps", (l) -> {
                        return new LinkedHashMap<>(16);
                    });
                    fpsSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
                }
            } catch (Throwable e2) {
                e1 = e2;
                throw e2;
            } finally {
                if (fpsDs != null) {
                    if (e1 != null) {
                        try {
                            fpsDs.close();
                        } catch (Throwable e2) {
                            e1.addSuppressed(e2);
                        }
                    } else {
                        fpsDs.close();
                    }
                }

            }

            // Shared cache of field names per entity number; entries added below are written back
            // to the page cache at the end.
            Map<String, Map<String, String>> entityFieldNameMap = this.funcPermTreeUtil.getEntityFieldNameMap();
            // Third pass reads field permission details; unlike the scheme passes it filters
            // fdimtype by the first element of getSuitableDimType(dimType) and matches dimension
            // ids against forgid.
            StringBuilder sql = new StringBuilder()
                    .append("SELECT a.ffieldpermid, a.forgid, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode")
                    .append(" FROM t_perm_userfieldperm a ")
                    .append(" inner join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid ")
                    .append(" where a.fuserid = ").append(userId).append(" and a.fdimtype = '").append(PermCommonUtil.getSuitableDimType(dimType)[0]).append("' ")
                    .append(" AND a.forgid IN (").append(dimIdStr).append(") ")
                    .append(" ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");
            // Tracks the entity of the previous row so the cache lookup below runs once per run of
            // consecutive rows for the same entity.
            String curEntityNum = "";
            Map<String, String> fieldInfoMap = null;
            DataSet detailDs = DB.queryDataSet("queryUserAssignDimFieldPerm", DBRoute.permission, sql.toString());
            Throwable e2 = null;

            try {
                while (detailDs.hasNext()) {
                    Row row = detailDs.next();
                    String fieldPermId = row.getString("ffieldpermid");
                    long dimId = row.getLong("forgid");
                    String appId = row.getString("fbizappid");
                    String entityNum = row.getString("fentitytypeid");
                    String fieldName = row.getString("ffieldname");
                    String controlMode = row.getString("fcontrolmode");
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, (j) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, Map<String, String>> detailSetting = entitySettingMap.computeIfAbsent(nodeId, (k) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, String> detailSettingMap = detailSetting.computeIfAbsent("pgcache_fieldpermdetail", (l) -> {
                        return new LinkedHashMap<>(16);
                    });
                    // Keyed by field name, so a later row for the same field under the same
                    // dimension and entity replaces the earlier value; e.g. field "amount", mode
                    // "1", id "55" gives "amount|1|55".
                    detailSettingMap.put(fieldName, fieldName + "|" + controlMode + "|" + fieldPermId);
                    // Cache the field names of each entity the first time it is met
                    if (!curEntityNum.equals(entityNum)) {
                        // An entity already in the shared cache is reused; only a missing entry
                        // triggers getEntityFieldNameInfo(entityNum, true) and is stored back.
                        fieldInfoMap = entityFieldNameMap.get(entityNum);
                        if (fieldInfoMap == null) {
                            fieldInfoMap = this.getEntityFieldNameInfo(entityNum, true);
                            entityFieldNameMap.put(entityNum, fieldInfoMap);
                        }

                        curEntityNum = entityNum;
                    }
                }
            } catch (Throwable e3) {
                e2 = e3;
                throw e3;
            } finally {
                if (detailDs != null) {
                    if (e2 != null) {
                        try {
                            detailDs.close();
                        } catch (Throwable e3) {
                            e2.addSuppressed(e3);
                        }
                    } else {
                        detailDs.close();
                    }
                }

            }

            // The whole field name cache, including entries loaded by this call, is serialized to
            // JSON in the page cache under "entityFieldNameMap" for later requests on this page.
            this.getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
            return result;
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.queryUserAssignDimFieldPerm error.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns, per "dimType|dimId", a sorted list of tab-joined strings (cloud seq, cloud number,
     * cloud id, app seq, app number, app id, entity number, entity name, perm item number, perm
     * item id). Errors are only logged, so the caller may get an empty or partly filled map rather
     * than an exception.
     */
    private Map<String, List<String>> queryUserAssignDimPerm(String dimType, List<Long> dimIds) {
        // The second element of the suitable dim type is the value matched against fdimtype in
        // t_perm_userpermdetail.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        String dimTypeNum = suitableDimType[1];
        Map<String, List<String>> result = new HashMap<>(100);
        Long userId = (Long) this.getModel().getValue("user_id");

        try {
            StringBuilder dimIdStr = new StringBuilder();
            // With no ids there is nothing to query and an empty map is returned before any SQL is
            // built.
            if (CollectionUtils.isEmpty(dimIds)) {
                return result;
            }

            for (Long dimId : dimIds) {
                dimIdStr.append(dimId).append(",");
            }

            dimIdStr.deleteCharAt(dimIdStr.length() - 1);
            StringBuilder assignPermInfoSb = new StringBuilder();
            assignPermInfoSb.append("SELECT upd.fid, upd.fdimid, upd.fisincludesub, upd.fbizappid, upd.fentitytypeid, upd.fpermitemid, pit.fnumber permitemnum from t_perm_userpermdetail upd ").append("LEFT JOIN t_perm_permitem pit ON pit.fid = upd.fpermitemid ").append("WHERE upd.fuserid = ").append(userId).append(" AND upd.fdimtype = '").append(dimTypeNum).append("' ").append(" AND upd.fdimid IN ( ").append(dimIdStr).append(") ");
            StringBuilder entityInfoSb = new StringBuilder();
            // Only entities whose design row has ftype '0' are listed; the inner join below drops
            // permission rows for any other entity.
            entityInfoSb.append("SELECT fnumber entnum FROM t_meta_entitydesign where ftype = '0' ");
            StringBuilder appInfoSb = new StringBuilder();
            // Apps with ftype '2' are excluded; the left join below keeps their permission rows,
            // but with no app number, seq or cloud id.
            appInfoSb.append("SELECT fid, fnumber appnum, fseq aseq, fbizcloudid FROM t_meta_bizapp WHERE ftype <> '2' ");
            StringBuilder cloudInfoSb = new StringBuilder();
            cloudInfoSb.append("SELECT fid, fnumber cloudnum, fseq cseq FROM t_meta_bizcloud ");
            DataSet assignPermInfo = DB.queryDataSet("queryAssignPermInfo", DBRoute.permission, assignPermInfoSb.toString());
            Throwable e = null;

            try {
                DataSet appInfo = DB.queryDataSet("queryAppInfo", DBRoute.meta, appInfoSb.toString());
                Throwable e1 = null;

                try {
                    // Left join on app id adds app number, seq and cloud id while keeping every
                    // permission row.
                    DataSet assignPermInfo2 = assignPermInfo.leftJoin(appInfo).on("fbizappid", "fid").select(new String[]{"fid", "fdimid", "fisincludesub", "fbizappid", "fentitytypeid", "fpermitemid", "permitemnum"}, new String[]{"appnum", "aseq", "fbizcloudid"}).finish();
                    Throwable e2 = null;

                    try {
                        DataSet entityInfo = DB.queryDataSet("queryEntNum", DBRoute.meta, entityInfoSb.toString());
                        Throwable e3 = null;

                        try {
                            // Inner join on entity number: only rows whose entity appears in the
                            // entity list survive.
                            DataSet assignPermInfo3 = assignPermInfo2.join(entityInfo).on("fentitytypeid", "entnum").select(new String[]{"fid", "fdimid", "fisincludesub", "fbizappid", "fentitytypeid", "fpermitemid", "permitemnum", "appnum", "aseq", "fbizcloudid"}).finish();
                            Throwable e4 = null;

                            try {
                                DataSet cloudInfo = DB.queryDataSet("queryCoudInfo", DBRoute.meta, cloudInfoSb.toString());
                                Throwable e5 = null;

                                try {
                                    // Left join on cloud id adds cloud number and seq, then sorts
                                    // by dim id; the grouping loop below depends on this order.
                                    DataSet finalDs = assignPermInfo3.leftJoin(cloudInfo).on("fbizcloudid", "fid").select(new String[]{"fid", "fdimid", "fisincludesub", "fbizcloudid", "fbizappid", "fentitytypeid", "fpermitemid", "permitemnum", "appnum", "aseq"}, new String[]{"cloudnum", "cseq"}).finish().orderBy(new String[]{"fdimid"});
                                    Throwable e6 = null;

                                    try {
                                        Set<String> assignPermDetail = new HashSet<>(100);
                                        // Starts at 0 with an empty set, so the first row never
                                        // triggers a flush.
                                        long lastDimId = 0L;
                                        Map<String, String> entityNumNameMap = this.funcPermTreeUtil.getEntityNumNameMap();
                                        Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();
                                        // App metadata used by AppHelper.getAppSeqStr to derive
                                        // the app seq text from the row's seq and app number.
                                        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

                                        // Rows are ordered by dim id; the collected items are flushed whenever the dim id changes
                                        while (finalDs.hasNext()) {
                                            Row row = finalDs.next();
                                            Long dimId = row.getLong("fdimid");
                                            // Flushes the previous dimension when the id changes;
                                            // rows for dims 10, 10, 20 produce "type|10" with two
                                            // entries on the third row, and "type|20" is written
                                            // after the loop.
                                            if (lastDimId != dimId && !CollectionUtils.isEmpty(assignPermDetail)) {
                                                // Sorting the joined strings orders entries by cloud
                                                // seq first, then cloud number and the later fields,
                                                // because those lead each string.
                                                List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                                                result.put(dimType + "|" + lastDimId, permItems);
                                                assignPermDetail = new HashSet<>(100);
                                            }

                                            String cloudId = row.getString("fbizcloudid");
                                            String cloudSeq = row.getString("cseq");
                                            String cloudNum = row.getString("cloudnum");
                                            String bizAppId = row.getString("fbizappid");
                                            String bizAppNum = row.getString("appnum");
                                            String appSeq = AppHelper.getAppSeqStr(allAppInfo, row.getString("aseq"), bizAppNum);
                                            String entityNum = row.getString("fentitytypeid");
                                            String entityName = entityNumNameMap.get(entityNum);
                                            String permItemId = row.getString("fpermitemid");
                                            String permItemNum = row.getString("permitemnum");
                                            // String.join writes "null" for any missing value,
                                            // e.g. when an app or cloud row was absent in the left
                                            // joins.
                                            String permInfo = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName);
                                            // putIfAbsent keeps the first description seen for an
                                            // app|entity pair, so the shared map is filled once
                                            // per pair across calls.
                                            allEntityInfoMap.putIfAbsent(bizAppId + "|" + entityNum, permInfo);
                                            String data = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName, permItemNum, permItemId);
                                            lastDimId = dimId;
                                            // The set drops duplicate rows that yield the same
                                            // joined string for one dimension.
                                            assignPermDetail.add(data);
                                        }

                                        // Writes the last dimension group, which the in-loop check
                                        // never flushes.
                                        if (!CollectionUtils.isEmpty(assignPermDetail)) {
                                            List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                                            result.put(dimType + "|" + lastDimId, permItems);
                                        }

                                        // Writes the grown entity info map back so other tree
                                        // operations can reuse the descriptions.
                                        this.funcPermTreeUtil.putAllEntityInfoMap(allEntityInfoMap);
                                    } catch (Throwable e7) {
                                        e6 = e7;
                                        throw e7;
                                    } finally {
                                        // Data sets are closed innermost first (final, cloud,
                                        // joined, entity, joined, app, base), each keeping the
                                        // original failure and adding close errors as suppressed.
                                        if (finalDs != null) {
                                            if (e6 != null) {
                                                try {
                                                    finalDs.close();
                                                } catch (Throwable e7) {
                                                    e6.addSuppressed(e7);
                                                }
                                            } else {
                                                finalDs.close();
                                            }
                                        }

                                    }
                                } catch (Throwable e6) {
                                    e5 = e6;
                                    throw e6;
                                } finally {
                                    if (cloudInfo != null) {
                                        if (e5 != null) {
                                            try {
                                                cloudInfo.close();
                                            } catch (Throwable e6) {
                                                e5.addSuppressed(e6);
                                            }
                                        } else {
                                            cloudInfo.close();
                                        }
                                    }

                                }
                            } catch (Throwable e5) {
                                e4 = e5;
                                throw e5;
                            } finally {
                                if (assignPermInfo3 != null) {
                                    if (e4 != null) {
                                        try {
                                            assignPermInfo3.close();
                                        } catch (Throwable e5) {
                                            e4.addSuppressed(e5);
                                        }
                                    } else {
                                        assignPermInfo3.close();
                                    }
                                }

                            }
                        } catch (Throwable e4) {
                            e3 = e4;
                            throw e4;
                        } finally {
                            if (entityInfo != null) {
                                if (e3 != null) {
                                    try {
                                        entityInfo.close();
                                    } catch (Throwable e4) {
                                        e3.addSuppressed(e4);
                                    }
                                } else {
                                    entityInfo.close();
                                }
                            }

                        }
                    } catch (Throwable e3) {
                        e2 = e3;
                        throw e3;
                    } finally {
                        if (assignPermInfo2 != null) {
                            if (e2 != null) {
                                try {
                                    assignPermInfo2.close();
                                } catch (Throwable e3) {
                                    e2.addSuppressed(e3);
                                }
                            } else {
                                assignPermInfo2.close();
                            }
                        }

                    }
                } catch (Throwable e2) {
                    e1 = e2;
                    throw e2;
                } finally {
                    if (appInfo != null) {
                        if (e1 != null) {
                            try {
                                appInfo.close();
                            } catch (Throwable e2) {
                                e1.addSuppressed(e2);
                            }
                        } else {
                            appInfo.close();
                        }
                    }

                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (assignPermInfo != null) {
                    if (e != null) {
                        try {
                            assignPermInfo.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        assignPermInfo.close();
                    }
                }

            }
        } catch (Exception e) {
            logger.warn("queryUserAssignDimPerm error", e);
        }

        return result;
    }

    /**
     * Handles message-box answers: deleting the current dimension tab or continuing to close the
     * page, each only on a Yes answer.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // The tab removed is the one current in "dimtab" when the answer arrives, not the tab that
        // was current when the question was asked.
        if ("deldimtab_callback".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            Tab tab = (Tab) this.getControl("dimtab");
            String currentTab = tab.getCurrentTab();
            this.delDimTab(tab, currentTab);
        } else if (callBackId.equals("continue_close") && e.getResult() == MessageBoxResult.Yes) {
            this.release();
        }

    }

    /**
     * Releases the edit lock for the user and closes the client form; it returns early without
     * closing when there is no view, no page id, or a page id not made of exactly three
     * "|"-separated parts.
     */
    private void release() {
        IFormView view = this.getView();
        if (null == view) {
            return;
        }
        String pageId = view.getPageId();
        if (StringUtils.isEmpty(pageId)) {
            return;
        }
        // The user id is taken from the third part of the page id, e.g. "a|b|1001" gives "1001".
        String[] split = pageId.split("\\|");
        if (null == split || split.length != 3) {
            return;
        }
        String userId = split[2];
        // Only edit mode holds a lock; the user id cached as "mutext_mainObjId", when present,
        // wins over the one taken from the page id.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            userId = StringUtils.isNotEmpty(this.getPageCache().get("mutext_mainObjId")) ? this.getPageCache().get("mutext_mainObjId") : userId;
            // The mutex is identified by the user id plus "directassign" and "bos_usergroup_user",
            // which must match the values used when the lock was taken.
            PermCommonUtil.releasOneMutex(userId, "directassign", "bos_usergroup_user", "directassign");
            UserHelper.delEditingPermUserId(Lists.newArrayList(new String[]{userId}));
        }
        // The form is closed in every status that reaches this point, locked or not.
        PermFormCommonUtil.closeClientForm(this.getView());
    }

    /**
     * Routes results of child forms by action id; a null return data means the child was closed
     * without a result and nothing is done.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("task_closeCallback".equals(actionId)) {
            this.handleTaskCallBack(e.getReturnData());
        } else if ("closeCallBack_addAuthScope".equals(actionId)) {
            this.handleAddAuthScopeCallBack(returnData);
        } else if ("closeCallBack_addDim".equals(actionId)) {
            // Adding dimensions shows a loading indicator only around handleAddDimCallBack, and
            // hides it after that handler returns normally.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "UsrGrpAssignRolePlugin_2", "bos-permission-formplugin", new Object[0])));
            this.handleAddDimCallBack(returnData);
            this.getView().hideLoading();
        } else if ("perm_choosefieldpage".equals(actionId)) {
            // The same field permission handler serves three sources, told apart by its second
            // argument: null for the field chooser page, true for sensitive schemes, false for
            // plain schemes.
            this.handleAddFPCallBack(returnData, null);
        } else if ("CallBackId_bdPropKey".equals(actionId)) {
            this.handleAddBdDataRuleCallBack(returnData);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS_SENSITIVE", actionId)) {
            this.handleAddFPCallBack(returnData, true);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS", actionId)) {
            this.handleAddFPCallBack(returnData, false);
        }

    }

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

    /**
     * Expects a string of the form "dimKey|tabName". For "bos_org|Organization" it creates a tab
     * whose key is the whole string and whose caption is "Organization", records that key in the
     * cached tab list, and opens an empty assignment map under "bos_org". Input that is not a
     * string is ignored, and a string with no pipe throws on the index.
     */
    private void handleAddAuthScopeCallBack(Object returnData) {
        if (returnData instanceof String) {
            String key = (String) returnData;
            // The pipe is escaped because split takes a regular expression, and a bare "|" would
            // split between every character.
            String[] returnDataArr = key.split("\\|");
            String tabName = returnDataArr[1];
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(key);
            tabPageAp.setName(new LocaleString(tabName));
            Tab tab = getControl("dimtab");
            tab.addTabSelectListener(this);
            List<Map<String, Object>> items = new ArrayList<>(10);
            items.add(tabPageAp.createControl());
            tab.addControls(items);
            String pageCache_tabKeys = getPageCache().get("pgcache_dimtabkeys");
            List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
            tabKeyList.add(tabPageAp.getKey());
            Map<String, String> newDataCache = new HashMap<>(16);
            newDataCache.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));
            Map<String, Map<String, String>> userDirectAssignDim =
                    (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(
                            getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
            // Map.put replaces any existing entry, so adding a dimension that is already present
            // discards the assignments cached for it.
            userDirectAssignDim.put(returnDataArr[0], new LinkedHashMap<>(16));
            newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
            // Both cache entries are written in one call, so the tab list and the dimension map
            // are updated together.
            getPageCache().put(newDataCache);
            // The tab is selected and activated only after the cache holds its key, because the
            // tab-select handling reads those cached entries.
            tab.selectTab(key);
            tab.activeTab(key);
        }
    }

    /**
     * Acts only when the result map carries a non-blank "taskinfo" JSON for a finished task, and
     * then shows the message that the task stored in its data. Every failure, including a bad
     * cast, is logged and never rethrown, so the user may see no message at all.
     */
    private void handleTaskCallBack(Object returnData) {
        try {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtils.isBlank(taskInfoStr)) {
                        return;
                    }
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    boolean isTaskEnd = taskInfo.isTaskEnd();
                    if (isTaskEnd) {
                        String data = taskInfo.getData();
                        Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = getView();
                        // 提示消息
                        String msg = String.valueOf(dataMap.get("msg"));
                        // 消息类型
                        String msgType = String.valueOf(dataMap.get("msgType"));
                        switch (msgType) {
                            case "errorNotice":
                                view.showErrorNotification(msg);
                                break;
                            case "showMess":
                                view.showMessage(msg);
                                break;
                            // The updated dimension data is applied and the save cache is cleared
                            // before the notification is built. If showTime is not an Integer, the
                            // cast fails after those two steps and only the notification is lost.
                            case "successNotice":
                                Map<String, Map<String, String>> updateDimUserPermMap =
                                        (Map<String, Map<String, String>>) dataMap.get("updateDimInfo");
                                fillDimUserPermInfo(updateDimUserPermMap);
                                clearCacheAfterSave();
                                Integer showTime = (Integer) dataMap.get("showTime");
                                view.showSuccessNotification(msg, showTime);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.handleTaskCallBack error", e);
        }
    }

    /**
     * Chooses which cached tree data to expand from. The all-function and data-rule trees read
     * data keyed by the selected dimension type. The function, field and data permission trees
     * read data keyed by the last clicked row source key.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView tv = (TreeView) e.getSource();
        String nodeId = (String) e.getNodeId();

        String dimType = (String) getModel().getValue("dimtype");
        // The value is unboxed directly, so the shownum field must always hold a Boolean.
        boolean showNum = (Boolean) getModel().getValue("shownum");
        String sourceKey;
        Map<String, Map<String, List<String>>> dataResource;
        switch (tv.getKey()) {
            case "tree_allfunctionperm":
            case "tree_datarule":
                sourceKey = dimType;
                dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(
                        getPageCache().getBigObject(sourceKey), Map.class);

                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            case "tree_funcperm":
            case "tree_fieldperm":
            case "tree_dataperm":
                sourceKey = getPageCache().get("lastEntryRowClick");
                String batchAssignFlag = getPageCache().get("batchAssignFlag");
                // Any non-empty batch flag overrides the row key, so all three per-row trees then
                // show the shared "batchAssign" data.
                if (StringUtils.isNotEmpty(batchAssignFlag)) {
                    sourceKey = "batchAssign";
                }
                dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(
                        getPageCache().getBigObject(sourceKey), Map.class);

                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            default:
                break;
        }
    }

    /**
     * Only nodes whose id starts with "entity#" open a detail panel; any other node shows a tip
     * and resets all detail panels. Each branch stores the clicked node id and returns early on a
     * repeat click, so the entries the user is editing are not wiped again.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String parentNodeId = (String) evt.getParentNodeId();
        TreeView tv = (TreeView) evt.getSource();
        String key = tv.getKey();
        String sourceKey = getPageCache().get("lastEntryRowClick");

        // 如果不是点击实体节点，需要提示用户选择实体节点
        if (nodeId.startsWith("entity#")) {
            // With false, an entity that no longer exists only raises an error notification, and
            // the rest of this method still runs for that node.
            checkEntityNode(nodeId, false);
            if ("tree_fieldperm".equals(key)) {

                String lastFieldPermCheckNode = getPageCache().get("lastClickFieldPermNode");
                if (nodeId.equals(lastFieldPermCheckNode)) {
                    return;
                }
                getPageCache().put("lastClickFieldPermNode", nodeId);
                // 显示字段属性tab并且清除掉原始数据
                getView().setVisible(Boolean.TRUE, new String[]{"tab_fieldperm"});
                // The three field-permission entries are cleared before the new entity's fields
                // are loaded, so rows from the previous entity cannot remain.
                getModel().deleteEntryData("entryentity_fps_sensitive");
                getModel().deleteEntryData("entryentity_fps");
                getModel().deleteEntryData("fieldperm_entry");

                // 默认选择字段敏感tab
                Tab fieldTab = getControl("tab_fieldperm");
                String lastClickFieldTab = getPageCache().get("lastClickFieldTab");
                // When no field tab has been clicked yet, the sensitive-field tab is the default.
                if (StringUtils.isEmpty(lastClickFieldTab)) {
                    lastClickFieldTab = "tab_fp_sensitive";
                }
                fieldTab.selectTab(lastClickFieldTab);
                fieldTab.activeTab(lastClickFieldTab);
            } else if ("tree_dataperm".equals(key)) {
                // 获取当前数据权限的pageCache
                Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
                assert assignPermCurInfoMap != null;
                // This runs before the repeat-click check, so the cached data permission state is
                // refreshed on every click, including a click on the same node.
                needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);
                // 判断当前选择的节点是否为之前记录的选中节点，如果相同，则退出
                String lastDataPermCheckNode = getPageCache().get("lastClickDataPermNode");
                if (nodeId.equals(lastDataPermCheckNode)) {
                    return;
                }
                getPageCache().put("lastClickDataPermNode", nodeId);
                Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
                // The per-source value is a JSON map from entity node id to a rule in JSON. When
                // the source has no entry, an empty map is used, so rule becomes null and the grid
                // stays blank.
                Map<String, String> dimCurDataPerm = null == curDataPerm.get(sourceKey)
                        ? new HashMap<>(0) : SerializationUtils.fromJsonString(curDataPerm.get(sourceKey), Map.class);
                String rule = dimCurDataPerm.get(nodeId);

                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                // Index 1 of the parsed node id is taken as the entity number used for the
                // metadata lookup below.
                String entityNum = nodeInfoArr[1];
                // 传递实体编码，更新数据权限过滤列
                clearDataPermFilterGrid();
                FilterGrid filterGrid = getControl("filtergrid_dataperm");
                filterGrid.setEntityNumber(entityNum);
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);

                // A stored rule is restored only when it is non-empty; otherwise the grid opens
                // with no condition.
                if (StringUtils.isNotEmpty(rule)) {
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                }

                String opName = ResManager.loadKDString("修改旧数据规则", "UserDirectAssignPermMultiPlugin_18",
                        "bos-permission-formplugin");
                // When checkAdminChargeOrg returns true, the panel is disabled so the rule cannot
                // be edited; otherwise it is enabled again, since an earlier click may have
                // disabled it.
                boolean chargeOrg = checkAdminChargeOrg(opName);
                if (chargeOrg) {
                    getView().setEnable(false, "flexpanelap121");
                } else {
                    getView().setEnable(true, "flexpanelap121");
                }
                getView().setVisible(Boolean.TRUE, new String[]{"filtergrid_dataperm"});
                getView().updateView("filtergrid_dataperm");
            } else if ("tree_datarule".equals(key)) {
                String lastDataRuleCheckNode = getPageCache().get("lastClickDataRuleNode");
                // A parent id of "reload" forces a refresh even when the same node is clicked
                // again.
                if (nodeId.equals(lastDataRuleCheckNode) && !"reload".equals(parentNodeId)) {
                    return;
                }
                getPageCache().put("lastClickDataRuleNode", nodeId);

                String lastClickDataRuleTab = getPageCache().get("lastClickDataRuleTab");
                // 显示数据规则tab并且清除掉原始数据
                getView().setVisible(Boolean.TRUE, new String[]{"tab_datarule"});
                // 清除掉之前的查询记录
                getModel().deleteEntryData("datarule_entry");
                getModel().deleteEntryData("bddatarule_entry");

                Tab dataRuleTab = getControl("tab_datarule");
                // 需要判断是否是报表
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];
                boolean isReportForm = recordIsReportFormOrNot(entityNum);
                // 如果是报表，直接选中tabpage_bddatarule；否则选中上次点击的tab
                if (isReportForm) {
                    dataRuleTab.selectTab("tabpage_bddatarule");
                    dataRuleTab.activeTab("tabpage_bddatarule");
                } else {
                    if (StringUtils.isEmpty(lastClickDataRuleTab)) {
                        lastClickDataRuleTab = "tabpage_datarule";
                    }
                    dataRuleTab.selectTab(lastClickDataRuleTab);
                    dataRuleTab.activeTab(lastClickDataRuleTab);
                }
            }
        } else {
            getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst());
            resetEntryInfo();
        }
    }

    /**
     *@description 校验实体节点是否有效，无效时提示或抛出异常
     * @param nodeId
     * @param needThrowException
     */
    public void checkEntityNode(String nodeId, boolean needThrowException) {
        boolean entityExist = FuncPermTreeUtil.checkEntityNodeExist(nodeId);
        if (!entityExist) {
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = "";
            // When the node id cannot be split into at least two parts, the whole node id is shown
            // in the message.
            if (nodeInfoArr != null && nodeInfoArr.length >= 2) {
                entityNum = nodeInfoArr[1];
            } else {
                entityNum = nodeId;
            }
            String errorStr = ResManager.getKDString("FuncPermTreeUtil_0", "bos-permission-formplugin",
                    entityNum);
            // With true, the caller's operation is aborted by the exception and no notification is
            // shown.
            if (needThrowException) {
                throw new KDBizException(errorStr);
            }
            getView().showErrorNotification(errorStr);
        }
    }

    /**
     *@description 记录在pageCache中当前节点对应的实体是否是报表，并返回结果
     * @param entityNum
     */
    public boolean recordIsReportFormOrNot(String entityNum) {

        Boolean isReportFormModel = false;
        String sql = "select fmodeltype from t_meta_mainentityinfo where fid = ? ";
        // The query looks up the entity number as the record id. A missing row counts as not a
        // report, so an unknown entity yields false.
        isReportFormModel = DB.query(DBRoute.meta, sql, new Object[]{entityNum}, rs -> {
            if (rs.next()) {
                return "ReportFormModel".equals(rs.getString("fmodeltype"));
            }
            return false;
        });
        // The result is also cached as "true" or "false" for later handlers on this page.
        getPageCache().put("treeNodeIsReportForm", isReportFormModel.toString());
        return isReportFormModel;
    }

    /**
     * 清除所有分录数据和数据权限过滤条件，隐藏相关控件并清除节点点击记录
     */
    private void resetEntryInfo() {
        try {
            clearDataPermFilterGrid();
            // The entry deletions run on the permission thread pool, and submit.get() blocks until
            // they finish, so the controls are hidden and the cache keys removed only after the
            // entries are empty.
            Future<Void> submit = PermThreadPools.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    getModel().deleteEntryData("entryentity_fps_sensitive");
                    getModel().deleteEntryData("entryentity_fps");
                    getModel().deleteEntryData("fieldperm_entry");
                    getModel().deleteEntryData("datarule_entry");
                    getModel().deleteEntryData("bddatarule_entry");
                    return null;
                }
            }, PermTaskType.PERM_USERDIRECTASSIGNPERMMULTIPLUGIN);
            submit.get();
            getView().setVisible(false, new String[]{"filtergrid_dataperm", "tab_datarule", "tab_fieldperm"});
            // The last-clicked node ids are removed, so the next click on any node, even the same
            // one, rebuilds its panel instead of returning early.
            getPageCache().remove("lastClickFieldPermNode");
            getPageCache().remove("lastClickDataPermNode");
            getPageCache().remove("lastClickDataRuleNode");
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.resetEntryInfo error", e);
        }
    }

    /**
     * Guards the add-node and remove-node buttons. If checkAdminChargeOrg returns true, the click
     * is cancelled. Otherwise, when an admin user adds a node on the organisation dimension, the
     * selected dimension rows become the current source key.
     */
    @Override
    public void beforeClick(BeforeClickEvent e) {

        super.beforeClick(e);
        Object source = e.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if ("btn_addnode".equals(key) || "btn_delnode".equals(key)) {
                String opName;
                if ("btn_addnode".equals(key)) {
                    opName = ResManager.loadKDString("添加", "UserDirectAssignPermMultiPlugin_20",
                        "bos-permission-formplugin");
                } else {
                    opName = ResManager.loadKDString("移除", "UserDirectAssignPermMultiPlugin_21",
                        "bos-permission-formplugin");
                }
                boolean setCancel = checkAdminChargeOrg(opName);
                long currUserId = RequestContext.get().getCurrUserId();
                boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
                boolean isOrgDimType = "bos_org".equals(getModel().getValue("dimtype"));
                if (setCancel) {
                    e.setCancel(true);
                } else if ("btn_addnode".equals(key) && adminUser && isOrgDimType) {
                    EntryGrid eg = this.getControl("dim_entry");
                    int[] selectRows = eg.getSelectRows();
                    StringBuilder sourceKey = new StringBuilder();
                    String dimType = (String) getModel().getValue("dimtype");
                    for (int row : selectRows) {
                        // Each selected row adds "type|id,". Rows 101 and 102 on bos_org give
                        // "bos_org|101,bos_org|102," before the trailing comma is removed.
                        Long dimId = (Long) getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    // 没有选中行时不更新记录
                    if (sourceKey.length() > 0) {
                        sourceKey.deleteCharAt(sourceKey.length() - 1);
                        getPageCache().put("lastEntryRowClick", sourceKey.toString());
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the operate key. Deletions go through someBeforeDoOper with a localized name,
     * the getter that collects the chosen rows, and the option variable the after-handler reads.
     * Add and choose-field keys only run the org-charge check. A second, app-charge check then
     * runs for every key containing fps or field, so an operation can be cancelled by either step.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        // Only a FormOperate carries the OperateOption used to pass keys on to afterDoOperation;
        // other sources are ignored.
        if (!(source instanceof FormOperate)) {
            return;
        }
        FormOperate op = (FormOperate) source;

        String opKey = op.getOperateKey();
        // The last argument must match the variable afterDoOperation reads for the same operate
        // key, e.g. delDimIds for deleteentry_dim.
        if ("deleteentry_dim".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]), e
                    , getSelectedDimEntry(), op, "delDimIds");

        } else if ("deleteentry_fieldperm".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]), e
                    , getDelFieldPerm(), op, "delFieldPerm");

        } else if (Objects.equals("deleteentry_fps", opKey)) {
            // Both scheme grids share getDelFps and differ only in entry and field key; delFps or
            // delFpsSensitive later routes the after-handler to pgcache_fps or
            // pgcache_fpssensitive.
            someBeforeDoOper(ResManager.loadKDString("删除字段方案", "UserDirectAssignPermMultiPlugin_23", "bos-permission-formplugin", new Object[0]), e
                    , getDelFps("entryentity_fps", "fps"), op, "delFps");

        } else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删除敏感字段方案", "UserDirectAssignPermMultiPlugin_24", "bos-permission-formplugin", new Object[0]), e
                    , getDelFps("entryentity_fps_sensitive", "fps_sensitive"), op, "delFpsSensitive");

        } else if (Objects.equals("donothing_choosefield", opKey)) {
            String opName = ResManager.loadKDString("选择字段", "UserDirectAssignPermMultiPlugin_25", "bos-permission-formplugin", new Object[0]);
            // Choosing fields deletes nothing, so only the org-charge check applies and no option
            // variable is written.
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        } else if ("deleteentry_datarule".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]), e
                    , getDelDataRule(), op, "delDataRule");

        } else if ("deleteentry_bddatarule".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]), e
                    , getDelBdDataRule(), op, "delBdDataRule");

        } else if ("newentry_fps_sensitive".equals(opKey)
                || "newentry_fps".equals(opKey)
                || "newentry_bddatarule".equals(opKey)
        ) {
            String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        } else if ("newentry_datarule".equals(opKey)) {

            // The report-form flag in the page cache refuses data rules outright, before the org
            // check runs, so a report node is rejected with a message even when the org selection
            // is acceptable.
            String treeNodeIsReportForm = this.getPageCache().get("treeNodeIsReportForm");
            if ("true".equals(treeNodeIsReportForm)) {
                this.getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。", "UserDirectAssignPermMultiPlugin_27", "bos-permission-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        }

         // 非特殊用户展示时，校验管理员对应用的管辖范围
        String showFormSpecial = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if (!"true".equals(showFormSpecial)) {
            // This is a substring match: newentry_fps, deleteentry_fieldperm and
            // donothing_choosefield (through "field") all enter.
            if (opKey.contains("fps") || opKey.contains("field")) {

                List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
                // An empty charge-app list skips the whole check and leaves the operation as the
                // dispatch above decided.
                if (!adminChargeApps.isEmpty()) {
                    String nodeId = (String) getPageCache().get("lastClickFieldPermNode");
                    // The app id is parsed out of the node id, so the last clicked field node must
                    // start with entity#; otherwise only a tip is shown and the method returns.
                    if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                        getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                        return;
                    }
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    String appId = nodeInfoArr[0];
                    // At most one app id is ever added, hence the capacity of one.
                    Set<String> appNotInCharge = new HashSet<>(1);
                    if (!adminChargeApps.contains(appId)) {
                        appNotInCharge.add(appId);
                    }

                    // Only the listed add and remove keys get a name; any other key that merely
                    // contains fps or field leaves operationName null and passes without a
                    // message.
                    String operationName = null;
                    if ("newentry_fps_sensitive".equals(opKey) || "newentry_fps".equals(opKey) || "donothing_choosefield".equals(opKey)) {
                        operationName = ResManager.loadKDString("新增字段权限", "RoleEditNewPlugin_32", "bos-permission-formplugin", new Object[0]);
                    } else if ("deleteentry_fps_sensitive".equals(opKey) || "deleteentry_fps".equals(opKey) || "deleteentry_fieldperm".equals(opKey)) {
                        operationName = ResManager.loadKDString("移除字段权限", "RoleEditNewPlugin_33", "bos-permission-formplugin", new Object[0]);
                    }

                    if (operationName != null) {
                        // A non-empty message cancels the operation and is shown as an error
                        // notification.
                        String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge, operationName);
                        if (StringUtils.isNotEmpty(notInChargeAppMes)) {
                            getView().showErrorNotification(notInChargeAppMes);
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Shared pre-delete step. It runs the org-charge check (which may narrow the grid selection),
     * then refuses an empty list, then serializes the list into the option variable named by
     * delVariableKey. A cancelled operation therefore never carries the variable into
     * afterDoOperation.
     */
    private void someBeforeDoOper(String opName, BeforeDoOperationEventArgs e, List<String> delList, FormOperate op, String delVariableKey) {
        boolean setCancel = checkAdminChargeOrg(opName);
        if (setCancel) {
            e.setCancel(true);
            return;
        }

        //未勾选删除的行
        if (CollectionUtils.isEmpty(delList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选需要删除的行。", "UserDirectAssignPermMultiPlugin_28", "bos-permission-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // 公共维度行删除，参数设置
        if ("delDimIds".equals(delVariableKey)) {
            // getSelectedDimEntry was evaluated as an argument before checkAdminChargeOrg
            // reselected rows, so its ids are replaced by those of rows still selected now; rows
            // with an empty dimnum are skipped.
            delList.clear();
            EntryGrid eg = this.getControl("dim_entry");
            int[] selectRows = eg.getSelectRows();
            for (int row : selectRows) {
                DynamicObject value = (DynamicObject) this.getModel().getValue("dimnum", row);
                if (value != null) {
                    // The primary key becomes a string by concatenation, e.g. a pk of 42 is stored
                    // as "42".
                    delList.add(value.getPkValue() + "");
                }
            }
        }


        // 将待删除数据写入操作参数
        op.getOption().setVariableValue(delVariableKey, SerializationUtils.toJsonString(delList));

    }

    /**
     * 如果是系统管理员，用户归属组织，筛选出不属于的行
     *
     * @param opName 操作名称
     * @return 是否要中断操作
     */
    private boolean checkAdminChargeOrg(String opName) {
        // Returns true only when the operation must stop; a non-admin user or a dimension type
        // other than bos_org always gets false.
        boolean setCancel = false;
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        boolean isOrgDimType = "bos_org".equals(this.getModel().getValue("dimtype"));
        if (isOrgDimType && adminUser) {
            EntryGrid eg = this.getControl("dim_entry");
            int[] selectRows = eg.getSelectRows();
            PermissionServiceImpl permissionServiceImpl = new PermissionServiceImpl();
            // The service receives the model, view, the dimnum field and the selected rows and
            // returns two row arrays; a non-null rows[1] leads to narrowing or cancelling below.
            int[][]  rows = permissionServiceImpl.checkAdminChargeOrgsAndHint(this.getModel(), this.getView(), null, "dimnum", selectRows, currUserId, opName);
            if (rows[1] != null) {
                // With several rows selected, the selection is cleared and reset to rows[0] with
                // focus on its first row. For example, selection {0,1,2} with rows[0] = {0,2}
                // leaves rows 0 and 2 selected and the operation continues. A null rows[0]
                // cancels, and a single selected row is always cancelled.
                if (selectRows.length != 1) {
                    eg.clearEntryState();
                    if (rows[0] != null) {
                        eg.selectRows(rows[0], rows[0][0]);
                    } else {
                        setCancel = true;
                    }
                } else {
                    setCancel = true;//只是单勾上，则业务中断。
                }
            }
        }
        return setCancel;
    }

    /**
     * Finishes each operation after it ran. Deletion keys read back the JSON list written in
     * beforeDoOperation and prune the cached per-dimension data. Add and choose-field keys open a
     * picker through showFieldForm, or lock the new data-rule row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source = e.getSource();
        String operateKey = e.getOperateKey();
        if (!(source instanceof FormOperate)) {
            return;
        }

        FormOperate op = (FormOperate) source;
        OperateOption option = op.getOption();

        if ("deleteentry_dim".equals(operateKey)) {
            // The variable is absent when the before-handler cancelled early, so neither cache
            // clearing nor reselection happens then.
            if (option.containsVariable("delDimIds")) {
                String delDimIds = (String) option.getVariableValue("delDimIds");
                if (StringUtils.isNotEmpty(delDimIds)) {
                    List<String> delDims = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
                    this.clearCacheAfterDelDim(delDims);
                }

                // 删除后禁用节点增删按钮
                this.getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode", "btn_delnode"});

                EntryGrid eg = this.getControl("dim_entry");
                // endIndex is the remaining row count; clickFirstRow runs only when rows remain,
                // and zero rows drops lastEntryRowClick so no deleted dimension stays recorded as
                // current.
                int endIndex = eg.getEntryData().getDataEntitys().length;
                if (endIndex > 0) {
                    eg.addRowClickListener(this);
                    clickFirstRow();
                }

                //如果删除后为0,则同时清空点击标记
                if (Objects.equals(0, endIndex)) {
                    IPageCache pageCache = this.getPageCache();
                    pageCache.remove("lastEntryRowClick");
                }
            }

        } else if ("deleteentry_fieldperm".equals(operateKey)) {

            if (option.containsVariable("delFieldPerm")) {
                String delFieldPerm = (String) option.getVariableValue("delFieldPerm");
                if (StringUtils.isEmpty(delFieldPerm)) {
                    return;
                }
                List<String> delFieldPermList = (List<String>) SerializationUtils.fromJsonString(delFieldPerm, List.class);
                if (null == delFieldPermList || delFieldPermList.isEmpty()) {
                    return;
                }
                // sourceKey picks the dimension whose JSON under tree_fieldperm is edited; that
                // JSON maps node id to section to field entries.
                String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");

                // 最近点击的字段节点
                String fieldPermClickNode = (String) this.getPageCache().get("lastClickFieldPermNode");

                Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();
                Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
                Set<String> changeFieldPermDimSet = this.getAssignPermCacheUtil().getChangeFieldPermDimSet();

                Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
                // 维度 - 字段模板id - 字段
                Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);

                // 字段模板id - 字段
                Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPerm.get(fieldPermClickNode);
                // A missing node or detail section means there is nothing to remove, so it returns
                // without marking any change.
                if (null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
                    return;
                }

                // 字段
                Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fieldpermdetail");
                if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
                    return;
                }

                // 数据结构构造完毕

                for (String fieldName : delFieldPermList) {
                    fpTypeFieldPerm.remove(fieldName);
                }

                // 如果为空，移除对应的key
                if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                    nodeFieldPerm.remove("pgcache_fieldpermdetail");
                }
                // Pruning cascades upward: an emptied detail map removes its section key, and an
                // emptied node is removed from the dimension map. For example, deleting the only
                // field leaves no entry for fieldPermClickNode.
                if (CollectionUtils.isEmpty(nodeFieldPerm)) {
                    curDimFieldPerm.remove(fieldPermClickNode);
                }

                // The dimension is recorded in both change sets, which are stored in the page
                // cache as JSON; the edited dimension map is then reserialized into curFieldPerm
                // and the whole map is put back.
                changeFieldPermDimSet.add(sourceKey);
                dimDataChangeSet.add(sourceKey);
                this.getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(curDimFieldPerm));

                getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
                // Set only after the caches are stored, and only when something was actually
                // removed.
                this.getModel().setValue("datachangeflag", Boolean.valueOf(true));
            }
        } else if ("deleteentry_fps".equals(operateKey)) {
            fpsDelEntryAfterDoOper("delFps", "pgcache_fps", option);
        } else if ("deleteentry_fps_sensitive".equals(operateKey)) {
            fpsDelEntryAfterDoOper("delFpsSensitive", "pgcache_fpssensitive", option);
        } else if ("deleteentry_datarule".equals(operateKey)) {
            drDelEntryAfterDoOper("delDataRule", "pgcache_datarule", option);
        } else if ("deleteentry_bddatarule".equals(operateKey)) {
            drDelEntryAfterDoOper("delBdDataRule", "pgcache_bddatarule", option);
        } else if ("donothing_choosefield".equals(operateKey)) {
            // Each add or choose key opens the field picker for the entry named here, except
            // newentry_datarule.
            showFieldForm("fieldperm_entry");
        } else if ("newentry_bddatarule".equals(operateKey)) {
            showFieldForm("bddatarule_entry");
        } else if ("newentry_datarule".equals(operateKey)) {
            EntryGrid eg = this.getControl("datarule_entry");
            int[] selectRows = eg.getSelectRows();
            //新增的新行，预设不能改动行上的“数据规则”
            this.getView().setEnable(Boolean.FALSE, selectRows[0], new String[]{"datarule"});
        } else if ("newentry_fps_sensitive".equals(operateKey)) {
            showFieldForm("entryentity_fps_sensitive");
        } else if ("newentry_fps".equals(operateKey)) {
            showFieldForm("entryentity_fps");
        }
    }

    /**
     * 数据规则删除，之后可操作项
     */
    private void drDelEntryAfterDoOper(String delDrPgCacheKey, String pgcacheDrKey, OperateOption option) {
        // Removes deleted data-rule rows for the current dimension and the last clicked data-rule
        // node; pgcacheDrKey selects the datarule or bddatarule section, so one body serves both
        // grids.
        if (!option.containsVariable(delDrPgCacheKey)) {
            return;
        }

        // 被移除的数据规则行
        String delBdDataRule = (String) option.getVariableValue(delDrPgCacheKey);
        if (StringUtils.isNotEmpty(delBdDataRule)) {
            List<String> delBdPropKeyList = (List<String>) SerializationUtils.fromJsonString(delBdDataRule, List.class);

            // 维度
            String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
            // 距离最近点击的数据规则节点。
            String dataRuleClickNode = (String) this.getPageCache().get("lastClickDataRuleNode");

            Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
            Set<String> changeDataRuleDimSet = this.getAssignPermCacheUtil().getChangeDataRuleDimSet();
            Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = this.getAssignPermCacheUtil().getDataRuleSettingErrorMap();

            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
            // 维度 - 数据规则权限 - 单行
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);

            // 数据规则权限 - 单行
            Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(dataRuleClickNode, k -> new HashMap<>(16));

            // 单行
            Map<String, String> dataRuleSetting = nodeDataRule.computeIfAbsent(pgcacheDrKey, k -> new HashMap<>(16));

            boolean hasDataRuleError = false;

            /*  维度 - datarule - 数据规则节点 - 实体/业务对象 - 错误信息 */
            Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
            Map<String, String> curNodeError = null;
            if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
                // 单行，bdDataRule/dataRule
                curNodeError = curDimDataRuleError.get(pgcacheDrKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    hasDataRuleError = true;
                }
            }
            // 数据结构构造完毕
            for (String propKey : delBdPropKeyList) {
                dataRuleSetting.remove(propKey);
                if (hasDataRuleError) {
                    // For example, node n1 and deleted property p remove the error entry "n1|p".
                    curNodeError.remove(dataRuleClickNode + "|" + propKey);
                }
            }

            // The error map and both change sets are written to the page cache in one put call
            // before the dimension JSON is stored back.
            changeDataRuleDimSet.add(sourceKey);
            dimDataChangeSet.add(sourceKey);
            Map<String, String> newCacheData = new HashMap<>(16);
            newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
            newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
            newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            getPageCache().put(newCacheData);

            curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
            getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
            this.getModel().setValue("datachangeflag", Boolean.valueOf(true));
        }
    }

    /**
     * 字段方案、敏感字段方案删除后的操作
     */
    private void fpsDelEntryAfterDoOper(String delFpsPgCacheKey, String pgcacheFpsKey, OperateOption option) {
        // Same flow as the data-rule variant, but for field schemes: it uses
        // lastClickFieldPermNode, the tree_fieldperm JSON and fpSettingErrorMap.
        if (!option.containsVariable(delFpsPgCacheKey)) {
            return;
        }

        // 被移除的字段方案id
        String delFps = (String) option.getVariableValue(delFpsPgCacheKey);
        if (StringUtils.isNotEmpty(delFps)) {
            List<String> delFpsList = (List<String>) SerializationUtils.fromJsonString(delFps, List.class);

            // 维度
            String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
            // 最近点击的字段节点
            String fpsClickNode = (String) this.getPageCache().get("lastClickFieldPermNode");

            Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
            Set<String> changeFpsDimSet = this.getAssignPermCacheUtil().getChangeFpsDimSet();
            Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = this.getAssignPermCacheUtil().getFPSettingErrorMap();

            Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
            // 维度 - 字段方案 - fieldPermId
            Map<String, Map<String, Map<String, String>>> dimCurFP = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFP.get(sourceKey), Map.class);

            // 字段方案 - fieldPermId
            Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(fpsClickNode, k -> new HashMap<>(16));

            // key: fps的id
            Map<String, String> fpsSetting = nodeFP.computeIfAbsent(pgcacheFpsKey, k -> new HashMap<>(16));

            boolean hasError = false;

            /*  维度 - fps - 字段方案 - 错误信息 */
            Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
            Map<String, String> curNodeError = null;
            if (!CollectionUtils.isEmpty(curDimFpsError)) {
                // 单行，fieldPermId
                curNodeError = curDimFpsError.get(pgcacheFpsKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    hasError = true;
                }
            }
            // 数据结构构造完毕
            for (String delFpsId : delFpsList) {
                fpsSetting.remove(delFpsId);
                if (hasError) {
                    // The error key is the node id alone, so deleting any scheme id drops that
                    // node's whole error entry; repeating it for further ids changes nothing.
                    curNodeError.remove(fpsClickNode);
                }
            }

            // The change sets and error map go to the page cache before the reserialized dimension
            // is put back and datachangeflag is set.
            changeFpsDimSet.add(sourceKey);
            dimDataChangeSet.add(sourceKey);
            Map<String, String> newCacheData = new HashMap<String, String>(16);
            newCacheData.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
            newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            getPageCache().put(newCacheData);

            curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
            getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
            this.getModel().setValue("datachangeflag", Boolean.valueOf(true));
        }
    }

    /**
      * Removes each listed dimension of the current dimension type from every cached tracking
      * structure. A null or empty list returns before the form is flagged as changed.
      */
    private void clearCacheAfterDelDim(List<String> delDims) {
        if (CollectionUtils.isEmpty(delDims)) {
            return;
        }
        // Flags the form as changed even though the edits so far live only in the page cache.
        getModel().setValue("datachangeflag", true);

        // The dimension type selects the inner map, and it prefixes every dimension key built below.
        String dimType = (String) getModel().getValue("dimtype");
        // 获取缓存数据
        Map<String, Map<String, String>> userDirectAssignDim = (Map<String, Map<String, String>>)
                SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
        // Maps dimId to a comma-separated info string. Removing entries here changes
        // userDirectAssignDim itself, so re-serializing that outer map persists the deletion.
        Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);

        // 获取各种用户级辅助缓存数据参数
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        Set<String> addDimSet = getAssignPermCacheUtil().getAddDimSet();
        Map<String, String> emptyDimMap = getAssignPermCacheUtil().getEmptyDimMap();
        Set<String> removeDimSet = getAssignPermCacheUtil().getRemoveDimSet();
        Set<String> changeFieldPermDimSet = getAssignPermCacheUtil().getChangeFieldPermDimSet();
        Set<String> removeFieldPermDimSet = getAssignPermCacheUtil().getRemoveFieldPermDimSet();
        Set<String> changeDataPermDimSet = getAssignPermCacheUtil().getChangeDataPermDimSet();
        Set<String> removeDataPermDimSet = getAssignPermCacheUtil().getRemoveDataPermDimSet();
        Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
        Set<String> removeDataRuleDimSet = getAssignPermCacheUtil().getRemoveDataRuleDimSet();
        Set<String> changeFpsDimSet = getAssignPermCacheUtil().getChangeFpsDimSet();
        Set<String> removeFpsDimSet = getAssignPermCacheUtil().getRemoveFpsDimSet();

        // 获取原始用户直接分配权限集合和当前用户直接分配权限集合
        Map<String, Map<String, String>> assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();

        // 获取结构树节点设置异常的缓存Map
        Map<String, Map<String, String>> dataPermSettingErrorMap = getAssignPermCacheUtil().getDataPermSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap =
                getAssignPermCacheUtil().getDataRuleSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = getAssignPermCacheUtil().getFPSettingErrorMap();

        // 需要从页面缓存中移除的 维度类型|维度ID 键
        Set<String> removeDimTypeDimIdSet = new HashSet<String>(8);
        // 开始移除维度数据
        for (String dimId : delDims) {
            // For example, dimType "org" and dimId "100" give "org|100". The tracking sets and error
            // maps use this key.
            String sourceKey = dimType + "|" + dimId;
            // 当前维度的用户直接分配权限信息
            String[] dimAssignInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
            // 清除维度的空维度、新增和数据变更标记
            emptyDimMap.remove(sourceKey);
            addDimSet.remove(sourceKey);
            dimDataChangeSet.remove(sourceKey);
            // 直授功能权限
            String userPermId = dimAssignInfoArr[3];
            // Only an existing function permission record needs a removal entry, recorded as key plus
            // id, e.g. "org|100|11".
            if (StringUtils.isNotEmpty(userPermId)) {
                removeDimSet.add(sourceKey + "|" + userPermId);
            }
            // 字段权限
            String userFieldPermId = dimAssignInfoArr[4];
            // An existing field-permission record is queued for removal by its own id. Without one, only
            // unsaved changes existed, so just the pending change mark is discarded.
            if (StringUtils.isNotEmpty(userFieldPermId)) {
                removeFieldPermDimSet.add(userFieldPermId);
            } else {
                changeFieldPermDimSet.remove(sourceKey);
            }
            // 数据权限
            String userDataPermId = dimAssignInfoArr[5];
            // Same rule as for field permissions: an existing data-permission id is queued, otherwise
            // only the pending change is dropped.
            if (StringUtils.isNotEmpty(userDataPermId)) {
                removeDataPermDimSet.add(userDataPermId);
            } else {
                changeDataPermDimSet.remove(sourceKey);
            }
            // 数据规则
            removeDataRuleDimSet.add(sourceKey);
            changeDataRuleDimSet.remove(sourceKey);
            // 字段权限方案
            removeFpsDimSet.add(sourceKey);
            changeFpsDimSet.remove(sourceKey);

            // 移除原始用户直接分配权限信息
            assignPermOriInfoMap.values().forEach(x -> {
                x.remove(dimType + "|" + dimId);
            });
            // 移除当前用户直接分配权限信息
            assignPermCurInfoMap.values().forEach(x -> {
                x.remove(dimType + "|" + dimId);
            });

            // Collects the cache entries stored directly under the dimension key, so they can be removed
            // in one call after the loop.
            removeDimTypeDimIdSet.add(dimType + "|" + dimId);

            // Dropping the dimId here is what removes it from the serialized assign info.
            curDimTypeAssignInfo.remove(dimId);

            // 移除结构树节点设置异常的缓存Map
            dataPermSettingErrorMap.remove(sourceKey);
            dataRuleSettingErrorMap.remove(sourceKey);
            fpSettingErrorMap.remove(sourceKey);
        }

        getPageCache().batchRemove(new ArrayList<>(removeDimTypeDimIdSet));

        // 准备更新缓存
        Map<String, String> newDataCache = new HashMap<>(16);
        newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
        newDataCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
        newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
        newDataCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
        newDataCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
        newDataCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
        newDataCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));
        newDataCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
        newDataCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));
        newDataCache.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
        newDataCache.put("removeFpsDimSet", SerializationUtils.toJsonString(removeFpsDimSet));
        newDataCache.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        newDataCache.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
        newDataCache.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));

        // The original and current snapshots are persisted through the cache util rather than through
        // newDataCache.
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);

        // 更新缓存
        getPageCache().put(newDataCache);
        // 清除各结构树上次点击的节点
        getPageCache().remove("lastClickFieldPermNode");
        getPageCache().remove("lastClickDataPermNode");
        getPageCache().remove("lastClickDataRuleNode");

        // 清空结构树和分录，并复位搜索模式
        clearTreeViewAndEntry();

        clearAllSearchMode();
    }

    /**
      * Opens the picker that matches pageType; any other pageType returns without showing anything.
      * Each branch requires the last-clicked node of the relevant tree to start with "entity#".
      * Otherwise it shows a 2000 ms tip and returns.
      */
    private void showFieldForm(String pageType) {
        // 获取当前选择的实体结构树节点
        String nodeId = "";
        // 目标表单的字段编码
        String idField = "";
        // 目标表单的字段名称
        String nameField = "";
        // 当前表单的实体行数
        int listRowCount = 0;

        // 目标表单
        ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);

        if ("fieldperm_entry".equals(pageType)) {
            // 获取当前选中的节点
            nodeId = getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "fieldperm_fieldnum";
            nameField = "fieldperm_fieldname";
            // 当前表单的行数
            listRowCount = getModel().getEntryRowCount("fieldperm_entry");

            fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));

        } else if ("entryentity_fps_sensitive".equals(pageType)) {
            // 获取当前选中的节点
            nodeId = getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }

            idField = "fps_sensitive";
            // Element 1 of the parsed node id is the entity number, which feeds the scheme filter. The
            // flag is true for the sensitive list and false in the entryentity_fps branch.
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, true, null);

            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);

            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS_SENSITIVE"));

            // Passes the schemes already in the sensitive entry to the picker as selected rows.
            setSeleted(fsp, true);

        } else if ("entryentity_fps".equals(pageType)) {
            // 获取当前选中的节点
            nodeId = getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }

            idField = "fps";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, false, null);

            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);

            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS"));

            setSeleted(fsp, false);

        } else if ("bddatarule_entry".equals(pageType)) {
            // 获取当前选中的节点
            nodeId = getPageCache().get("lastClickDataRuleNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "bdpropkey";
            nameField = "bdpropname";
            // 当前表单的行数
            listRowCount = getModel().getEntryRowCount("bddatarule_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
            // 显示基础属性
            fsp.setCustomParam("param_ifShowBaseDataProp", "true");
            fsp.setCustomParam("BillTypePropShow", "1");
        } else {
            return;
        }

        // 检查当前选中的节点是否是实体节点
        this.checkEntityNode(nodeId, true);

        // Scheme pickers are already fully configured and shown as they are. The other two still need
        // the existing rows gathered and excluded.
        if (!("entryentity_fps_sensitive".equals(pageType) || "entryentity_fps".equals(pageType))) {

            // 根据实体节点的ID获取实体编码
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];

            // 已选数据的集合
            Set<String> idSet = new HashSet<>();
            // 当前循环的 id 和 name
            String id = null, name = null;

            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

            // 处理表单现有的数据
            StringBuilder key = new StringBuilder();
            // Builds one key per existing row and skips rows whose code is null. For example, field
            // number "amount" with name "Amount" gives "amount||Amount". A base-data rule also appends
            // the base entity number, e.g. "amount||Amount||bd_customer". The builder is reset at the
            // end of each pass so it can be reused.
            for (int index = 0; index < listRowCount; index++) {
                // 获取当前行的编码
                Object obj = getModel().getValue(idField, index);
                if (null == obj) {
                    continue;
                } else {
                    id = (String) obj;
                }
                name = (String) getModel().getValue(nameField, index);
                key.append(id).append("||").append(name);

                if ("bddatarule_entry".equals(pageType)) {
                    DynamicObject value = (DynamicObject) getModel().getValue("bdentity", index);
                    String propEntity = value.getString("number");
                    key.append("||").append(propEntity);
                    id = key.toString();
                } else if ("fieldperm_entry".equals(pageType)) {
                    // 对id进行组装 组装条件包括字段编码 字段名称
                    id = key.toString();
                }

                // Existing rows go in flagged FALSE, unlike setSeleted, which flags scheme rows TRUE.
                ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);

                listSelectedRow.setName(name);
                listSelectedRow.setNumber(id);

                listSelectedRowCollection.add(listSelectedRow);
                if (StringUtils.isNotEmpty(id)) {
                    idSet.add(id);
                }
                key.setLength(0);
            }

            fsp.setCustomParam("paramEntityName", entityNum);
            fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
            fsp.setListSelectedRowCollection(listSelectedRowCollection);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The collected keys are filtered out with "fieldid not in". The filter is added only when
            // there is at least one key.
            if (!CollectionUtils.isEmpty(idSet)) {
                fsp.getListFilterParameter().getQFilters().add(new QFilter("fieldid", "not in", idSet));
            }

            fsp.setShowTitle(true);
            fsp.setHasRight(true);

            getView().showForm(fsp);
        } else {
            getView().showForm(fsp);
        }
    }

    /**
      * Builds the picker's preselected rows from the chosen scheme entry, keyed by scheme id, with
      * name and number read through the scheme reference. A null or empty entry still replaces the
      * collection with an empty one.
      */
    private void setSeleted(ListShowParameter fsp, boolean sensitive) {
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

        DynamicObjectCollection doc =
                getModel().getEntryEntity(sensitive ? "entryentity_fps_sensitive" : "entryentity_fps");
        if (null != doc && !doc.isEmpty()) {
            for (DynamicObject dyn : doc) {
                if (null == dyn) {
                    continue;
                }

                Long fpsId = dyn.getLong(sensitive ? "fps_sensitive_id" : "fps_id");
                String fpsName = dyn.getString(sensitive ? "fps_sensitive.name" : "fps.name");
                String fpsNumber = dyn.getString(sensitive ? "fps_sensitive.number" : "fps.number");

                // 已选中的字段权限方案行
                ListSelectedRow listSelectedRow = new ListSelectedRow(fpsId, Boolean.TRUE);

                listSelectedRow.setName(fpsName);
                listSelectedRow.setNumber(fpsNumber);

                listSelectedRowCollection.add(listSelectedRow);
            }
        }

        fsp.setListSelectedRowCollection(listSelectedRowCollection);
    }

    /**
      * Clears five trees, the right-side entries and the data-perm filter grid, then hides three
      * panels. Everything runs in one try, so the first failure skips the remaining steps and is only
      * logged as a warning.
      */
    private void clearTreeViewAndEntry() {
        try {
            // 清除树
            TreeView allFuncPermTree = (TreeView) getControl("tree_allfunctionperm");
            allFuncPermTree.deleteAllNodes();
            TreeView funcPermTree = (TreeView) getControl("tree_funcperm");
            funcPermTree.deleteAllNodes();
            TreeView fieldPermTree = (TreeView) getControl("tree_fieldperm");
            fieldPermTree.deleteAllNodes();
            TreeView dataPermTree = (TreeView) getControl("tree_dataperm");
            dataPermTree.deleteAllNodes();
            TreeView dataRuleTree = (TreeView) getControl("tree_datarule");
            dataRuleTree.deleteAllNodes();

            // 清除右侧分录
            Future<Void> submit = PermThreadPools.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    getModel().deleteEntryData("fieldperm_entry");
                    getModel().deleteEntryData("datarule_entry");
                    getModel().deleteEntryData("bddatarule_entry");
                    getModel().deleteEntryData("entryentity_fps_sensitive");
                    getModel().deleteEntryData("entryentity_fps");
                    return null;
                }
            }, PermTaskType.PERM_USERDIRECTASSIGNPERMMULTIPLUGIN);
            // 等待异步任务执行完成
            submit.get();

            clearDataPermFilterGrid();
            // 隐藏
            this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.clearTreeViewAndEntry error", e);
        }
    }

    /**
      * Returns the bdpropkey of each selected base-data rule row, in selection order. A row without a
      * key contributes null.
      */
    private List<String> getDelBdDataRule() {
        EntryGrid eg = getControl("bddatarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String bdPropKey = (String) getModel().getValue("bdpropkey", selectRow);
            data.add(bdPropKey);
        }
        return data;
    }

    /**
      * Returns the perm item id of each selected data rule row. "emptyRow" stands in for rows without
      * an item, so the list keeps one element per selected row in the same order.
      */
    private List<String> getDelDataRule() {
        EntryGrid eg = getControl("datarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject permItem = (DynamicObject) getModel().getValue("permitem", selectRow);
            if (permItem != null) {
                String permItemId = permItem.getString("id");
                data.add(permItemId);
            } else {
                // 占位使用
                data.add("emptyRow");
            }
        }
        return data;
    }

    /**
      * Generic form of getDelDataRule for the two scheme entries: the caller passes the grid key and
      * the reference field. Rows without a scheme likewise give "emptyRow".
      */
    private List<String> getDelFps(String fpsEntity, String fpsField) {
        EntryGrid eg = getControl(fpsEntity);
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject dyn = (DynamicObject) getModel().getValue(fpsField, selectRow);
            if (dyn != null) {
                String id = dyn.getString("id");
                data.add(id);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    /**
      * Returns the field number of each selected field-permission row; a row without one contributes
      * null.
      */
    private List<String> getDelFieldPerm() {
        EntryGrid eg = getControl("fieldperm_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String filedNum = (String) getModel().getValue("fieldperm_fieldnum", selectRow);
            data.add(filedNum);
        }
        return data;
    }

    /**
      * Returns the selected dimension ids as strings, the same form used as dimId in cache keys. A
      * null dimnum_id becomes "null" through String.valueOf.
      */
    private List<String> getSelectedDimEntry() {
        EntryGrid eg = getControl("dim_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            Long dimId = (Long) getModel().getValue("dimnum_id", selectRow);
            data.add(String.valueOf(dimId));
        }
        return data;
    }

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

/**
     * 取出第一个有效的字段权限方案id
     * @param fpTypeFieldPerm 值格式：明细id|名称|方案id
     * @return  字段权限方案id，找不到时为空串
     */
    private static String getFieldpermid(Map<String, String> fpTypeFieldPerm) {
        // The result stays empty when the map is empty or no value has a non-empty third field.
        String fieldpermid = "";
        // Map iteration order decides which entry wins when several carry a scheme id, since the
        // first one found ends the loop.
        for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
            String value = fpTypeFP.getValue();
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // For example, "101|X|55" splits into three parts and yields "55". "101|X|" splits
            // into only two parts because String.split drops trailing empty strings, so it is
            // skipped.
            String[] split = value.split("\\|");
            if (null != split && Objects.equals(3, split.length) && StringUtils.isNotEmpty(split[2])) {
                fieldpermid = split[2];
                break;
            }
        }
        return fieldpermid;
    }

    /**
     * Dispatches on the search box key. Each branch either reloads its tree when the text is
     * blank, or filters records and passes them to rebuildTree, also storing the filtered list in
     * the page cache under a per-tree SearchMode key. A key that matches no branch does nothing.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search)evt.getSource();
        String key = source.getKey();
        String text = evt.getText();
        // The last clicked entry row key selects whose assignment data is searched. With no row
        // clicked yet, every search is ignored, including the full function tree search that does
        // not otherwise use this key.
        String sourceKey = (String)this.getPageCache().get("lastEntryRowClick");
        if (sourceKey == null) {
            return;
        }
        TreeView tv;
        Map<String, Map<String, List<String>>> dataResource;
        TreeNode rootNode;
        // Read once for all branches. When true, an exact entity number also counts as a match,
        // and tree labels get their number in brackets.
        boolean showNum = (Boolean)this.getModel().getValue("shownum");
        if ("searchap".equals(key)) {
            if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                // The cached filtered list is removed first, so the page leaves search mode before
                // the full tree is rebuilt for the current dimension type.
                this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
                tv = (TreeView)this.getControl("tree_allfunctionperm");
                String dimType = (String) this.getModel().getValue("dimtype");
                funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
            } else {
                // Together these three maps drive the full-tree search: node records, entity
                // number to a comma list of assignable permission item ids, and item id to item
                // number.
                Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
                Map<String, String> entityAssignablePermItemMap = funcPermTreeUtil.getEntityAssignablePermItemMap();
                Map<String, String> permItemIdNumberMap = funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                List<String> searchInfos = new ArrayList<>(100);

                // 搜索规则：先按名称（或显示编号时按编号）匹配实体，再展开该实体可分配的权限项
                for (String value : values) {
                    // Index 6 is the entity number and index 7 the entity name; rebuildTree also
                    // reads indexes 1, 2, 4 and 5 for the cloud and app.
                    String[] arr = value.split("    ");// 4个空格
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    // The name test is a case-sensitive substring match, while the number must
                    // match exactly and counts only when numbers are shown. For example, text
                    // "Order" matches the name "Sales Order".
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        // A matching entity with no assignable items adds nothing, so it does not
                        // appear in the result.
                        String permItemStr = entityAssignablePermItemMap.get(entityNum);
                        if (StringUtils.isNotEmpty(permItemStr)) {
                            // Empty pieces from doubled or trailing commas are skipped below.
                            String[] permItemIdArr = permItemStr.split(",");
                            for (String permItemId : permItemIdArr) {
                                if (!StringUtils.isEmpty(permItemId)) {
                                    String permItemNum = permItemIdNumberMap.get(permItemId);
                                    // Each output record is the entity record plus two fields: the
                                    // item number at index 8 and the item id at index 9, which
                                    // rebuildTree needs to add item nodes. An entity with three
                                    // items yields three consecutive records.
                                    searchInfos.add(String.join("    ", value, permItemNum, permItemId));
                                }
                            }

                        }
                    }
                }
                this.getPageCache().putBigObject("allFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                // Passing true makes rebuildTree add permission item nodes under each entity.
                rebuildTree("tree_allfunctionperm", searchInfos, true);
            }
        } else if ("userfuncpermsearchap".equals(key)) {
            // In batch assignment mode the assigned data lives under the "batchAssign" cache key
            // rather than the row key, so that key is used for both the reload and the filter
            // below.
            String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
            if(StringUtils.isNotEmpty(flagBatchAssign)){
                sourceKey = "batchAssign";
            }
            if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
                tv = (TreeView)this.getControl("tree_funcperm");
                // 清空原节点
                tv.deleteAllNodes();
                // The big object cached under the row key holds the already assigned permissions
                // as nested maps, which createCloudNodes expands under the new root.
                dataResource = (Map) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv.addNode(rootNode);
                funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
            } else {
                // Each row's current assignment is stored as a JSON list of record strings under
                // the function tree key. The function, field and data permission searches all
                // filter this same list.
                Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();

                String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                List<String> curPermDetail;
                // When no list is stored for the row, the result is empty and the tree shows only
                // its root.
                if (StringUtils.isNotEmpty(curPermDetailStr)) {
                    curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                } else {
                    curPermDetail = new ArrayList<>(10);
                }

                List<String> searchInfos = new ArrayList<>(100);
                for (String value : curPermDetail) {
                    String[] arr = value.split("    ");// 4个空格
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        // Records are copied unchanged; no item fields are appended here.
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("userFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                // Because true is passed, item nodes appear only for records that already carry
                // ten or more fields; shorter records are logged and skipped by rebuildTree.
                rebuildTree("tree_funcperm", searchInfos, true);
            }
        } else {
            if ("fieldpermsearchap".equals(key)) {
                // The field permission search does nothing in batch assignment mode.
                String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
                if(StringUtils.isNotEmpty(flagBatchAssign)){
                    return;
                }
                // The tree is about to be rebuilt with new nodes, so the remembered field
                // permission click is discarded.
                this.getPageCache().remove("lastClickFieldPermNode");
                if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                    this.getPageCache().removeBigObject("fieldPermTreeSearchMode");
                    // The row key has the form "dimtype|dimid" with a numeric id; for example,
                    // "a|100" gives type "a" and id 100. A non-numeric id makes Long.valueOf
                    // throw.
                    String[] arr = sourceKey.split("\\|");
                    // arr[0]是dimtype,arr[1]是dimid
                    initFieldPermTree(arr[0], Long.valueOf(arr[1]));
                    this.getModel().setValue("fieldpermsetup", Boolean.valueOf(false));
                } else {
                    Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
                    String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                    List<String> curPermDetail;
                    if (StringUtils.isNotEmpty(curPermDetailStr)) {
                        curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                    } else {
                        curPermDetail = new ArrayList<>(10);
                    }

                    List<String> searchInfos = new ArrayList<>(100);
                    for (String value : curPermDetail) {
                        String[] arr = value.split("    ");// 4个空格
                        String entityName = arr[7];
                        String entityNum = arr[6];
                        if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                            searchInfos.add(value);
                        }
                    }
                    this.getPageCache().putBigObject("fieldPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                    // Passing false makes the field permission tree stop at entity nodes.
                    rebuildTree("tree_fieldperm", searchInfos, false);
                    this.getModel().setValue("fieldpermsetup", Boolean.valueOf(false));
                }

                // These three grids are emptied, and the tab is hidden, whether the text is blank
                // or not.
                this.getModel().deleteEntryData("fieldperm_entry");// 重新查询,重置表格
                this.getModel().deleteEntryData("entryentity_fps");// 重新查询,重置表格
                this.getModel().deleteEntryData("entryentity_fps_sensitive");// 重新查询,重置表格
                this.getView().setVisible(Boolean.FALSE, new String[] { "tab_fieldperm" });
            } else {
                if ("datapermsearchap".equals(key)) {
                    String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
                    if(StringUtils.isNotEmpty(flagBatchAssign)){
                        return;
                    }
                    // The map is fetched before the blank check because
                    // needUpdateDataPermPageCache receives it first, before the last click is
                    // cleared and the tree is rebuilt.
                    Map<String, Map<String , String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
                    needUpdateDataPermPageCache(null, assignPermCurInfoMap);
                    this.getPageCache().remove("lastClickDataPermNode");
                    if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                        this.getPageCache().removeBigObject("dataPermTreeSearchMode");
                        // When setup is on, only the flag is turned off and no tree is built here.
                        // Otherwise the assigned tree is rebuilt from the row's cached data, the
                        // same way as the function tree.
                        boolean setup = (Boolean)this.getModel().getValue("datapermsetup");
                        if (setup) {
                            this.getModel().setValue("datapermsetup", Boolean.valueOf(false));
                        }else {
                            tv = (TreeView)this.getControl("tree_dataperm");
                            // 清空原节点
                            tv.deleteAllNodes();
                            dataResource = (Map) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                            rootNode.setIsOpened(true);
                            tv.addNode(rootNode);
                            funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
                        }
                    } else {
                        // This uses the same per-row list and the same filter as the field
                        // permission search.
                        String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                        List<String> curPermDetail;
                        if (StringUtils.isNotEmpty(curPermDetailStr)) {
                            curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                        } else {
                            curPermDetail = new ArrayList<>(10);
                        }

                        List<String> searchInfos = new ArrayList<>(100);
                        for (String value : curPermDetail) {
                            String[] arr = value.split("    ");// 4个空格
                            String entityName = arr[7];
                            String entityNum = arr[6];
                            if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                                searchInfos.add(value);
                            }
                        }
                        this.getPageCache().putBigObject("dataPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                        rebuildTree("tree_dataperm", searchInfos, false);
                        this.getModel().setValue("datapermsetup", Boolean.valueOf(false));
                    }

                    // The filter grid is cleared and hidden whether the text is blank or not.
                    this.clearDataPermFilterGrid();// 重新查询,重置表格
                    this.getView().setVisible(Boolean.FALSE, new String[] { "filtergrid_dataperm" });
                } else {
                    if ("datarulesearchap".equals(key)) {
                        String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
                        if(StringUtils.isNotEmpty(flagBatchAssign)){
                            return;
                        }
                        // The tree is about to be rebuilt, so the remembered data rule click is
                        // discarded.
                        this.getPageCache().remove("lastClickDataRuleNode");
                        if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                            this.getPageCache().removeBigObject("dataRuleTreeSearchMode");
                            // Same "dimtype|dimid" form and numeric id rule as for field
                            // permissions.
                            String[] arr = sourceKey.split("\\|");
                            // arr[0]是dimtype,arr[1]是dimid
                            initDataRuleTree(arr[0], Long.valueOf(arr[1]));
                            this.getModel().setValue("datarulesetup", Boolean.valueOf(false));
                        } else {
                            // Unlike the other assigned-tree searches, data rules filter the
                            // helper's full node map rather than the per-row list, and the records
                            // keep no item fields.
                            Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
                            Collection<String> values = allPermNodeInfoMap.values();
                            List<String> searchInfos = new ArrayList<>(100);

                            for (String value : values) {
                                String[] arr = value.split("    ");// 4个空格
                                String entityName = arr[7];
                                String entityNum = arr[6];
                                if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                                    searchInfos.add(value);
                                }
                            }
                            this.getPageCache().putBigObject("dataRuleTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                            // The data rule tree gets the assign object root and no item nodes.
                            rebuildTree("tree_datarule", searchInfos, false);

                            this.getModel().setValue("datarulesetup", Boolean.valueOf(false));
                        }
                        // Both rule grids are emptied, and the tab is hidden, whether the text is
                        // blank or not.
                        this.getModel().deleteEntryData("datarule_entry");// 重新查询,重置表格
                        this.getModel().deleteEntryData("bddatarule_entry");// 重新查询,重置表格
                        this.getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
                    }
                }
            }
        }
    }

    /**
     * Clears the named tree and rebuilds it from ordered records; the flag controls whether
     * permission item nodes are added under entities. Any other tree key returns before a control
     * is touched.
     */
    private void rebuildTree(String treeView, List<String> searchInfos, boolean funcPermTree) {
        TreeNode rootNode = null;
        TreeView tv = null;

        // Only the root label differs between trees: the full function tree uses the function
        // permission label, data rules use the assign object label, and the rest use the already
        // assigned label.
        switch (treeView) {
            case "tree_allfunctionperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getFuncPerm());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_allfunctionperm");
                break;
            case "tree_funcperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_funcperm");
                break;
            case "tree_fieldperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_fieldperm");
                break;
            case "tree_dataperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_dataperm");
                break;
            case "tree_datarule":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_datarule");
                break;
            default:
                // 非以上权限树
                return;
        }

        // 清空原节点
        tv.deleteAllNodes();
        tv.addNode(rootNode);

        // Used for node labels; a missing name falls back to the id or number from the record.
        Map<String, String> cloudNameMap = funcPermTreeUtil.getCloudNameMap();
        Map<String, String> appNameMap = funcPermTreeUtil.getAppNameMap();
        Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
        Map<String, String> permItemIdNameMap = funcPermTreeUtil.getPermItemIdNameMap();

        boolean showNum = (Boolean) this.getModel().getValue("shownum");

        // 重新加载树
        if (!CollectionUtils.isEmpty(searchInfos)) {
            // lastKey and lastEntityNode carry over between records, so consecutive records for
            // the same cloud, app and entity reuse the nodes found for the first one.
            String lastKey = "";
            String lastEntityNode = "";
            TreeNode cloudNode = null;
            TreeNode appNode = null;
            TreeNode entityNode = null;
            String entityNodeId = "";
            for (String searchInfo : searchInfos) {
                String[] arr = searchInfo.split("    ");// 4个空格
                String cloudId = arr[2];
                // Records of this one cloud id are left out of every rebuilt tree.
                if ("2HGKCE94QELW".equals(cloudId)) {// 跳过该云
                    continue;
                }
                String appId = arr[5];
                String entityNum = arr[6];
                // For example, cloud "C1", app "A1" and entity "e1" give the key "C1_A1_e1". Later
                // records with the same key skip straight to adding their item node under the
                // current entity node.
                String curKey = cloudId + '_' + appId + '_' +  entityNum;
                if (!lastKey.equals(curKey)) {
                    lastKey = curKey;
                    String cloudNodeId = "cloud#" + cloudId;
                    // Looking nodes up by id keeps cloud, app and entity nodes unique even when
                    // records of one entity are not adjacent.
                    cloudNode = rootNode.getTreeNode(cloudNodeId);
                    if (cloudNode == null) {// 云树中不存在该节点
                        String cloudName = cloudNameMap.get(cloudId);
                        if (StringUtils.isEmpty(cloudName)) {
                            cloudName = cloudId;
                        }
                        if (showNum) {// 显示编号
                            // With numbers shown, a cloud whose record has no number is labelled
                            // like "Name(NotFound)".
                            String cloudNumber = StringUtils.isEmpty(arr[1]) ? "NotFound" : arr[1];
                            cloudName = cloudName + '(' + cloudNumber + ')';
                        }

                        cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                        cloudNode.setIsOpened(true);
                        rootNode.addChild(cloudNode);
                    }

                    String appNodeId = "app#" + appId;
                    appNode = cloudNode.getTreeNode(appNodeId);
                    if (appNode == null) {
                        String appName = appNameMap.get(appId);
                        if (StringUtils.isEmpty(appName)) {
                            appName = appId;
                        }
                        if (showNum) {// 显示编号
                            // Same number fallback as for clouds.
                            String appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                            appName = appName + '(' + appNumber + ')';
                        }

                        appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                        appNode.setIsOpened(true);
                        cloudNode.addChild(appNode);
                    }

                    // The entity id combines the entity number and the app id, for example
                    // "entity#e1@A1", so one entity under two apps gets two nodes.
                    entityNodeId = "entity#" + entityNum + '@' + appId;
                    // This is reached when only the cloud differs from the previous record while
                    // the app and entity are the same. The function tree then skips the whole
                    // record, while the other trees go on to the lookup.
                    if (!lastEntityNode.equals("") && lastEntityNode.equals(entityNodeId)) {// entity相同，只是权限项不同
                        if (funcPermTree) {
                            // 功能权限树不需要重复添加实体节点
                            continue;
                        }
                    }

                    lastEntityNode = entityNodeId;
                    entityNode = appNode.getTreeNode(entityNodeId);
                    if (entityNode == null) {
                        String entityName = entityNumNameMap.get(entityNum);
                        if (StringUtils.isEmpty(entityName)) {// 不存在
                            entityName = entityNum;
                            // Without a known name, the number becomes the label and "NotFound" is
                            // shown as its number, for example "e1(NotFound)".
                            entityNum = "NotFound";
                        }
                        if (showNum) {// 显示编号
                            entityName = entityName + '(' + entityNum + ')';
                        }

                        entityNode = new TreeNode(appNodeId, entityNodeId, entityName);
                        if (null != appNode) {// appNode不应该为空的
                            appNode.addChild(entityNode);
                        }
                    }
                }

                // Item nodes are added without a lookup, one per record, under the entity node
                // found or created for that record's key.
                if (funcPermTree) {
                    // 功能权限树需要加上权限项节点
                    if (arr.length < 10) {
                        // Records without fields 8 and 9, such as plain entity records, are logged
                        // at debug level and add no item node.
                        logger.debug("arr[]:" + Arrays.toString(arr));
                        continue;
                    }
                    String permItemId = arr[9];
                    // For example, item "p1" on entity "e1" in app "A1" gives "permitem#p1@e1|A1",
                    // which ties the item id to its entity and app.
                    String permItemNodeId = "permitem#" + permItemId + '@' + arr[6] + '|' + appId;
                    String permItemName = permItemIdNameMap.get(permItemId);
                    String permItemNumber = arr[8];
                    // Same fallback as for entities: the item number becomes the label and
                    // "NotFound" is shown as the number.
                    if (StringUtils.isEmpty(permItemName)) {
                        permItemName = permItemNumber;
                        permItemNumber = "NotFound";
                    }
                    if (showNum) {// 显示编号
                        permItemName = permItemName + '(' + permItemNumber + ')';
                    }
                    TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, permItemName);
                    if (null != entityNode) {// entityNode不应该为空的
                        entityNode.addChild(permItemNode);
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BasedataEdit){
            BasedataEdit bd = (BasedataEdit) source;
            String fieldKey = bd.getFieldKey();
            String nodeId = getPageCache().get("lastClickDataRuleNode");
            String entityNum = "";
            // If no data-rule node has been clicked yet, entityNum stays an empty string, and the
            // permitem and datarule branches filter against it.
            if (StringUtils.isNotEmpty(nodeId)){
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                entityNum = nodeInfoArr[1];
            }
            // The user picker always excludes id 1, the robot users and the current user, then may
            // add at most one extra restriction taken from the page cache.
            if ("user".equals(fieldKey)){
                List<QFilter> qList = new ArrayList<>(10);
                QFilter qFilter = new QFilter("id","!=",1L);
                qList.add(qFilter);
                //移除机器人用户
                List<Long> robotIds = PermCommonUtil.getRobotIds();
                robotIds.add(RequestContext.get().getCurrUserId());
                qList.add(new QFilter("id","not in",robotIds));
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin",Boolean.TRUE);
                if(evt.getFormShowParameter() instanceof ListShowParameter){
                    // A serialized QFilter under "CustomQFilter_UserIds" takes precedence, and the
                    // id-list key is then never read.
                    String userQFilterCache = getPageCache().get("CustomQFilter_UserIds");
                    if (StringUtils.isNotEmpty(userQFilterCache)){
                        QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                        qList.add(userQFilter);
                        ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                        return;
                    }else {
                        String customUserIds = getPageCache().get("CustomFilter_UserIds");
                        if (StringUtils.isNotEmpty(customUserIds)){
                            // The cached value is a JSON list of ids. For example, ["100","200"]
                            // becomes "id in [100, 200]", which is combined with the exclusions.
                            // Going through toString lets both string and numeric elements parse,
                            // and a non-numeric element throws NumberFormatException.
                            List<String>  strUserIdList = (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
                            List<Long> userIdList = new ArrayList<>(strUserIdList.size());
                            for (Object strUserId : strUserIdList) {
                                userIdList.add(Long.parseLong(strUserId.toString()));
                            }
                            qList.add(new QFilter("id", "in", userIdList));
                            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(
                                    new ListFilterParameter(qList, null));
                            return;
                        }
                    }
                }
            }else if("permitem".equals(fieldKey)){
                Set<String> permItems = new HashSet<>(EntityMetadataCache.getPermissionItems(entityNum ));
                permItems.remove("4730fc9f000003ae");
                permItems.remove("4730fc9f000004ae");
                //只显示没有添加到分录中的权限项目
                EntryGrid eg = getControl("datarule_entry");
                DynamicObject[] col = eg.getEntryData().getDataEntitys();
                for (DynamicObject o : col) {
                    // Null rows in the entry grid are skipped rather than dereferenced.
                    if(null != o){
                        permItems.remove(o.getString("permitem_id"));
                    }
                }
                List<QFilter> qList = new ArrayList<>();
                QFilter q = new QFilter("id","in",permItems);
                qList.add(q);
                ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
                // A fresh, empty selection collection is set so the picker opens with no rows
                // pre-selected.
                ListSelectedRowCollection lsrc = new ListSelectedRowCollection();
                lsp.setListSelectedRowCollection(lsrc);
                lsp.setListFilterParameter(new ListFilterParameter(qList,null));
            }else if("datarule".equals(fieldKey)){
                // Offers only detail rules (isdetail = "1") that belong to the clicked entity.
                List<QFilter> qList = new ArrayList<>();
                QFilter q1 = new QFilter("isdetail","=","1");
                qList.add(q1);
                QFilter q3 = new QFilter("entity","=",entityNum);
                qList.add(q3);
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
            }else if("bddatarule".equals(fieldKey)){
                List<QFilter> qList = new ArrayList<>();
                QFilter q1 = new QFilter("isdetail","=","1");
                qList.add(q1);
                // The entity comes from the bdentity value on the current bddatarule_entry row,
                // and its primary key is used as the entity number. With no bdentity chosen, the
                // method returns and no filter is set.
                int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
                DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity",index);
                if (bdObj == null){
                    return;
                }
                String bdPropEntNum = bdObj.getPkValue().toString();
                QFilter q3 = new QFilter("entity","=",bdPropEntNum);
                qList.add(q3);
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
            }
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BasedataEdit){
            BasedataEdit bd = (BasedataEdit) source;
            String fieldKey = bd.getFieldKey();
            String nodeId = getPageCache().get("lastClickDataRuleNode");
            // The cached node id is parsed here without the empty check that beforeF7Select
            // applies.
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];
            if ("datarule".equals(fieldKey)){
                evt.getShowParameter().getCustomParams().put("DataRule_treeSelected",entityNum);//实体标识
            }else if("bddatarule".equals(fieldKey)){
                int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
                DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity",index);
                if (bdObj == null){
                    return;
                }
                String bdPropEntNum = bdObj.getPkValue().toString();
                evt.getShowParameter().getCustomParams().put("DataRule_treeSelected",bdPropEntNum);//实体编码
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        boolean dataChange = (boolean)getModel().getValue("datachangeflag");
        if (!dataChange&&dimDataChangeSet.isEmpty()){
            release();
            return;
        }
        // When there are changes, the close is cancelled. The user's answer reaches this plugin
        // under the callback id "continue_close", and that handler decides whether to exit.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
        //是否放弃保存？
        this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？","UserDirectAssignPermMultiPlugin_31",
                "bos-permission-formplugin",new Object[0]),MessageBoxOptions.YesNo,confirmCallBacks);
        e.setCancel(true);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        release();
    }

    /**
     * Copies the data-permission filter grid's condition for the last clicked business-object node
     * into the cached current state of one dimension key, and records or clears a validation error
     * for that node. Pass assignPermCurInfoMap to reuse an already loaded map; null loads it from
     * the cache helper.
     */
    private void needUpdateDataPermPageCache(String sourceKey, Map<String, Map<String, String>> assignPermCurInfoMap){
        if (!hasEnableOldDataRule){
            return;
        }
        String lastClickDataPermNode = getPageCache().get("lastClickDataPermNode");
        if (StringUtils.isEmpty(lastClickDataPermNode)){
            //尚未点击过业务对象树，不需要更新pgcache
            return;
        }
        // An empty sourceKey falls back to the last clicked entry row.
        if (StringUtils.isEmpty(sourceKey)){
            sourceKey = getPageCache().get("lastEntryRowClick");
        }
        // Keys look like "type|id". A value holding a comma, such as "user|1,user|2", means
        // several rows are selected, so nothing is written.
        if (null==sourceKey||sourceKey.contains(",")){
            //未选中用户
            return;
        }
        if (assignPermCurInfoMap==null){
            assignPermCurInfoMap =getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        // The dimension's value is a JSON map from tree node id to the serialized filter condition
        // for that node.
        Map<String,String> dimCurDataPerm = (Map<String,String>) SerializationUtils.fromJsonString(
                curDataPerm.get(sourceKey), Map.class);
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        Set<String> changeDataPermDimSet = getAssignPermCacheUtil().getChangeDataPermDimSet();
        Map<String, Map<String, String>> dataPermSettingErrorMap = getAssignPermCacheUtil().getDataPermSettingErrorMap();
        FilterGrid filterGrid = getControl("filtergrid_dataperm");
        FilterCondition fc = (FilterCondition)filterGrid.getFilterGridState().getFilterCondition();

        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", lastClickDataPermNode);
        String entityNumber = nodeInfoArr[1];
        boolean errorSettingChange = false;
        //获取以前的数据权限设置异常信息
        Map<String, String> entityDataPermSettingError = dataPermSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16));
        Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
        try {
            // A valid condition clears any error stored earlier for this node. When the dimension
            // has no errors left, its whole entry is removed.
            PermCommonUtil.validateFilterCondition(entityNumber, fc);
            //最后点击的业务对象设置无异常，若设置过异常则移除错误的设置
            if (entityDataPermSettingError.containsKey(lastClickDataPermNode)){
                entityDataPermSettingError.remove(lastClickDataPermNode);
                if (CollectionUtils.isEmpty(entityDataPermSettingError)){
                    dataPermSettingErrorMap.remove(sourceKey);//单对象下的所有实体均无错误设置
                }
                errorSettingChange = true;
            }
        }catch (Exception e){
            //存在数据权限设置错误
            Map<String, String> dimInfoMap = getAssignPermCacheUtil().getDimInfoMap();
            // An invalid condition stores "dimTypeName|dimName|entityName|message". dimName is
            // element 1 of the comma-separated dimension info, and dimTypeName is the part after
            // the "|" in the current tab key. For example, tab key "a|b" yields "b".
            String message = e.getMessage();
            String dimName = dimInfoMap.get(sourceKey).split(",")[1];
            //取tab"用户|用户"的后半个|之后的字符
            String dimTypeName = ((Tab) this.getControl("dimtab")).getCurrentTab().split("\\|")[1];
            String entityName = entityNumNameMap.get(entityNumber);
            entityDataPermSettingError.put(lastClickDataPermNode,String.join("|",dimTypeName
                    ,dimName,entityName,message));
            errorSettingChange = true;
        }
        List<SimpleFilterRow> filterRowList = fc.getFilterRow();
        // A condition with no rows is stored as a single space instead of JSON, so clearing the
        // grid still overwrites the node's earlier value.
        String newValue = " ";
        if (!(CollectionUtils.isEmpty(filterRowList))){
            newValue = SerializationUtils.toJsonString(fc);
        }
        // The inner map is written back into the outer map, and the whole map is persisted through
        // the helper. Editing the deserialized copy alone would be lost.
        dimCurDataPerm.put(lastClickDataPermNode,newValue);
        curDataPerm.put(sourceKey,SerializationUtils.toJsonString(dimCurDataPerm));
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
        Map<String, String> newCacheData = new HashMap<>(16);
        // The dimension is marked changed in both sets even if the condition is unchanged. Both
        // sets go to the page cache in a single put.
        changeDataPermDimSet.add(sourceKey);
        newCacheData.put("changeDataPermDimSet",SerializationUtils.toJsonString(changeDataPermDimSet));
        dimDataChangeSet.add(sourceKey);
        newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        // The error map is re-serialized only when this call added or removed an entry.
        if (errorSettingChange){
            newCacheData.put("dataPermSettingErrorMap",SerializationUtils.toJsonString(dataPermSettingErrorMap));
        }
        getPageCache().put(newCacheData);
    }

    /**
     * Resets the data-permission filter grid, first to an empty condition and then to null. Does
     * nothing when hasEnableOldDataRule is false.
     */
    private void clearDataPermFilterGrid(){
        if (!hasEnableOldDataRule){
            return;
        }
        FilterGrid filterGrid = this.getControl("filtergrid_dataperm");
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
    }

    /**
     * After a save, merges the new permission ids into "pgcache_user_assign_dim_info". That key
     * holds a JSON map of dimension type to (dimension id to comma-separated info), and only
     * dimensions in the change set are touched.
     */
    private void fillDimUserPermInfo(Map<String, Map<String, String>> updateDimUserPermMap){
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        Map<String, String> funcPermUpdateInfo = updateDimUserPermMap.get("tree_funcperm");
        Map<String, String> fieldPermUpdateInfo = updateDimUserPermMap.get("tree_fieldperm");
        Map<String, String> dataPermUpdateInfo = updateDimUserPermMap.get("tree_dataperm");

        Map<String, Map<String,String>> userDirectAssignDim =
                (Map<String, Map<String,String>>) SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
        for (String sourceKey:dimDataChangeSet){
            // Each change-set key splits on "|" into a dimension type and an id. Both must exist
            // in the cached assignment info, or the lookups fail.
            String[] dimInfo = sourceKey.split("\\|");
            String dimType = dimInfo[0];
            String dimId = dimInfo[1];
            Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
            // Fields in the comma string: index 2 is the change flag, 3 the function-permission
            // id, 4 the field-permission id and 5 the data-permission id. For example,
            // "p,q,1,,7,8" with new function id 5 becomes "p,q,0,5,7,8".
            String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");

            permInfoArr[2]="0";//changeflag
            //funcPerm
            String userPermId = permInfoArr[3];
            // A function-permission id that already exists is kept. Only an empty one is filled
            // from the update map.
            if (StringUtils.isEmpty(userPermId)){
                userPermId = funcPermUpdateInfo.get(sourceKey);
                permInfoArr[3] = userPermId;
            }
            //fieldPerm
            String userFieldPermId = fieldPermUpdateInfo.get(sourceKey);
            // Field and data permission ids are replaced whenever the update map holds a value for
            // this key.
            if (StringUtils.isNotNull(userFieldPermId)){
                permInfoArr[4] = userFieldPermId;
            }
            //dataPerm
            String userDataPermId = dataPermUpdateInfo.get(sourceKey);
            if (StringUtils.isNotNull(userDataPermId)){
                permInfoArr[5] = userDataPermId;
            }
            curDimTypeAssignInfo.put(dimId,String.join(",",permInfoArr));
        }
        // Clearing the flag here, along with an emptied change set, lets beforeClosed close
        // without asking.
        getModel().setValue("datachangeflag",false);
        getPageCache().put("pgcache_user_assign_dim_info",SerializationUtils.toJsonString(userDirectAssignDim));
    }

    /**
     * Resets the change tracking after a save. It empties every add, remove and change set and
     * persists them as empty JSON, and makes the original and current snapshots equal. It then
     * clears datachangeflag and calls CacheMrg.clearAllCache.
     */
    private void clearCacheAfterSave(){
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        Set<String> addDimSet = getAssignPermCacheUtil().getAddDimSet();
        Set<String> removeDimSet = getAssignPermCacheUtil().getRemoveDimSet();
        Set<String> changeFieldPermDimSet = getAssignPermCacheUtil().getChangeFieldPermDimSet();
        Set<String> removeFieldPermDimSet = getAssignPermCacheUtil().getRemoveFieldPermDimSet();
        Set<String> changeFpsDimSet = getAssignPermCacheUtil().getChangeFpsDimSet();
        Set<String> removeFpsDimSet = getAssignPermCacheUtil().getRemoveFpsDimSet();
        Set<String> changeDataPermDimSet = getAssignPermCacheUtil().getChangeDataPermDimSet();
        Set<String> removeDataPermDimSet = getAssignPermCacheUtil().getRemoveDataPermDimSet();
        Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
        Set<String> removeDataRuleDimSet = getAssignPermCacheUtil().getRemoveDataRuleDimSet();

        Map<String,String> newDataCache = new HashMap<>(16);
        Map<String, Map<String, String>> assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        dimDataChangeSet.clear();
        newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        addDimSet.clear();
        newDataCache.put("addDimSet",SerializationUtils.toJsonString(addDimSet));
        removeDimSet.clear();
        newDataCache.put("removeDimSet",SerializationUtils.toJsonString(removeDimSet));
        //function
        Map<String, String> temp = new HashMap<>(16);
        // The function-permission snapshots keep every key listed in the last clicked row value,
        // which may be comma-separated. With no clicked row, both snapshots end up empty.
        String sourceKey = getPageCache().get("lastEntryRowClick");
        //保留当前选中行的功能权限缓存
        if(!StringUtils.isEmpty(sourceKey)){
            Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
            String[] sourceKeyArr = sourceKey.split(",");
            temp=new HashMap<>(sourceKeyArr.length);
            for (String rowInfo : sourceKeyArr) {
                temp.put(rowInfo, curPermMap.get(rowInfo));
            }
        }
        Map<String, String> oriPerm = assignPermOriInfoMap.get("tree_funcperm");
        // Original and current are cleared and refilled from the same temp map, so after a save
        // they compare as unchanged.
        oriPerm.clear();
        Map<String, String> curPerm = assignPermCurInfoMap.get("tree_funcperm");
        curPerm.clear();
        oriPerm.putAll(temp);
        curPerm.putAll(temp);
        changeFieldPermDimSet.clear();
        newDataCache.put("changeFieldPermDimSet",SerializationUtils.toJsonString(changeFieldPermDimSet));
        removeFieldPermDimSet.clear();
        newDataCache.put("removeFieldPermDimSet",SerializationUtils.toJsonString(removeFieldPermDimSet));
        changeFpsDimSet.clear();
        newDataCache.put("changeFpsDimSet",SerializationUtils.toJsonString(changeFpsDimSet));
        removeFpsDimSet.clear();
        newDataCache.put("removeFpsDimSet",SerializationUtils.toJsonString(removeFpsDimSet));
        // With a batch-assign flag present, the current field permission, data permission and data
        // rule maps are emptied completely. Otherwise, each keeps only the entry stored under the
        // whole last-clicked-row value.
        String flagBatchAssign = getPageCache().get("batchAssignFlag");
        //fieldPerm
        Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        oriFieldPerm.clear();
        Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
        if (StringUtils.isEmpty(flagBatchAssign)){
            String curDimCurFieldPermStr = curFieldPerm.get(sourceKey);
            curFieldPerm.clear();
            if (StringUtils.isNotEmpty(curDimCurFieldPermStr)){
                curFieldPerm.put(sourceKey,curDimCurFieldPermStr);
                oriFieldPerm.put(sourceKey,curDimCurFieldPermStr);
            }
        }else {
            curFieldPerm.clear();
        }

        changeDataPermDimSet.clear();
        newDataCache.put("changeDataPermDimSet",SerializationUtils.toJsonString(changeDataPermDimSet));
        removeDataPermDimSet.clear();
        newDataCache.put("removeDataPermDimSet",SerializationUtils.toJsonString(removeDataPermDimSet));
        //curDataPerm与oriDataPerm均保留当前节点的数据
        Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        oriDataPerm.clear();
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        if (StringUtils.isEmpty(flagBatchAssign)){
            String curDimDataPermStr = curDataPerm.get(sourceKey);
            // When this key has no current data-permission entry, the current map is left as it is
            // and only the original map has been cleared.
            if (StringUtils.isNotEmpty(curDimDataPermStr)){
                Map<String,String> nodeDataPermMap = (Map<String,String>)
                        SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
                curDataPerm.clear();
                curDataPerm.put(sourceKey,SerializationUtils.toJsonString(nodeDataPermMap));
                Set<String> curDataPermDetail = new HashSet<>(16);
                for (Map.Entry<String, String> dataPerm : nodeDataPermMap.entrySet()) {
                    String nodeId = dataPerm.getKey();
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    String rule = dataPerm.getValue();
                    curDataPermDetail.add(appId+"|"+entityNum+"|"+rule);
                }
                oriDataPerm.put(sourceKey,SerializationUtils.toJsonString(curDataPermDetail));
            }
        }else {
            curDataPerm.clear();
        }

        changeDataRuleDimSet.clear();
        newDataCache.put("changeDataRuleDimSet",SerializationUtils.toJsonString(changeDataRuleDimSet));
        removeDataRuleDimSet.clear();
        newDataCache.put("removeDataRuleDimSet",SerializationUtils.toJsonString(removeDataRuleDimSet));
        //dataRule
        Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        oriDataRule.clear();
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
        // Data rules follow the same keep-one-key rule as field permissions, with identical
        // strings stored in the original and current maps.
        if (StringUtils.isEmpty(flagBatchAssign)){
            String curDimDataRuleStr = curDataRule.get(sourceKey);
            curDataRule.clear();
            if (StringUtils.isNotEmpty(curDimDataRuleStr)){
                curDataRule.put(sourceKey,curDimDataRuleStr);
                oriDataRule.put(sourceKey,curDimDataRuleStr);
            }
        }else {
            curDataRule.clear();
        }

        // Both snapshots must be persisted through the helper, because the in-place changes above
        // act only on the loaded copies.
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
        getPageCache().put(newDataCache);
        getModel().setValue("datachangeflag",false);
        // Runs after all page-cache writes, so permission data read later comes from fresh caches.
        CacheMrg.clearAllCache();
    }

    /**
      * 根据实体编码获取字段信息
      * Param [entityNum, fieldPermGetFieldName]
      * entityNum - 实体编码
      * fieldPermGetFieldName - 传给 FormHelper.getAllFieldsMultiEnt 的取字段名标志
      * Return 字段标识到字段名称的映射
      */
    private Map<String, String> getEntityFieldNameInfo(String entityNum, boolean fieldPermGetFieldName) {
        // 取子实体字段Map
        Map<String, Object> allFieldsMultiEnt = FormHelper.getAllFieldsMultiEnt(entityNum, fieldPermGetFieldName);
        // Null or empty input yields an empty map, not null, so callers can iterate without a null
        // check.
        if (null == allFieldsMultiEnt || allFieldsMultiEnt.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, String> fieldInfoMap = new HashMap<>(allFieldsMultiEnt.size());
        for (Map.Entry<String, Object> one : allFieldsMultiEnt.entrySet()) {
            // String.valueOf turns a null name into the text "null" rather than dropping the key.
            fieldInfoMap.put(one.getKey(), String.valueOf(one.getValue()));
        }
        return fieldInfoMap;
    }

    private String[] getSelectedDimInfo() {
        EntryGrid eg = (EntryGrid) getControl("dim_entry");
        // Only the first selected row is read below, so at least one row must be selected or the index
        // lookup fails.
        int[] selectRows = eg.getSelectRows();
        Tab dimTab = (Tab) this.getControl("dimtab");
        // 页签标识以 "|" 分隔，第二段为维度类型
        String currentTab = dimTab.getCurrentTab();
        // For a tab key "a|role" this yields "role"; a key without "|" throws.
        String dimTypeName = currentTab.split("\\|")[1];
        Object dimnameObj = this.getModel().getValue("dimname", selectRows[0]);
        // A row with no dimension still returns its type, paired with an empty name.
        if (null == dimnameObj) {
            return new String[]{"", dimTypeName};
        }
        String dimName = ((DynamicObject) dimnameObj).getString("name");
        return new String[]{dimName, dimTypeName};
    }

    private AssignPermCacheUtil getAssignPermCacheUtil() {
        // While the field is null, every call returns a fresh wrapper over the same page cache.
        return null == assignPermCacheUtil ? new AssignPermCacheUtil(this.getPageCache()) : assignPermCacheUtil;
    }

    private void showConfirm_RelatedRemoveFieldPermAndDataRule() {
        String tipStr = ResManager.getKDString("UserDirectAssignPermMultiPlugin_32", "bos-permission-formplugin",
                new Object[0]);
        // The dialog offers only an OK button, so it informs the user rather than asking for a choice.
        this.getView().showConfirm(tipStr, MessageBoxOptions.OK);
    }
}
