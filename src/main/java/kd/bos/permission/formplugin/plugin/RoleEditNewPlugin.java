/*
 * Sets up the role edit form: on load, `addListener` attaches handlers to the function-permission
 * trees, the data-rule and field-permission trees, the admin-group and data-rule pickers, the
 * add/delete node buttons, the main toolbar, four search boxes and two field-permission grids. The
 * handlers share page-cache keys, such as the data-rule focus node, the user-tree search flag,
 * `dataRuleCache` and `dataPermCache`, and the inherited flag `hasEnableOldDataRule`. Together
 * with `hasEnableRoleDataRuleNewModel`, that flag decides which data-rule cache a node deletion
 * prunes. Tree refreshes and focus changes alter the model's dirty flag, so handlers restore it
 * afterward with `recordDataChangeFlag` or a saved `getDataChanged` value.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Builds on `AssignPermPlugin`, which supplies the tree utilities, the page-cache helper and the
 * refresh and clear methods. The class itself is registered as the data-rule tree's
 * `TreeNodeQueryListener`.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    protected static final String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";
    protected static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    /**
     * Read only in the delete-node handler. When it is true and `hasEnableOldDataRule` is false,
     * deleting function nodes marks the matching new-model data rules as deleted. It starts false
     * here.
     */
    protected boolean hasEnableRoleDataRuleNewModel = false;

    public static final String BIZOBJID = "perm_roleperm";

    private static final String FLAG_EMPTYDATA = "flag_EmptyData";

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String KEY_PARENT_VIEW_PAGE_ID = "parentViewPageId";

    // 跳转至分配给人员界面标识-机构人员视图
    private static final String STR_ASSIGN_ORG_USER = "-assignOrgUser-";
    // 跳转至分配给人员界面标识-维度人员视图
    private static final String STR_ASSIGN_DIM_USER = "-assignDimUser-";
    // 跳转至分配给人员界面标识-维度人员组视图
    private static final String STR_ASSIGN_DIM_USRGRP = "-assignDimUsrGrp-";
    // 跳转至拥有角色界面标识-人员机构视图
    private static final String STR_ASSIGN_USER_ORG = "-assignUserOrg-";

    protected static final String VALUE_FALSE = "false";
    protected static final String VALUE_TRUE = "true";
    protected static final String ENTITY_SUFFIX = "#entity";
    private static final String AFTERLOAD = "afterLoad";
    private static final String AFTERCREATENEW = "afterCreateNew";

    private static final String ISCOPY = "iscopy";

    private static final Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    private static final String[] SKIP_CHECK_CHANGE_PROPS = {"fieldshowsetup", "datashowsetup", "show_datarulesetup"};
    /**
     * Holds the same key that the data-rule tree click handler writes as a literal, so a save and
     * a tree click overwrite the same cache entry.
     */
    private static final String DATARULE_FOCUSENTITYNODEID = "datarule_focusentitynodeid";
    private static final String FIELDPERM_FOCUSENTITYNODE = "fieldperm_focusentitynode";
    private static final String FLAG_AFTERCOPYDATA = "afterCopyData";
    private static final String PGCACHEKEY_HASENABLEROLEDRNEWMDL = "pageCacheKey_hasEnableRoleDataRuleNewModel";

    private String permCtrlType;

    private void setPermCtrlType(String permCtrlType) {
        this.permCtrlType = permCtrlType;
    }

    protected static String getMessage1() {
        return ConstantsHelper.getDesc_PleaseChooseEntNodeFirst();
    }

    /**
     * 初始化监听器
     */
    @Override
    protected void addListener() {
        // The base listeners are registered first, and the tree utilities below are initialised
        // after them.
        super.addListener();
        allFuncPermTreeUtil.initListener();
        // The user function-permission tree gets its listeners only when `reqReturn()` is false;
        // the all-functions tree always gets them.
        if (!reqReturn()) {
            userFuncPermTreeUtil.initListener();
        }

        // 数据规则Tree 监听节点展开和收缩事件
        getDataRuleTreeView().addTreeNodeQueryListener(this);
        // 数据规则Tree 监听节点焦点事件
        getDataRuleTreeView().addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                //焦点改了之后记录当前焦点的nodeId，并刷新单据体
                String nodeId = (String) treeNodeEvent.getNodeId();
                // Stored under the same key as `DATARULE_FOCUSENTITYNODEID`, so the last clicked
                // node stays the cached data-rule focus until a save replaces it.
                getPermPageCacheUtil().put("datarule_focusentitynodeid", nodeId);
                // Must run before the cache read below, because it writes the
                // `treeNodeIsReportForm` value that picks the tab.
                allFuncPermTreeUtil.recordIsReportFormOrNotByTreeNodeId(nodeId);
                refreshDataRuleList();

                //切换数据规则tab
                Tab tab = getControl("tab_datarule");
                String treeNodeIsReportForm = getPermPageCacheUtil().get("treeNodeIsReportForm");
                // Only the exact string "true" opens the base-data rule tab; null or any other
                // value opens the ordinary data-rule tab.
                if ("true".equals(treeNodeIsReportForm)) {
                    tab.selectTab("tabpage_bddatarule");
                    tab.activeTab("tabpage_bddatarule");
                } else {
                    tab.selectTab("tabpage_datarule");
                    tab.activeTab("tabpage_datarule");
                }
            }
        });

        //新增管理组 加筛选  只能选管理员管理范围内的管理组
        BasedataEdit createAdminGrp = this.getControl("createadmingrp");
        createAdminGrp.addBeforeF7SelectListener(evt -> {
            // Filters the admin-group picker for the current user. A super admin (checked with
            // level "10") returns at once and keeps the picker unfiltered.
            long curUserId = RequestContext.get().getCurrUserId();
            boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(curUserId, "10");
            if (isSuperAdmin) {
                return;
            }

            //超级管理员才能全部都可以选中
            List<QFilter> customQFilters = evt.getCustomQFilters();
            // A null or empty filter list is replaced with a new list. A non-empty list is
            // appended to in place, so existing filters are kept and combined with the id filter.
            if (customQFilters == null || customQFilters.isEmpty()) {
                customQFilters = new ArrayList<>();
            }
            List<Long> adminGrpIds = AdminGroupService.getAdminGrpIdsByUser(curUserId);
            // When the service returns null, no filter is added and the event's filters stay as
            // they were. An empty list still adds an `in` filter with no ids.
            if (adminGrpIds != null) {
                customQFilters.add(new QFilter("id", "in", adminGrpIds));
                evt.setCustomQFilters(customQFilters);
            }
        });

        // 数据规则基础资料选项卡
        BasedataEdit bddatarule = this.getControl("bddatarule");
        BasedataEdit datarule = this.getControl("datarule");
        //加号弹界面查询界面参数传递控制
        bddatarule.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity_bddatarule");
            // Reads the first selected row of the base-data rule grid, so a row must be selected
            // when the quick-add button is pressed.
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject bdentity = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
            // Passes `DataRule_entityNum` to the quick-add form only when the row has an entity;
            // otherwise the parameter is omitted.
            if (bdentity != null) {
                String number = String.valueOf(bdentity.get("number"));
                beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_entityNum",
                        number);
            }
        });
        datarule.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            String nodeId = getDataRuleTreeFocusNode();
            // Takes the text between the first '|' and the first '@' of the focused node id; for
            // example "p|ent@s" gives "ent". If there is no '|', indexOf returns -1 and the cut
            // starts at index 0.
            String entityNum = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
            beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected",
                    entityNum);
        });

        // 添加节点按钮
        Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject event) {
                // The selection is read from the all-functions tree, and the new nodes are added
                // to the user's tree by `addFuncPermNode`.
                List<String> selNodeIds = getAllFuncPermTreeView().getTreeState().getSelectedNodeId();
                String filterAppId = null;
                // The include-all flag stays false unless the checkbox value is really a Boolean.
                Boolean includeAll = false;
                Object IncludeValueObj = getModel().getValue("chkincludeall");
                if (IncludeValueObj instanceof Boolean) {
                    includeAll = (Boolean) IncludeValueObj;
                }

                // With include-all off, the chosen business domain's app id limits which nodes are
                // added. With include-all on, or with no domain chosen, null is passed and no app
                // filter is applied.
                if (!includeAll) {
                    Object bizdomainObj = getModel().getValue("bizdomain");
                    DynamicObject app = bizdomainObj instanceof DynamicObject ? (DynamicObject) bizdomainObj : null;
                    if (app != null) {
                        filterAppId = app.getString("id");
                        // 云服务标识特殊处理
                        filterAppId = getOriginalAppId(filterAppId);
                    }
                }

                // Runs whether or not anything is selected; the check below only governs the
                // field-permission cleanup and the tip.
                userFuncPermTreeUtil.addFuncPermNode(filterAppId);

                if (selNodeIds != null && !selNodeIds.isEmpty()) {
                    // 清空页面保存的字段权限、数据规则等与树节点相关的控制点权限信息
                    recordDataChangeFlag();
                    clearAllEntryRow("list_fieldperm");
                    // Focusing a new, empty `TreeNode` moves the field-permission tree's focus off
                    // any entity, matching the grid just cleared.
                    TreeNode treeNode = new TreeNode();
                    getFieldPermTreeView().focusNode(treeNode);
                    // 设置treeview 焦点后，ModelDataChanged值被改变，需要再次还原dataChanged值。
                    recordDataChangeFlag();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先选中节点。",
                            "RoleEditNewPlugin_1", SYSTEM_TYPE));
                }
            }

        });

        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject event) {
                // Uses the checked nodes of the user's function tree; with none checked, it shows
                // a tip and nothing is removed.
                List<Map<String, Object>> checkNodeInfos = getFuncPermTreeView().getTreeState().getCheckedNodes();
                if (checkNodeInfos == null || checkNodeInfos.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中节点。",
                            "RoleEditNewPlugin_1", SYSTEM_TYPE));
                    return;
                }

                // The user-tree search flag decides which cache-clearing routine runs. This flag
                // is set by the user-tree search box below, not by the all-functions search.
                boolean isInSearch = "true".equals(permPageCacheUtil.get("isUserFuncPermTreeSearchMode"));
                if (isInSearch) {
                    clearCacheWhileSearch(checkNodeInfos);
                } else {
                    clearCache(checkNodeInfos);
                }

                boolean isCopyRole = false;
                // 判断是否是复制角色传参过来的
                FormShowParameter fsp = getView().getFormShowParameter();
                // Only the presence of the `iscopy` parameter counts; its value is never read.
                if (fsp.getCustomParams().containsKey(ISCOPY)) {
                    isCopyRole = true;
                }

                // Called twice with the same checked nodes: first for the ordinary
                // field-permission cache keys, then for the sensitive-field keys, whose boolean
                // argument is true.
                removeFunc2Fps(checkNodeInfos, "PGCACHE_FPS_STR",
                        "PGCACHE_MAYCHANGE_FPS_STR", "fps_change", false,
                        isCopyRole);
                removeFunc2Fps(checkNodeInfos, "PGCACHE_FPS_SENSITIVE_STR",
                        "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR",
                        "fps_sensitive_change", true, isCopyRole);

                // 如果最终涉及到数据规则，则判断当前删除了哪些节点需要删除数据规则应用方案以及是否弹窗提示用户
                if (!hasEnableOldDataRule && hasEnableRoleDataRuleNewModel) {
                    removeRelateDataRuleNewMdlPageCache(checkNodeInfos);
                    // 删除功能权限节点时清空所有截面的基础资料规则和单据体中的规则控制
                    clearAllEntryRow("entryentity_datarule");
                    clearAllEntryRow("entryentity_bddatarule");
                }

                // 处理选中移除的数据。
                String showForSpecial = (String) getView().getFormShowParameter()
                        .getCustomParam("FormShowParam_ShowForSpecialUser");
                // The exact string "true" removes the nodes without a range check. Any other value
                // goes through the app-charge-range removal, whose non-empty message is shown as
                // an error.
                if ("true".equals(showForSpecial)) {
                    userFuncPermTreeUtil.removeFuncPermNode(checkNodeInfos);
                } else {
                    String mes = userFuncPermTreeUtil.removeFuncPermNodeInAppChargeRange(checkNodeInfos);
                    if (StringUtils.isNotEmpty(mes)) {
                        getView().showErrorNotification(mes);
                    }
                }
                // 如果最终涉及到数据权限，则判断当前删除了哪些节点需要删除数据权限单据体以及是否弹出提示用户
                if(hasEnableOldDataRule) {
                    removeRelatedDataPermPageCache();
                }else{
                    if(!hasEnableRoleDataRuleNewModel){
                        // 如果最终涉及到数据规则，则判断当前删除了哪些节点需要删除数据规则以及是否弹窗提示用户
                        removeRelateDataRuleOldMdlPageCache();
                    }
                    // 删除功能节点时，同时清空数据规则界面的权限
                    clearAllEntryRow("entryentity_datarule");
                    clearAllEntryRow("entryentity_bddatarule");

                    // 判断截面是否已经加载
                    Boolean hasBeenSet = (Boolean) getModel().getValue("show_datarulesetup");
                    // `show_datarulesetup` tells the refresh whether the data-rule section has
                    // already been loaded.
                    refreshDataRuleTreeView(hasBeenSet);
                }
                // 删除节点时，同时清空字段权限界面的权限
                clearAllEntryRow("list_fieldperm");
                clearAllEntryRow("entryentity_fps");
                clearAllEntryRow("entryentity_fps_sensitive");
                Boolean hasBeenSet = (Boolean) getModel().getValue("fieldshowsetup");
                refreshPermTreeView(null, getFieldPermTreeView(), hasBeenSet);

                // 设置treeview 焦点后，ModelDataChanged值被改变，需要再次还原dataChanged值。
                recordDataChangeFlag();
            }

            // Each checked node's type is the text from its first '#'. Entity nodes are matched
            // directly, while app, cloud and `#FIRST` nodes are expanded through the cached
            // parent-to-children node map down to entity ids. In search mode only entity nodes
            // count, because the hierarchy is not expanded there. Matched rules are only marked as
            // deleted, not taken out of the list.
            private void removeRelateDataRuleNewMdlPageCache(List<Map<String, Object>> checkNodeInfos) {
                DataRulesInfo dataRulesInfoFromCache = getDataRulesInfoFromCache();
                if (dataRulesInfoFromCache == null) {
                    return;
                }
                List<EntDataRuleInfo> entDrInfos = dataRulesInfoFromCache.getEntDataRuleInfos();
                if (entDrInfos == null || entDrInfos.isEmpty()) {
                    return;
                }

                Map<String, List<String>> nodeMap = getNodeMapFromCache();
                if (nodeMap == null || nodeMap.isEmpty()) {
                    return;
                }

                boolean isInSearch = "true".equals(permPageCacheUtil.get("isUserFuncPermTreeSearchMode"));
                boolean hasRemoved = false;
                for (Map<String, Object> map : checkNodeInfos) {
                    String nodeId = (String) map.get("id");
                    // For example "p|k#entity" gives "#entity". The id must contain '#', since an
                    // index of -1 would make substring throw.
                    String nodeType = nodeId.substring(nodeId.indexOf('#'));
                    boolean tempHasRemoved = false;
                    switch (nodeType) {
                        case ENTITY_SUFFIX:
                            tempHasRemoved = removeDrNewMdlCacheByFunPermEntCache(entDrInfos, nodeId);
                            if (tempHasRemoved) {
                                hasRemoved = true;
                            }
                            break;
                        case "#app":
                            if (isInSearch) {
                                break;
                            }
                            List<String> childIds = nodeMap.get(nodeId);
                            if (CollectionUtils.isEmpty(childIds)) {
                                break;
                            }
                            for (String key : childIds) {
                                tempHasRemoved = removeDrNewMdlCacheByFunPermEntCache(entDrInfos, key);
                                if (tempHasRemoved) {
                                    hasRemoved = true;
                                }
                            }
                            break;
                        case "#cloud":
                            if(isInSearch){
                                break;
                            }
                            List<String> appNodeIdSet = nodeMap.get(nodeId);
                            if(CollectionUtils.isEmpty(appNodeIdSet)){
                                break;
                            }
                            for (String appNodeId : appNodeIdSet) {
                                List<String> entityNodeIdSet = nodeMap.get(appNodeId);
                                if(CollectionUtils.isEmpty(entityNodeIdSet)){
                                    break;
                                }

                                for (String key : entityNodeIdSet) {
                                    tempHasRemoved = removeDrNewMdlCacheByFunPermEntCache(entDrInfos, key);
                                    if (tempHasRemoved) {
                                        hasRemoved = true;
                                    }
                                }
                            }
                            break;
                        case "#FIRST":
                            if(isInSearch) {
                                break;
                            }
                            List<String> cloudNodeIds = nodeMap.get(nodeId);
                            if(CollectionUtils.isEmpty(cloudNodeIds)) {
                                break;
                            }
                            for (String cloudNodeId : cloudNodeIds) {
                                List<String> appNodeIds = nodeMap.get(cloudNodeId);
                                if(CollectionUtils.isEmpty(appNodeIds)){
                                    break;
                                }

                                for (String appNodeId : appNodeIds) {
                                    List<String> entityNodeIds = nodeMap.get(appNodeId);
                                    if(CollectionUtils.isEmpty(entityNodeIds)){
                                        break;
                                    }
                                    for (String entityNodeId : entityNodeIds) {
                                        tempHasRemoved = removeDrNewMdlCacheByFunPermEntCache(entDrInfos, entityNodeId);
                                        if (tempHasRemoved) {
                                            hasRemoved = true;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // The confirm dialog and the UPDATE mark appear only when at least one entity
                // matched. The info object is always handed to `resetDrNewMdlCache`, including the
                // null entries dropped while matching.
                if (hasRemoved) {
                    dataRulesInfoFromCache.setDataChangeType(EnumsDataChangeType.UPDATE);
                    showConfirm_RelatedRemoveFieldPermAndDataRule();
                }
                resetDrNewMdlCache(dataRulesInfoFromCache);
            }

            // The entity key is the text between the first '|' and the first '#'; for example
            // "p|k#entity" gives "k". A cached rule matches when both its app id and its entity
            // number equal those derived from the key, and `Objects.equals` treats two nulls as
            // equal. On a match, all its permission-item and base-data-property rules are set to
            // DEL.
            private boolean removeDrNewMdlCacheByFunPermEntCache(List<EntDataRuleInfo> entDrInfos, String nodeId) {
                boolean hasChanged = false;
                String entKey = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
                String entNumFromNode = RoleEditNewPlugin.this.getEntityNumFromEntityKey(entKey);
                String appIdFromNode = RoleEditNewPlugin.this.getAppIdFromEntityKey(entKey);
                Iterator<EntDataRuleInfo> iterator = entDrInfos.iterator();
                while (iterator.hasNext()) {
                    EntDataRuleInfo entDrInfo = iterator.next();
                    if (entDrInfo == null) {
                        // Null entries are removed from the shared list as a side effect of any
                        // call.
                        iterator.remove();
                        continue;
                    }

                    String appIdFromCache = entDrInfo.getAppId();
                    String entNumFromCache = entDrInfo.getEntityNum();
                    if (Objects.equals(appIdFromNode, appIdFromCache)
                            && Objects.equals(entNumFromNode, entNumFromCache)) {
                        hasChanged = true;
                        // 标记为删除
                        List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDrInfo.getPermItemsDataRule();
                        if (permItemsDataRule != null && !permItemsDataRule.isEmpty()) {
                            for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
                                pidr.setDataChangeType(EnumsDataChangeType.DEL);
                            }
                        }
                        List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDrInfo.getBdPropsDataRule();
                        if (bdPropsDataRule != null && !bdPropsDataRule.isEmpty()) {
                            for (EntDataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
                                bpdr.setDataChangeType(EnumsDataChangeType.DEL);
                            }
                        }
                    }
                }
                return hasChanged;
            }

            // Keeps only the data-permission entries whose node id is still found in the function
            // tree's cached node map (key "nodeMap$" plus the tree key), then writes the map back
            // as JSON.
            private void removeRelatedDataPermPageCache() {
                if(!hasEnableOldDataRule){
                    return;
                }
                // 获取所有已加载过数据权限的节点，删除不在功能权限树中的节点
                Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();
                if(!CollectionUtils.isEmpty(allEntityMap)){
                    Iterator<String> keySetIter = allEntityMap.keySet().iterator();
                    if (keySetIter != null) {
                        // Ids are collected first and removed after the loop, because removing
                        // keys while iterating the key set would throw
                        // `ConcurrentModificationException`.
                        List<String> forDelCache = new ArrayList<>();
                        while (keySetIter.hasNext()) {
                            String curNodeId = keySetIter.next();
                            if (checkIfExistInDataPermTree("nodeMap$"
                                    + getFuncPermTreeView().getKey(), curNodeId)) {
                                continue;
                            }
                            forDelCache.add(curNodeId);
                        }
                        for (String forDelNodeKey : forDelCache) {
                            allEntityMap.remove(forDelNodeKey);
                        }
                        getPermPageCacheUtil().put("dataPermCache",
                                SerializationUtils.toJsonString(allEntityMap));
                    }
                }

                // The add button is hidden and the filter grid cleared even when no cached entity
                // was found.
                PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
                clearDataPermFilterGrid();
            }

            // Applies the same pruning to the old-model rule map stored as JSON under
            // `dataRuleCache`. A missing or empty cache string leaves the cache untouched.
            private void removeRelateDataRuleOldMdlPageCache() {
                String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache");
                if (StringUtils.isEmpty(allDataRuleJsonStr)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, String> entDataRuleMap = (Map<String, String>) SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
                if (entDataRuleMap == null || entDataRuleMap.isEmpty()) {
                    return;
                }
                Iterator<String> keySetIter = entDataRuleMap.keySet().iterator();
                if (keySetIter == null) {
                    return;
                }
                List<String> forDelCache = new ArrayList<>();
                while (keySetIter.hasNext()) {
                    String curNodeId = keySetIter.next();
                    if (checkIfExistInDataPermTree("nodeMap$"
                            + getFuncPermTreeView().getKey(), curNodeId)) {
                        continue;
                    }
                    forDelCache.add(curNodeId);
                }
                for (String forDelNodeKey : forDelCache) {
                    entDataRuleMap.remove(forDelNodeKey);
                }
                getPermPageCacheUtil().put("dataRuleCache",
                        SerializationUtils.toJsonString(entDataRuleMap));
            }
        });

        // 编辑,保存,分配菜单
        Toolbar mainToolBar = this.getControl("tbmain");
        mainToolBar.addItemClickListener(new ItemClickListener() {

           @Override
           public void beforeItemClick(BeforeItemClickEvent evt) {
              String itemKey = evt.getItemKey();
              // Before a save, the current focus of both trees is written to the page cache. Only
              // ids containing "#entity" are stored, so focus on an app or cloud node leaves the
              // earlier values in place.
              if ("bar_save".equals(itemKey)) {
                 // 数据规则树-数据规则焦点
                 TreeView treeDatarule = getControl("tree_datarule");
                 String focusNodeId = treeDatarule.getTreeState().getFocusNodeId();
                 if (focusNodeId != null && focusNodeId.contains("#entity")) {
                    getPermPageCacheUtil().put(DATARULE_FOCUSENTITYNODEID, focusNodeId);
                 }
                 // 字段权限-分配对象停留的焦点节点
                 TreeView treeFieldPerm = getControl("tree_fieldperm");
                 String fieldPermFocusNodeId = treeFieldPerm.getTreeState().getFocusNodeId();
                 if (fieldPermFocusNodeId != null && fieldPermFocusNodeId.contains("#entity")) {
                    // The field tree stores the whole focus node as JSON, while the data-rule tree
                    // stores only the id.
                    getPermPageCacheUtil().put(FIELDPERM_FOCUSENTITYNODE,
                          SerializationUtils.toJsonString(treeFieldPerm.getTreeState().getFocusNode()));
                 }
              }
           }

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // The role primary key is cast to String, so the data entity's key must be a
                // string.
                String roleId = (String) getModel().getDataEntity().getPkValue();
                IFormView iFormView = getView();
                if ("baritem_new".equals(itemKey)) {
                    // When the form is dirty, `newRole` is not called here: a Yes/No dialog is
                    // shown with the callback id `confirm_isNewRole`, and the handler returns.
                    if (getModel().getDataChanged()) {
                        getView()
                                .showConfirm(
                                        ResManager.loadKDString("数据已改变，是否继续新增角色？", "RoleEditNewPlugin_2", SYSTEM_TYPE),
                                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_isNewRole"));
                        return;
                    }
                    newRole();

                } else if ("bar_delete".equals(itemKey)) {
                    delete();

                } else if ("bar_enable".equals(itemKey)) {
                    enableRole(iFormView, roleId);

                } else if ("bar_disable".equals(itemKey)) {
                    disableRole(iFormView, roleId);
                }
            }

        });

        // 字段权限二级树节点监听
        getFieldPermTreeView().addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                // `refreshFieldPermList` changes model values, so the previous dirty flag is put
                // back to keep a plain node click from counting as an edit.
                boolean isDataChanged = getModel().getDataChanged();
                refreshFieldPermList("tree_fieldperm");
                getModel().setDataChanged(isDataChanged);
            }
        });

        // Registered only if the old data-rule model is on when listeners are added; turning the
        // flag on later does not add this handler.
        if(hasEnableOldDataRule) {
            // 数据权限树节点监听
            getDataPermTreeView().addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                    boolean isDataChanged = getModel().getDataChanged();
                    // The previous focus is read before the refresh so the grid for the node being
                    // left can be dealt with.
                    String previousFocusNodeId = getPermPageCacheUtil().get("pagecache_dataperm_previous_focusNode");
                    refreshFilterGridByTreeNodeClick(previousFocusNodeId);
                    getModel().setDataChanged(isDataChanged);
                }
            });
        }

        // 全部功能权限查询事件
        Search allFuncPermSearch = this.getControl("allfuncpermsearchap");
        allFuncPermSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                // Empty text leaves search mode: it restores the full tree, removes `isSearchMode`
                // and re-enables the include-all checkbox. Non-empty text keeps the checkbox
                // visible but disabled while results are shown.
                if (StringUtils.isEmpty(searchText)) {
                    refreshLeftTree();
                    getPermPageCacheUtil().remove("isSearchMode");
                    getView().setVisible(Boolean.TRUE, new String[]{"chkincludeall"});
                    getView().setEnable(Boolean.TRUE, new String[]{"chkincludeall"});
                    getView().updateView("tree_allfunctionperm");
                    return;
                } else {
                    getPermPageCacheUtil().put("isSearchMode", "true");
                    getView().setVisible(Boolean.TRUE, new String[]{"chkincludeall"});
                    getView().setEnable(Boolean.FALSE, new String[]{"chkincludeall"});
                }

                boolean includeAll = false;
                Object IncludeValueObj = getModel().getValue("chkincludeall");
                if (IncludeValueObj instanceof Boolean) {
                    includeAll = (Boolean) IncludeValueObj;
                }

                // Include-all passes null as the app filter. Otherwise the list comes from the
                // comma-separated `FormShowParam_appNum` cache value, for example "a,b" giving two
                // app ids, or else from the business domain; with neither it stays empty.
                if (includeAll) {
                    allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
                } else {
                    List<String> filterApps = new ArrayList<>(10);
                    String filterAppNumsStr = getPermPageCacheUtil()
                            .get("FormShowParam_appNum");
                    if (StringUtils.isNotEmpty(filterAppNumsStr)) {
                        String[] filterAppNumsArr = filterAppNumsStr.split(",");
                        if (ArrayUtils.isNotEmpty(filterAppNumsArr)) {
                            for (int i = 0; i < filterAppNumsArr.length; i++) {
                                String id = AppHelper.getMetaAppInfo(filterAppNumsArr[i]).getId();
                                filterApps.add(id);
                            }
                        }
                    } else {
                        Object bizdomainObj = getModel().getValue("bizdomain");
                        DynamicObject bizapp = bizdomainObj instanceof DynamicObject ? (DynamicObject) bizdomainObj
                                : null;
                        if (bizapp != null) {
                            String bizappId = (String) bizapp.get("id");
                            // 云服务标识特殊处理
                            bizappId = getOriginalAppId(bizappId);
                            filterApps.add(bizappId);
                        }
                    }

                    allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, filterApps);
                }

            }
        });

        // 设置页面功能权限查询事件
        Search search = this.getControl("userfuncpermsearchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                // Empty text rebuilds the user tree from the parent map and clears the search flag
                // that the delete handler reads; any other text sets that flag and filters.
                if (StringUtils.isEmpty(searchText)) {
                    userFuncPermTreeUtil.refreshTreeByParentMap();
                    getPermPageCacheUtil().remove("isUserFuncPermTreeSearchMode");
                    getView().updateView("tree_funcperm");
                } else {
                    getPermPageCacheUtil().put("isUserFuncPermTreeSearchMode", "true");
                    userFuncPermTreeUtil.searchUserFuncPermTreeByText(searchText);
                }
            }
        });

        // 字段权限查询事件
        Search fieldPermSearch = this.getControl("fieldpermsearchap");
        fieldPermSearch.addEnterListener(searchEvt -> {

            String text = searchEvt.getText();
            Boolean hasBeenSet = (Boolean) getModel().getValue("fieldshowsetup");
            if (StringUtils.isEmpty(text)) {
                refreshPermTreeView(null, getFieldPermTreeView(), hasBeenSet);
            } else {
                // The field tree is searched through `userFuncPermTreeUtil` only when that object
                // exists; otherwise non-empty text does nothing.
                if (userFuncPermTreeUtil != null) {
                    userFuncPermTreeUtil.searchPermTreeWithTreeView(text, getFieldPermTreeView());
                }
            }
        });

        // 数据规则查询事件
        Search dataRuleSearch = this.getControl("datarulesearchap");
        dataRuleSearch.addEnterListener(searchEvt -> {

            String text = searchEvt.getText();
            Boolean hasBeenSet = (Boolean) getModel().getValue("show_datarulesetup");
            if (StringUtils.isEmpty(text)) {
                refreshDataRuleTreeView(hasBeenSet);
            } else {
                // `show_datarulesetup` is unboxed directly here, so it must hold a Boolean when
                // search text is entered. A loaded section is filtered in place; otherwise the
                // data-rule tree is searched with the same app filter as the function search.
                if(hasBeenSet) {
                    refreshDataRuleTreeView(hasBeenSet,text);
                }else {
                    List<String> filterApps = new ArrayList<>(10);
                    String filterAppNumsStr = getPermPageCacheUtil().get("FormShowParam_appNum");
                    if(StringUtils.isNotEmpty(filterAppNumsStr)) {
                        String[] filterAppNumsArr = filterAppNumsStr.split(",");
                        if(ArrayUtils.isNotEmpty(filterAppNumsArr)) {
                            for(int i = 0;i < filterAppNumsArr.length;i++) {
                                String id = AppHelper.getMetaAppInfo(filterAppNumsArr[i]).getId();
                                filterApps.add(id);
                            }
                        }
                    }else {
                        Object bizdomainObj = getModel().getValue("bizdomain");
                        DynamicObject bizapp = bizdomainObj instanceof DynamicObject ? (DynamicObject)bizdomainObj : null;
                        if (bizapp != null) {
                            String bizappId = (String)bizapp.get("id");
                            // 云服务标识特殊处理
                            bizappId = getOriginalAppId(bizappId);
                            filterApps.add(bizappId);
                        }
                    }

                    TreeNode rootNode = dataRuleTreeUtil.searchAllFuncPermTreeByText(text,filterApps);
                    // The root node returned by the search becomes the focus before the rule list
                    // is refreshed, so the list follows the search result.
                    getDataRuleTreeView().focusNode(rootNode);
                    refreshDataRuleList();
                }

            }
        });

        // 敏感字段权限分录增加行点击事件
        EntryGrid entryGridSensitiveFps = this.getControl("entryentity_fps_sensitive");
        entryGridSensitiveFps.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                // After the default row-click handling, the sensitive grid prepares the detail
                // view.
                readyForViewDetial();
            }
        });
        // 字段权限分录增加行点击事件，清空查看明细的实体与应用缓存
        EntryGrid entryGridFps = this.getControl("entryentity_fps");
        entryGridFps.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                // The plain grid instead resets both detail-view keys to empty strings, not
                // removing them, so no entity or app from an earlier row remains for the detail
                // view.
                getPageCache().put("formShowCustomParam_entityNumviewdetail", "");
                getPageCache().put("formShowCustomParam_appIdviewdetail", "");
            }
        });

    }

}
