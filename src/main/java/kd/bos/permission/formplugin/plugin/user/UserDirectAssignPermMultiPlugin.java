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
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
}
