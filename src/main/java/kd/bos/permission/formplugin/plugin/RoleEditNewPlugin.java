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
/*
 * Handles the role edit form's responses when popups close and when base-data selectors open, and
 * prunes cached permissions when permission-tree nodes are removed. closedCallBack dispatches on
 * the action id to handlers that write the returned selection into an entry grid (function points,
 * base-data rule properties, admin groups), refresh that grid in the view and set change flags in
 * the permission page cache. registerListener attaches filters that narrow each F7 list to the
 * entity focused in the data rule tree or to the current row's base-data entity. clearCache and
 * clearCacheWhileSearch map removed tree nodes to their entities, drop those entities from the
 * cached field and data permission maps, and write the maps back as JSON.
 */
/*
 * Implements the edit form for a general role: it resets the form for a new role, checks a role
 * before deleting it, opens the role's assignment pages and validates the form before save.
 * `getEntAppIdSet` turns selected tree nodes into entity/app keys using the node map held in
 * `userFuncPermTreeUtil`. The page cache from `getPermPageCacheUtil()` carries state between
 * calls, such as the app filter, the parent page id and the previously focused data-permission
 * node. Deletion runs in two steps: `delete()` only checks the role and asks for confirmation, and
 * the confirm callback id carries the request onward.
 */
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
/*
 * Role-editing form plugin that keeps one role's permission data in the page cache. It covers
 * field permission schemes, field permission rows read from perm_rolefieldperm, and data rules
 * under an old and a new model. Entity keys join entity number and app id as "entityNum@appId",
 * and the superclass helpers split them back apart. When the role has no primary key yet, the
 * "copy_role_id" show parameter is used as the role id, so a copied role starts from its source's
 * permissions. Field permission edits follow a read-cache, change, write-cache cycle, and most
 * deprecated data-rule methods only move JSON maps in and out of the page cache.
 */
/*
 * Handles the role edit form's data-permission saving and its reactions to field changes.
 * saveDataPerm reads node entries from the page cache and resolves or creates the role's
 * perm_dataperm record. It sorts changed entries into insert, update and delete sets, saves them,
 * then writes the cache back with every entry marked unchanged. propertyChanged refreshes the
 * permission trees, stores display flags in the page cache, and asks for confirmation before a
 * use-scope switch clears admin groups. The private getters give the inherited cache-helper and
 * tree fields, or fall back to a fresh helper or a control lookup by key when a field is null.
 */
/*
 * Keeps the role edit form's page cache in step with the field-permission and data-rule grids, and
 * rebuilds the data-rule tree when needed. Field-permission ids are cached per entity key (entity
 * number, "@", app id) as add/del operations arrive, and each change is also logged in a
 * may-change map and raises a change flag. Data rules take one of two paths, chosen by
 * hasEnableRoleDataRuleNewModel. The new model reconciles a cached DataRulesInfo against the grid
 * rows and tags each rule ADD, UPDATE, DEL or DEFAULT; the old model is handled by inherited
 * helpers. Cached maps are read, changed and then written back as JSON, so every change must end
 * in a put.
 */
/*
 * Backs a role edit form for permissions: it loads a role's function permissions, field-permission
 * setup, data-rule view and assigned admin groups into the page, and rebuilds the app/entity tree
 * on the left. On save it writes function permissions, then field permissions, then either the old
 * data-permission or the newer data-rule store, and finally resets page-cache change markers. Much
 * state moves between calls through the permission page cache, under keys such as
 * parentViewPageId, fieldperm_focusentitynode and the *_change flags. The hasEnableOldDataRule
 * switch chooses between the old and new data-permission paths everywhere in the form. On close,
 * the form blocks leaving while data has changed or while a related assign page for the same role
 * is still open.
 */
/*
 * Drives the role edit form: it prepares fields and toolbars when the form opens, answers
 * confirmation dialogs, and deletes roles. `loadBaseInfo(boolean)` runs in a fixed order. It fills
 * defaults for a new or copied role, then filters the application field, sets toolbar captions and
 * visibility, and picks a dimension type. Last it applies the admin-group rules and fixes the
 * application name shown. Form show parameters and the page cache shared through
 * `getPermPageCacheUtil()` carry state between the steps. The application number cached under
 * "FormShowParam_appNum" decides whether `ifSetCustomAppNumFilter` returns true. `confirmCallBack`
 * routes each dialog result by its callback id, and the field-permission helpers collect
 * "entity@appId" keys for a role.
 */
/*
 * Handles the operations raised on the common-role edit form. It blocks field-permission edits on
 * apps outside the current administrator's charge, and caches which grid rows are being deleted.
 * On save it works out what is to be deleted and added for function permissions, field permission
 * schemes, field permissions, data rules and admin-group links, and writes each set as JSON into
 * the operation's OperateOption variables for the save operation to read. State moves between
 * operations through page-cache keys such as "datarule_change", "afterCopyData", "dataRuleCache"
 * and "adminGrp_change". On save a role id must exist before any of the diff helpers run, because
 * they key their results by it.
 */
/*
 * Role edit form plugin that loads a role's permission data into the page and works out, per role
 * id, which stored permission records must be deleted and which must be added. afterCreateNewData
 * and afterLoadData fill the page cache and base info, then call sendActionReFresh with
 * "afterCreateNew" or "afterLoad". clientCallBack branches on those same names to load the tree
 * and the rest of the page. The private getWillDelAndAdd helpers read page cache state, and for
 * field and function permissions also the role's stored data through PermRoleHelper. They append
 * their results into caller-supplied maps keyed by role id, so one caller can collect all four
 * kinds of change before applying them.
 */
/*
 * Drives the role edit form after its data is bound, copied or operated on, keeping field
 * permission scheme lists, field permissions and data rules in the permission page cache.
 * afterDoOperation routes each successful toolbar or entry operation to a helper that opens a
 * picker, updates the cache or saves. afterCopyData reloads everything for a copied role, and its
 * calls run in a fixed order because later steps read cache keys that earlier steps write.
 * Entities are keyed as "entityNum@appId" throughout. refreshDataRuleList fills the data rule
 * entries for the focused tree entity from the cache, falling back to stored data.
 */
/*
 * Manages the data-rule and admin-group parts of a role edit form. Two fill methods turn a role's
 * data-rule info into rows of the permission-item grid (entryentity_datarule) and the base-data
 * property grid (entryentity_bddatarule). Rule info is read from DataRuleCache for the role's own
 * id, or for the "copy_role_id" parameter when a new role is copied; a copied role's rules get
 * their change types rewritten. Several methods share state in the page cache through
 * getPermPageCacheUtil: a JSON map of rules per "entityNum@appId" key, the set of keys that have
 * rules, and the focused entity node id used when the tree has no focus. The field chooser and the
 * admin-group chooser open as modal lists, and their results come back under the callback ids
 * "CallBackId_bdPropKey" and "CallBackId_newEntry_AdminGrp".
 */
package kd.bos.permission.formplugin.plugin;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.constant.NormalConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.formplugin.constant.form.RoleEditNewConst;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基础权限框架前端插件 - 通用角色设置表单插件. Role edit plugin that adds field permission scheme,
 * field permission and data rule handling on top of the assignment logic it inherits.
 * Builds on `AssignPermPlugin`, which supplies the tree utilities, the page-cache helper and the
 * refresh and clear methods. The class itself is registered as the data-rule tree's
 * `TreeNodeQueryListener`.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    protected static final String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";
    protected static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    /**
     * 是否处于启用‘通用角色数据规则新模型’. Read from PermCommonUtil in initialVariable and compared
     * with the value cached when the page first opened. It chooses between the new DataRulesInfo
     * cache model and the old per-entity cache for every data-rule method; false selects the old
     * model. When true, data rules are loaded and shown through the DataRulesInfo/EntDataRuleInfo
     * path instead of the per-entity DataRuleInfo path. In the delete-node handler, when it is true
     * and `hasEnableOldDataRule` is false, deleting function nodes marks the matching new-model
     * data rules as deleted. It starts false here.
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

    /**
     * Shared by all instances; it records the unexpected data rule change type and runtime
     * failures swallowed in clientCallBack.
     */
    private static final Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    /**
     * Properties whose changes beforeClosed ignores, because they hold setup display state rather
     * than saved role fields; each key must name a property of the form's data entity.
     */
    private static final String[] SKIP_CHECK_CHANGE_PROPS = {"fieldshowsetup", "datashowsetup", "show_datarulesetup"};
    /**
     * Holds the same key that the data-rule tree click handler writes as a literal, so a save and
     * a tree click overwrite the same cache entry.
     */
    private static final String DATARULE_FOCUSENTITYNODEID = "datarule_focusentitynodeid";
    private static final String FIELDPERM_FOCUSENTITYNODE = "fieldperm_focusentitynode";
    private static final String FLAG_AFTERCOPYDATA = "afterCopyData";
    private static final String PGCACHEKEY_HASENABLEROLEDRNEWMDL = "pageCacheKey_hasEnableRoleDataRuleNewModel";

    /**
     * Passed as the control type when userFuncPermTreeUtil is built lazily. Compared by equals
     * against "bos_org", so a null value hides the org columns and shows the dimension columns.
     */
    private String permCtrlType;

    private void setPermCtrlType(String permCtrlType) {
        this.permCtrlType = permCtrlType;
    }

    protected static String getPleaseChooseEntNodeFirstMessage() {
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
                                    continue;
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
                                    continue;
                                }

                                for (String appNodeId : appNodeIds) {
                                    List<String> entityNodeIds = nodeMap.get(appNodeId);
                                    if(CollectionUtils.isEmpty(entityNodeIds)){
                                        continue;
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

    /**
     * 获取功能权限树节点关系，内存中没有时从页面缓存读取
     */
    private Map<String, List<String>> getNodeMapFromCache() {
        // Prefers the in-memory node map of the function permission tree util; only when that is
        // null or empty does it deserialize the JSON big object stored under
        // "nodeMap$tree_funcperm".
        Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
        if (nodeMap == null || nodeMap.isEmpty()) {
            nodeMap = (Map) SerializationUtils.fromJsonString(this.getPermPageCacheUtil()
                    .getBigObject("nodeMap$tree_funcperm"), Map.class);
        }
        return nodeMap;
    }

    private void resetDrNewMdlCache(DataRulesInfo dataRulesInfoFromCache) {
        // Overwrites any earlier value under "dataRuleCache_newModel" with the JSON of the given
        // object, so later reads of that key see this state.
        this.getPermPageCacheUtil().put("dataRuleCache_newModel", SerializationUtils.toJsonString(dataRulesInfoFromCache));
    }

    private void readyForViewDetial() {
        //获取字段权限树的焦点业务实体
        String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
        // Returns without touching the cache when the field permission tree has no focused entity;
        // index 0 holds the app id and index 1 the entity number.
        if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
            return;
        }
        String appId = entityInfo[0];
        String currEntNum = entityInfo[1];
        // Both values go into the plain page cache, not the permission page cache, under keys
        // ending in "viewdetail".
        this.getPageCache().put("formShowCustomParam_entityNumviewdetail", currEntNum);
        this.getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The superclass handles its own callbacks first; this switch only adds handling for the
        // four action ids below.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {

            // The change flag is set whenever anything came back, including a returned map whose
            // result is cancel, even though that case adds no rows.
            case "CallBackId_bdPropKey":
                this.refreshDataRulePropKeyByF7(e);
                if (e.getReturnData() != null) {
                    //内置business数据权限标记变化
                    this.getPermPageCacheUtil().put("datarule_change", "true");
                }
                break;
            case "CallBackId_newEntry_AdminGrp":
                this.refreshAdminGrpEntryByHelp(e);
                if (e.getReturnData() != null) {
                    //管理组变化
                    this.getPermPageCacheUtil().put("adminGrp_change", "true");
                }
                //管理组新增分录后，控制生效范围改为自定义
                int adminGroupEntryCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
                if (adminGroupEntryCount > 0) {
                    this.getModel().setValue("usescope", "1");
                }
                break;
            // Both function point callbacks share one handler; the boolean only chooses which grid
            // and which cache keys it uses.
            case "CLOSECALLBACK_ADDFPS_SENSITIVE":
                fpsCloseCallBack(e, true);
                break;
            case "CLOSECALLBACK_ADDFPS":
                fpsCloseCallBack(e, false);
                break;
            default:
                break;
        }
    }

    private void fpsCloseCallBack(ClosedCallBackEvent e, boolean sensitive) {
        Object retData = e.getReturnData();
        if (retData == null) {
            return;
        }
        // Only a list selection result is accepted; any other return type is ignored.
        if (!(retData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
        if (null == returnData || returnData.isEmpty()) {
            return;
        }
        // 交集功能点：值，分录，修改标识缓存key，修改标识
        String entryProp = "fps_sensitive";
        String entryEntity = "entryentity_fps_sensitive";
        String fpsChange = "fps_sensitive_change";
        String pgCacheKey = "PGCACHE_FPS_SENSITIVE_STR";
        String mayChangePgCacheKey = "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR";
        if (!sensitive) {
            // 非敏感新增功能点
            entryProp = "fps";
            entryEntity = "entryentity_fps";
            fpsChange = "fps_change";
            pgCacheKey = "PGCACHE_FPS_STR";
            mayChangePgCacheKey = "PGCACHE_MAYCHANGE_FPS_STR";
        }
        // 先清除原有的功能点分录
        this.getModel().deleteEntryData(entryEntity);

        // 在分录中添加选中的业务功能点
        List<Object> pkIds = new ArrayList<>(returnData.size());
        // A one-column setter holds the selected primary keys as strings, one row each, and the
        // same keys are collected in pkIds for the cache update.
        TableValueSetter vs = new TableValueSetter(new String[]{entryProp});
        // Rows are filled while the model is in initialization mode; the view refresh after
        // endInit sends the finished grid to the client.
        this.getModel().beginInit();
        for (ListSelectedRow listSelectedRow : returnData) {
            String fpsId = listSelectedRow.getPrimaryKeyValue().toString();
            vs.addRow(new Object[]{fpsId});
            pkIds.add(fpsId);
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(entryEntity, vs);
        this.getModel().endInit();
        this.getView().updateView(entryEntity);
        // 缓存中添加功能点
        setFpsPageCacheByView(pkIds, "add", pgCacheKey, mayChangePgCacheKey, fpsChange);
    }


    /**
     * Two return shapes are accepted: a map already in the agreed form, or selected list rows that
     * are converted below into that same map shape.
     */
    private void refreshDataRulePropKeyByF7(ClosedCallBackEvent e) {
        Object retData = e.getReturnData();
        if (retData == null) {
            return;
        }
        Map<String, Object> map = null;
        if (retData instanceof Map) {
            map = (Map<String, Object>) retData;
            if (CollectionUtils.isEmpty(map)) {
                return;
            }
        } else {
            if (!(retData instanceof ListSelectedRowCollection)) {
                return;
            }
            map = new HashMap<>();
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
            // The insertion-ordered set keeps the picking order for the new grid rows and
            // collapses repeated keys.
            Set<String> ids = new LinkedHashSet<>();
            Map<String, String> fieldKeyEntNumMap = new HashMap<>();
            Map<String, String> propInfo = new HashMap<>();
            for (ListSelectedRow listSelectedRow : returnData) {
                String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
                // Each primary key is "key||name" or "key||name||entity": for "k1||Name||ent1" the
                // first split gives key "k1" and rest "Name||ent1", and the second gives name
                // "Name" and entity "ent1". Without a second separator no entity is recorded, so
                // that row's bdentity is later set to null.
                int index = id2Name.indexOf("||");
                String fieldNum = id2Name.substring(0, index);
                String fieldName = id2Name.substring(index + 2);
                int index2 = fieldName.indexOf("||");
                if (index2 != -1) {
                    String fieldEntNum = fieldName.substring(index2 + 2);
                    fieldName = fieldName.substring(0, index2);
                    fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
                }
                ids.add(fieldNum);
                propInfo.put(fieldNum, fieldName);
            }
            // The converted map is marked as a save result so that both input shapes go through
            // the branch below.
            map.put("returnDataResult", "returnDataSave");
            map.put("returnDataSelectedFieldIdArray", ids);
            map.put("returnDataSelectedFieldInfo", propInfo);
            map.put("returnData_SelectedFieldEntInfo", fieldKeyEntNumMap);
        }
        String returnDataResult = (String) map.get("returnDataResult");
        // Cancel does nothing; any result other than save or cancel also falls through without
        // changes.
        if ("returnDataCancel".equals(returnDataResult)) {
            //自定义属性选择框取消操作不做处理
            return;
        }
        if ("returnDataSave".equals(returnDataResult)) {
            //选择选择自定义属性后点击保存
            Set<String> selBdPropKeys = (Set<String>) map.get("returnDataSelectedFieldIdArray");
            Map<String, String> propInfo = (Map<String, String>) map.get("returnDataSelectedFieldInfo");
            Map<String, String> fieldKeyEntNumMap = (Map<String, String>) map.get("returnData_SelectedFieldEntInfo");
            if (CollectionUtils.isEmpty(propInfo)) {
                return;
            }
            // The grid is processed only when the model holds a collection for it; otherwise
            // nothing is added.
            Object entryentity_bddatarule = this.getModel().getValue("entryentity_bddatarule");
            DynamicObjectCollection bdRuleEntry = (entryentity_bddatarule instanceof DynamicObjectCollection) ? this.getModel().getEntryEntity("entryentity_bddatarule") : null;
            if (null == bdRuleEntry) {
                return;
            }
            // Keys already present in a bdpropkey row are left untouched, so only new keys get
            // rows and existing rules are kept; each key is checked by a linear scan of the rows.
            for (String selBdPropKey : selBdPropKeys) {
                String selBdPropName = propInfo.get(selBdPropKey);
                String propEntNum = fieldKeyEntNumMap.get(selBdPropKey);
                boolean ifFound = false;
                for (int i = 0; i < bdRuleEntry.size(); i++) {
                    DynamicObject row = (DynamicObject) bdRuleEntry.get(i);
                    String oldBdPropKey = row.getString("bdpropkey");
                    if (oldBdPropKey.equals(selBdPropKey)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    this.getModel().beginInit();
                    // Each new row gets its key, display name and entity, and its rule is cleared
                    // explicitly so the row starts with no data rule.
                    int curIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
                    this.getModel().setValue("bdpropkey", selBdPropKey, curIndex);
                    this.getModel().setValue("bdpropname", selBdPropName, curIndex);
                    this.getModel().setValue("bdentity", propEntNum, curIndex);
                    //清空新行的数据规则
                    this.getModel().setValue("bddatarule", null, curIndex);
                    this.getModel().endInit();
                }
            }
            // The grid is refreshed once, after all new rows are in place.
            this.getView().updateView("entryentity_bddatarule");
        }
    }


    /**
     * 更新管理组分录
     */
    private void refreshAdminGrpEntryByHelp(ClosedCallBackEvent e) {
        Object retData = e.getReturnData();
        if (retData == null) {
            return;
        }
        // The selected primary keys must be Long values; any other key type fails the cast below.
        if (!(retData instanceof ListSelectedRowCollection)) {
            return;
        }
        List<Long> adminGrpIds = new ArrayList<>();
        ListSelectedRowCollection lsrc = (ListSelectedRowCollection) retData;
        for (ListSelectedRow lsr : lsrc) {
            Long adminGrpId = (Long) lsr.getPrimaryKeyValue();
            adminGrpIds.add(adminGrpId);
        }
        if (adminGrpIds.isEmpty()) {
            return;
        }
        // Rows are only appended: existing rows are neither cleared nor compared, so picking a
        // group that is already listed adds a second row for it.
        int newAdminGroupCount = adminGrpIds.size();
        this.getModel().beginInit();
        for (int i = 0; i < newAdminGroupCount; i++) {
            int newIndex = this.getModel().createNewEntryRow("entry_assign_admingrp");
            this.getModel().setValue("admingrp", adminGrpIds.get(i), newIndex);
        }
        this.getModel().endInit();
        this.getView().updateView("entry_assign_admingrp");
        this.getPermPageCacheUtil().put("adminGrp_change", "true");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The permission item selector offers only items of the entity focused in the data rule
        // tree that no data rule row uses yet.
        BasedataEdit permItemBdEdit = this.getControl("permitem");
        permItemBdEdit.addBeforeF7SelectListener(evt -> {
            //获取焦点业务实体
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            // The items are copied into a new set so that removing the used ones cannot change the
            // collection returned by the metadata cache. For example, if the entity has items A, B
            // and C and a row already uses A, the list offers B and C.
            Set<String> clonePermItems = new HashSet<>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
            int entryCount = this.getModel().getEntryRowCount("entryentity_datarule");
            for (int i = 0; i < entryCount; i++) {
                DynamicObject permItemObj = (DynamicObject) this.getModel().getValue("permitem", i);
                if (permItemObj != null) {
                    clonePermItems.remove(permItemObj.getPkValue().toString());
                }
            }
            List<QFilter> qList = new ArrayList<>();
            // The two fixed ids are removed as well, so they are never offered whether or not a
            // row uses them.
            if (!CollectionUtils.isEmpty(clonePermItems)) {
                //从可选权限项中排除这两个固定权限项
                clonePermItems.remove("4730fc9f000003ae");
                clonePermItems.remove("4730fc9f000004ae");
            }
            QFilter q = new QFilter("id", "in", clonePermItems);
            qList.add(q);
            ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
            // A fresh empty selection is set, so the list opens with no rows preselected.
            ListSelectedRowCollection lsrc = new ListSelectedRowCollection();
            lsp.setListSelectedRowCollection(lsrc);
            lsp.setListFilterParameter(new ListFilterParameter(qList, null));
        });

        BasedataEdit dataRuleBdEdit = this.getControl("datarule");
        // Data rules are limited to the focused entity and to isdetail "1"; with no focused entity
        // the listener returns before any filter is set.
        dataRuleBdEdit.addBeforeF7SelectListener(evt -> {
            //获取焦点业务实体
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            List<QFilter> qList = new ArrayList<>();
            QFilter q1 = new QFilter("entity", "=", entityInfo[1]);
            QFilter q2 = new QFilter("isdetail", "=", "1");
            qList.add(q1);
            qList.add(q2);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });

        //内置基础资料数据规则：按当前分录行的基础资料实体过滤可选数据规则
        BasedataEdit bdDataRuleEdit = this.getControl("bddatarule");
        // The current row of the base-data rule grid decides the filter: the primary key of its
        // bdentity value is used as the entity number.
        bdDataRuleEdit.addBeforeF7SelectListener(evt -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
            DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
            // A row with no base-data entity adds no filter.
            if (bdObj == null) {
                return;
            }
            String bdPropEntNum = bdObj.getPkValue().toString();
            List<QFilter> qList = new ArrayList<>();
            QFilter q1 = new QFilter("entity", "=", bdPropEntNum);
            QFilter q2 = new QFilter("isdetail", "=", "1");
            qList.add(q1);
            qList.add(q2);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });

    }

    /**
     * Only entity nodes are handled here; app and cloud nodes are skipped. clearCache expands
     * those through the node map.
     */
    private void clearCacheWhileSearch(List<Map<String, Object>> ids) {
        // A null cached map becomes an empty map, so the write-back below always serializes a map.
        Map fieldPermMap = null == this.getFieldPermInfoFromCache() ? new HashMap<>(8) : this.getFieldPermInfoFromCache();
        Map<String, Object> dataPermMap = null == this.loadAllEntityDataPermFromPageCache() ? new HashMap<>(8) : this.loadAllEntityDataPermFromPageCache();
        if (fieldPermMap != null && !fieldPermMap.isEmpty() || dataPermMap != null && !dataPermMap.isEmpty()) {
            boolean hasChangeFieldPermFlag = false;
            for (Map<String, Object> map : ids) {
                String nodeId = (String) map.get("id");
                //根节点
                if (nodeId.equals("root#FIRST")) {
                    continue;
                }
                //节点类型为'#'及其后的后缀
                String nodeType = nodeId.substring(nodeId.indexOf('#'));
                switch (nodeType) {
                    //业务实体节点
                    case "#entity":
                        // For an id such as "p|ent_app#entity" the text between the first '|' and
                        // the '#' is "ent_app". The field permission map is keyed by that text,
                        // while the data permission map is keyed by the full node id.
                        String entNumAppId = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
                        if (fieldPermMap != null && fieldPermMap.remove(entNumAppId) != null) {
                            hasChangeFieldPermFlag = true;
                        }
                        if (dataPermMap != null && !dataPermMap.isEmpty()) {
                            dataPermMap.remove(nodeId);
                        }
                        continue;
                    default:
                        continue;
                }
            }
            // The confirm appears only when a field permission entry was removed; data permission
            // removals alone do not show it.
            if (hasChangeFieldPermFlag) {
                this.showConfirm_RelatedRemoveFieldPermAndDataRule();
            }
            this.getPermPageCacheUtil().put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
            // The data permission cache is rewritten only when the hasEnableOldDataRule flag is
            // set; the field permission cache is always rewritten in this branch.
            if (hasEnableOldDataRule) {
                this.getPermPageCacheUtil().put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
            }
        }
    }

    /**
     * The node map links each node id to its child ids, from root to clouds, clouds to apps and
     * apps to entities; unlike getNodeMapFromCache, no page-cache fallback is used here.
     */
    protected void clearCache(List<Map<String, Object>> ids) {
        Map fieldPermMap = null == this.getFieldPermInfoFromCache() ? new HashMap<>(8) : this.getFieldPermInfoFromCache();
        Map<String, Object> dataPermMap = null == this.loadAllEntityDataPermFromPageCache() ? new HashMap<>(8) : this.loadAllEntityDataPermFromPageCache();
        // When both maps are empty there is nothing to remove, so no confirm is shown and neither
        // cache is rewritten.
        if (fieldPermMap.isEmpty() && dataPermMap.isEmpty()) {
            return;
        }
        boolean hasChangeFieldPermFlag = false;
        Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
        for (Map<String, Object> map : ids) {
            String nodeId = (String) map.get("id");
            // Every switch case ends with continue, so the code after the switch runs only for the
            // root node.
            if (!nodeId.equals("root#FIRST")) {
                //节点类型为'#'及其后的后缀
                String nodeType = nodeId.substring(nodeId.indexOf('#'));
                switch (nodeType) {
                    //业务实体节点
                    case "#entity": {
                        String entNumAppId = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
                        if (fieldPermMap.remove(entNumAppId) != null) {
                            hasChangeFieldPermFlag = true;
                        }
                        if (dataPermMap != null && !dataPermMap.isEmpty()) {
                            dataPermMap.remove(nodeId);
                        }
                        continue;
                    }
                    //应用节点
                    case "#app":
                        // An app node's children are taken to be entity node ids, and each one is
                        // cleared the same way as an entity node.
                        if (nodeMap != null && !nodeMap.isEmpty()) {
                            List<String> childIds = nodeMap.get(nodeId);
                            if (CollectionUtils.isEmpty(childIds)) {
                                continue;
                            }
                            for (String key : childIds) {
                                String entNumAppId2 = key.substring(key.indexOf('|') + 1, key.indexOf('#'));
                                if (fieldPermMap.remove(entNumAppId2) != null) {
                                    hasChangeFieldPermFlag = true;
                                }
                                if (dataPermMap != null && !dataPermMap.isEmpty()) {
                                    dataPermMap.remove(key);
                                }
                            }
                        }
                        continue;
                    //云节点
                    case "#cloud":
                        // A cloud node is expanded two levels, cloud to apps and then apps to
                        // entities; an app with no children is skipped.
                        if (nodeMap != null && !nodeMap.isEmpty()) {
                            List<String> appNodeIdSet = nodeMap.get(nodeId);
                            if (CollectionUtils.isEmpty(appNodeIdSet)) {
                                continue;
                            }
                            for (String appNodeId : appNodeIdSet) {
                                List<String> entityNodeIdSet = nodeMap.get(appNodeId);
                                if (CollectionUtils.isEmpty(entityNodeIdSet)) {
                                    continue;
                                }
                                for (String key : entityNodeIdSet) {
                                    String entNumAppId3 = key.substring(key.indexOf('|') + 1, key.indexOf('#'));
                                    if (fieldPermMap.remove(entNumAppId3) != null) {
                                        hasChangeFieldPermFlag = true;
                                    }
                                    if (dataPermMap != null && !dataPermMap.isEmpty()) {
                                        dataPermMap.remove(key);
                                    }
                                }
                            }
                        }
                        continue;
                    default:
                        continue;
                }
            }
            //根节点：逐级清除所有云、应用下的业务实体
            if (nodeMap == null || nodeMap.isEmpty()) {
                // Without a node map the method returns before the write-back below, so nothing
                // from this call reaches the page cache.
                return;
            }
            List<String> cloudNodeIds = nodeMap.get(nodeId);
            if (!CollectionUtils.isEmpty(cloudNodeIds)) {
                for (String cloudNodeId : cloudNodeIds) {
                    List<String> appNodeIds = nodeMap.get(cloudNodeId);
                    if (CollectionUtils.isEmpty(appNodeIds)) {
                        continue;
                    }
                    for (String appNodeId : appNodeIds) {
                        List<String> entityNodeIds = nodeMap.get(appNodeId);
                        if (CollectionUtils.isEmpty(entityNodeIds)) {
                            continue;
                        }
                        for (String entityNodeId : entityNodeIds) {
                            String entNumAppId = entityNodeId.substring(entityNodeId.indexOf('|') + 1, entityNodeId.indexOf('#'));
                            if (fieldPermMap.remove(entNumAppId) != null) {
                                hasChangeFieldPermFlag = true;
                            }
                            if (dataPermMap != null && !dataPermMap.isEmpty()) {
                                dataPermMap.remove(entityNodeId);
                            }
                        }
                    }
                }
            }
            // Clearing the root covers every entity, so the loop ends here and any remaining ids
            // are not examined.
            break;
        }
        if (hasChangeFieldPermFlag) {
            this.showConfirm_RelatedRemoveFieldPermAndDataRule();
        }
        // Both maps are written back even when nothing was removed from them.
        this.getPermPageCacheUtil().put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
        if (hasEnableOldDataRule) {
            this.getPermPageCacheUtil().put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
        }
    }

    /**
     * 从已选功能点缓存中移除所选节点下的功能点，并记入可能变化的功能点缓存
     */
    private void removeFunc2Fps(List<Map<String, Object>> ids, String pgcacheFpsStr, String pgcacheMaychangeFpsStr, String changeFlagKey, boolean sensitive, boolean isCopyRole) {
        // Empty input returns before any cache is read or written.
        if (null == ids || ids.isEmpty()) {
            return;
        }
        // The search-mode flag is read from the permission page cache and passed on to
        // getEntAppIdSet, which resolves the nodes to entity-app ids.
        boolean isInSearch = "true".equals(permPageCacheUtil.get("isUserFuncPermTreeSearchMode"));
        Set<String> removeEntAppIdSet = this.getEntAppIdSet(ids, isInSearch);
        if (null == removeEntAppIdSet || removeEntAppIdSet.isEmpty()) {
            return;
        }
        // bcFpsCacheMap runs before the two maps are read below, so the reads see whatever it has
        // stored.
        this.bcFpsCacheMap(removeEntAppIdSet, pgcacheFpsStr, sensitive, changeFlagKey, pgcacheMaychangeFpsStr, isCopyRole);
        Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgcacheFpsStr);
        Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgcacheMaychangeFpsStr);
        boolean fps_change = false;
        for (String removeEntAppId : removeEntAppIdSet) {
            List<String> willRemove = fpsCacheMap.get(removeEntAppId);
            if (null == willRemove || willRemove.isEmpty()) {
                continue;
            }
            //将被移除的功能点放入可能变化缓存中，并从已选中功能点中移除
            mayChangeFpsMap.computeIfAbsent(removeEntAppId, k -> new ArrayList<>(10)).addAll(willRemove);
            fpsCacheMap.remove(removeEntAppId);
            if (!fps_change) {
                fps_change = true;
            }
        }
        // The confirm and the change flag appear only when at least one entity actually had
        // selected points.
        if (fps_change) {
            //变化确认框
            showConfirm_RelatedRemoveFieldPermAndDataRule();
            //记录变化标识
            this.getPermPageCacheUtil().put(changeFlagKey, "true");
        }
        // Both maps are rewritten as big objects on every call that reaches this point, even when
        // nothing moved.
        this.getPermPageCacheUtil().putBigObject(pgcacheFpsStr, SerializationUtils.toJsonString(fpsCacheMap));
        this.getPermPageCacheUtil().putBigObject(pgcacheMaychangeFpsStr, SerializationUtils.toJsonString(mayChangeFpsMap));
    }

    /**
     * Collects the part between '|' and '#' of each entity node id under the selected nodes, e.g.
     * "x|myapp#entity" gives "myapp". An entity node adds its own key. Outside search mode, an app
     * node adds its children from the node map, and a cloud node adds the children of each of its
     * app children. In search mode, only entity nodes count. Duplicates collapse in the set.
     */
    private Set<String> getEntAppIdSet(List<Map<String, Object>> ids, boolean isInSearch) {
        Set<String> entNumAppIdSet = new HashSet<>(8);
        for (Map<String, Object> map : ids) {
            String nodeId = (String)map.get("id");
            // The root node stands for the whole tree, so outside search mode it adds every
            // entity/app key of the current permission data and ends the loop. In search mode the
            // root is skipped.
            if (!nodeId.equals("root#FIRST")) {
                Map<String, List<String>> nodeMap = this.userFuncPermTreeUtil.getNodeMap();
                // The type is the id's suffix from '#' onward, e.g. "#app", so it can be matched
                // against the switch cases.
                String nodeType = nodeId.substring(nodeId.indexOf('#'));
                switch (nodeType) {
                    case "#entity":
                        if (!StringUtils.isEmpty(nodeId)) {
                            entNumAppIdSet.add(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#')));
                        }
                        continue;
                    case "#app":
                        if (!isInSearch && !(nodeMap == null || nodeMap.isEmpty())) {
                            List<String> childIds = nodeMap.get(nodeId);
                            // An app with no children in the node map adds nothing.
                            if (CollectionUtils.isEmpty(childIds))
                                continue;
                            for (String key : childIds) {
                                entNumAppIdSet.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
                            }
                        }
                        continue;
                    case "#cloud":
                        if (!isInSearch && !(nodeMap == null || nodeMap.isEmpty())) {
                            List<String> appNodeIdSet = nodeMap.get(nodeId);
                            if (CollectionUtils.isEmpty(appNodeIdSet))
                                continue;
                            for (String appNodeId : appNodeIdSet) {
                                List<String> entityNodeIdSet = nodeMap.get(appNodeId);
                                if (CollectionUtils.isEmpty(entityNodeIdSet))
                                    continue;
                                for (String key : entityNodeIdSet) {
                                    entNumAppIdSet.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
                                }
                            }
                        }
                        continue;
                }
            } else if (!isInSearch) {
                // The root already covers every node, so the other selected nodes are not scanned.
                entNumAppIdSet.addAll(this.userFuncPermTreeUtil.getCurPermDataEntNumAppIdSet());
                break;
            }
        }
        return entNumAppIdSet;
    }

    /**
     * Values are set between beginInit and endInit and then shown by one updateView, which gives a
     * blank role form. Afterwards the permission tree is reloaded with no role, and the
     * field-permission, sensitive-field and data-permission grids and the custom page cache are
     * cleared, so nothing from the previous role carries over.
     */
    protected void newRole() {
        getModel().createNewData();
        getModel().beginInit();
        getModel().setValue("number", null);
        getModel().setValue("name", null);
        getModel().setValue("bizdomain", null);
        // bizdomain was just cleared, so this reads back the field's current value before the app
        // filter may fill it.
        Object bizAppObj = getModel().getValue("bizdomain");
        String filterAppNumsStr = getPermPageCacheUtil().get("FormShowParam_appNum");
        if (bizAppObj == null && ifSetCustomAppNumFilter())
        {
            // With a comma-separated filter such as "app1,app2", only the first app ("app1")
            // becomes the default business domain.
            if (filterAppNumsStr.contains(",")) {
                List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                if (!CollectionUtils.isEmpty(filterAppNums)) {
                    filterAppNumsStr = filterAppNums.get(0);
                }
            }
            this.getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
        }

        // A new role starts with user type "1", which validateBeforeSave then checks against the
        // known user types.
        getModel().setValue("roletype", "1");
        getModel().setValue("group", null);
        getModel().setValue("remark", null);
        getModel().setValue("datachangeflag", null);
        this.getModel().endInit();
        this.getView().updateView();
        this.userFuncPermTreeUtil.loadRolePermFromDB(null);
        this.clearAllEntryRow("list_fieldperm");
        this.clearAllEntryRow("entryentity_fps");
        this.clearAllEntryRow("entryentity_fps_sensitive");
        this.clearDataPermFilterGrid();
        getPermPageCacheUtil().removeAllCustomCache();
        // The new role is flagged as changed, presumably so the form treats it as unsaved; the
        // meaning of the two flags is not visible here.
        PermFormCommonUtil.setDataChanged(getModel(), true, false);
    }

    public static void disableRole(IFormView iFormView, String roleId) {
    }

    public static void enableRole(IFormView iFormView, String roleId) {
    }

    protected void delete() {
        // An unsaved role has no primary key, so there is nothing to delete and only an error is
        // shown.
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            this.getView().showErrorNotification(RoleEditNewConst.getINFO_CANT_DEL());
        } else {
            this.delete(roleId);
        }
    }

    /**
     * Checks run in order: a reference from a business role blocks deletion, then a disabled role,
     * then a preset system role. Only if all pass is the user asked to confirm, and the
     * confirmation returns through callback id "CallBackId_del".
     */
    protected void delete(String roleId) {
        String sql = "SELECT FID FROM t_perm_bizrolecomrole WHERE FROLEID=?";
        // Any single row in the business-role link table for this role is enough to block
        // deletion.
        Boolean isDepend = DB.query(DBRoute.basedata, sql, new Object[] {roleId}, rs->{
            if(rs.next()){
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
        if (isDepend){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前通用角色已被业务角色引用，无法删除。",
                            "RoleEditNewPlugin_3", "bos-permission-formplugin"));
            return;
        }
        DynamicObject[] queryResultArr = BusinessDataServiceHelper.load("perm_role", "enable,issystem",
                new QFilter[] {new QFilter("id", "=", roleId)});
        // If the role is not found, enable stays empty and isSys false, so no check below blocks
        // and the confirm dialog is shown.
        String enable = "";
        boolean isSys = false;
        if (queryResultArr != null && queryResultArr.length > 0) {
            enable = queryResultArr[0].getString("enable");
            isSys = queryResultArr[0].getBoolean("issystem");
        }
        if (enable.equals("0")) {
            this.getView().showErrorNotification(RoleEditNewConst.getINFO_DEL_DISABLE());
        } else if (isSys) {
            this.getView().showErrorNotification(ResManager.loadKDString("预置的“通用角色”不允许删除。",
                    "RoleEditNewPlugin_4", "bos-permission-formplugin"));
        } else {
            this.getView().showConfirm(NormalConst.getINFO_DEL(), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    new ConfirmCallBackListener("CallBackId_del", this));

        }
    }

    @Deprecated
    protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId) {
        // This handler only acts when the older data-rule mode is enabled.
        if (!this.hasEnableOldDataRule) {
            return;
        }
        String focusNodeId = getDataPermTreeView().getTreeState().getFocusNodeId();

        // Runs only when focus has moved to a different, non-blank node, so clicking the same node
        // again does not reload the grid.
        if (focusNodeId != null && focusNodeId.trim().length() != 0 && !focusNodeId.equals(previousFocusNodeId)) {
            // Top, cloud and app nodes cannot carry data-permission filters, so the grid's add
            // button is hidden and a tip is shown for 2000 ms; entity nodes show the button again.
            if ((focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) || (focusNodeId.contains("#cloud"))
                    || (focusNodeId.contains("#app"))) {
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(),
                        "filtergrid_dataperm", false);
                this.getView().showTipNotification(getPleaseChooseEntNodeFirstMessage(), 2000);
            } else {
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", true);
            }

            // The grid rows of the previous node are recorded before refreshFilterGrid replaces
            // them, and the new focus id is then cached so the next call can compare against it.
            recordPreviousDataPerm();
            refreshFilterGrid();
            getPermPageCacheUtil().put("pagecache_dataperm_previous_focusNode", focusNodeId);
        }
    }

    /**
     * Page ids are built from the role id, a dimension tag and the parent page id, e.g.
     * "R1-assignOrgUser-P". If a page with that id is already open, it is brought forward instead
     * of opening another. If the matching reverse-order page ("R1-assignUserOrg-P") is open, the
     * new page opens read-only in VIEW status; otherwise it opens in EDIT status.
     */
    private void showRoleAssign(String formName, String opKey) {

        // The role must be saved first, because its id is part of the page id and is passed as the
        // roleId parameter.
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先保存，再将“通用角色”进行分配。",
                                                                             "RoleEditNewPlugin_5",
                                                                             "bos-permission-formplugin"));
        } else {
            FormShowParameter fsp = new FormShowParameter();

            IFormView fv = null;
            String parentViewPageId = getPermPageCacheUtil().get("parentViewPageId");
            // 按操作确定分配页面的页面ID及打开状态
            String newPageId;
            if (opKey.equals("donothing_roleassignorguser")) {
                newPageId = roleId + "-assignOrgUser-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignUserOrg-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            } else if (opKey.equals("donothing_roleassignuser")) {
                newPageId = roleId + "-assignDimUser-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignDimUser-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            } else if (opKey.equals("donothing_roleassignorgusrgrp")) {
                newPageId = roleId + "-assignUsrGrpOrg-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignOrgUsrGrp-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            } else if (opKey.equals("donothing_roleassignusrgrp")) {
                newPageId = roleId + "-assignDimUsrGrp-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignDimUsrGrp-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            } else {
                // Any other opKey falls back to the user-then-org assignment page, paired with the
                // org-then-user page.
                newPageId = roleId + "-assignUserOrg-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignOrgUser-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            }
            if (fv != null) {
                PermCommonUtil.redirectToExistedPage(newPageId, getView());
            } else {
                // In single-org mode the caption is set by operation, and operations with no
                // caption here get an empty one.
                if (PermCommonUtil.isSingleOrg()) {
                    String isSingleOrgCaption = "";
                    if (opKey.equals("donothing_roleassignorguser") || Objects.equals("donothing_roleassignuser", opKey)) {
                        isSingleOrgCaption = ResManager.loadKDString("分配用户",
                                "RoleEditNewPlugin_6", "bos-permission-formplugin");
                    } else if (opKey.equals("donothing_roleassignorgusrgrp")) {
                        isSingleOrgCaption = ResManager.loadKDString("分配用户组", "RoleEditNewPlugin_7", "bos-permission-formplugin");
                    }
                    fsp.setCaption(isSingleOrgCaption);
                }
                fsp.setCustomParam("roleId", roleId);
                fsp.setFormId(formName);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                IFormView parentView = getParentView();
                if (parentView != null) {
                    // The new tab gets this form's parent's own parent form and page ids, not this
                    // form's.
                    fsp.setParentFormId(parentView.getFormShowParameter().getParentFormId());
                    fsp.setParentPageId(parentView.getFormShowParameter().getParentPageId());
                }
                CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
                fsp.setCloseCallBack(callBack);
                Map<String, Object> customParams = fsp.getCustomParams();
                Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
                if (customParams != null) {
                    // The custom params of this form are copied in after roleId is set, so any of
                    // its keys, roleId included, overwrite the values set on the new page.
                    customParams.putAll(originalCustParams);
                } else {
                    customParams = originalCustParams;
                }
                fsp.setCustomParams(customParams);
                fsp.setHasRight(true);
                this.getView().showForm(fsp);
            }
        }
    }

    @Override
    protected boolean validateBeforeSave() {
        Object value = getModel().getValue("roletype");
        if (value == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请在“适用用户类型”中至少选择一种类型。",
                "RoleEditNewPlugin_8", "bos-permission-formplugin"));
            return false;
        } else {
            // roletype is a comma-separated list of user type ids. Empty pieces are skipped, e.g.
            // "1,,3" counts as 2 types. Each id must be a key of the user type map, compared as a
            // string, and more than 5 types is rejected.
            String[] types = value.toString().split(",");
            if (types != null) {
                Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
                Set<Long> allUserTypeLSet = bosUserTypeMap.keySet();
                Set<String> allUserTypeSet =
                    null == allUserTypeLSet ? new HashSet<>(0) : allUserTypeLSet.stream().map(String::valueOf).collect(Collectors.toSet());
                int count = 0;
                for (String type : types) {
                    if (!StringUtils.isEmpty(type)) {
                        if (!allUserTypeSet.contains(type)) {
                            this.getView()
                                .showErrorNotification(
                                    ResManager.loadKDString("存在非法的“适用用户类型”。",
                                        "RoleEditNewPlugin_9", "bos-permission-formplugin"));
                            return false;
                        }
                        count += 1;
                        if (count > 5) {
                            this.getView()
                                .showErrorNotification(
                                    ResManager.loadKDString(
                                        "“适用用户类型”长度过长，建议勾选不超过5项。",
                                        "RoleEditNewPlugin_10", "bos-permission-formplugin"));
                            return false;
                        }
                    }
                }
                if (count <= 0) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString(
                            "请在“适用用户类型”中至少选择一种类型。",
                            "RoleEditNewPlugin_11", "bos-permission-formplugin"));
                    return false;
                }
            }

            EntryGrid entryGrid = this.getControl("entryentity_datarule");
            // An end index of 0 is taken to mean the grid has no rows, so the row checks are
            // skipped.
            if (entryGrid.getEntryData().getEndIndex() != 0) {
                DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
                for (DynamicObject object : dynamicObjects) {
                    Object permitem = object.get("permitem");
                    Object datarule = object.get("datarule");
                    // Every data-rule row must have both a permission item and a rule. These three
                    // checks report a missing rule, a missing item, or both missing.
                    if (permitem != null && datarule == null) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                "数据规则的“方案名称”不能为空。",
                                "RoleEditNewPlugin_12",
                                "bos-permission-formplugin"));
                        return false;
                    }
                    if (permitem == null && datarule != null) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                "数据规则的“权限项”不能为空。",
                                "RoleEditNewPlugin_13", "bos-permission-formplugin"));
                        return false;
                    }
                    if (permitem == null) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                "数据规则的“权限项”和“方案名称”不能为空。",
                                "RoleEditNewPlugin_14",
                                "bos-permission-formplugin"));
                        return false;
                    }
                }
            }
            // 校验基础资料数据范围
            EntryGrid bdEntryGrid = this.getControl("entryentity_bddatarule");
            if (bdEntryGrid.getEntryData().getEndIndex() != 0) {
                DynamicObject[] dynamicObjects = bdEntryGrid.getEntryData().getDataEntitys();
                for (DynamicObject object : dynamicObjects) {
                    Object bddatarule = object.get("bddatarule");
                    // Every basic-data range row must name a rule scheme.
                    if (null == bddatarule) {
                        this.getView().showErrorNotification(ResManager.loadKDString("页签“基础资料数据范围”中的“方案名称”不能为空。",
                                "RoleEditNewPlugin_15", "bos-permission-formplugin"));
                        return false;
                    }
                }
            }

            //校验公开范围
            String useScope = (String)getModel().getValue("usescope");
            // A share status of "1" requires at least one row in the admin-group assignment entry.
            if ("1".equals(useScope)) {
                int adminGrpEntryCount = getModel().getEntryRowCount("entry_assign_admingrp");
                if (adminGrpEntryCount == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“公开状态”为“分配”时，需维护“公开范围”。",
                        "RoleEditNewPlugin_16", "bos-permission-formplugin"));
                    return false;
                }
            }
            return true;
        }
    }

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

							// Keys are excluded when their entity number part equals the excluded number.
							if (filterEntKey.startsWith(excludeEntNum + "@")) {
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


    /**
     * 用户角色配置#按角色赋权
     */
    private void fullBcFpsCacheMap(String pgcache_fps_str,
			boolean sensitive,Map<String, List<String>> fpsCacheMap,
			Set<String> appIdSet, Set<String> entNumSet, Set<String> hasSetEntityKeys, String roleId,
			String changeFlagKey,String pgcache_maychange_fps_str, boolean isCopyRole) {
		// 角色的field permission scheme
    	fpsCacheMap = ((null != fpsCacheMap) && !fpsCacheMap.isEmpty()) ? fpsCacheMap : userFuncPermTreeUtil.getFpsFromCache(pgcache_fps_str);
		// The request takes its sensitivity filter as a set of strings, so the boolean is mapped
		// to "1" or "0".
		String sensitiveStr = (sensitive == true) ? "1" : "0";
		// Only this one role is queried, narrowed to the given apps and entities; the two null
		// arguments leave those filters unset.
		ComRoleFieldPermSchemeReq req = new ComRoleFieldPermSchemeReq(Sets.newHashSet(roleId),
    			null, appIdSet, entNumSet,
    			null, Sets.newHashSet(sensitiveStr));
		Map<String, Set<String>> entAppIdFpsIdSetMap = PermRoleHelper.getEntAppIdFpsIdSetMap(req);
		// With no schemes found, the method returns before touching the page cache, so neither the
		// change flag nor the scheme cache is rewritten.
		if (null == entAppIdFpsIdSetMap || entAppIdFpsIdSetMap.isEmpty()) {
			return;
		}
		
		// 复制角色时，记录可能发生变化的字段权限方案
		Map<String, List<String>> mayChangeFpsMap = null;
		// The may-change map is loaded only when copying; otherwise it stays null, which is why
		// every later use is guarded by isCopyRole.
		if (isCopyRole) {
			mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgcache_maychange_fps_str);
		}
    	// When the argument map was null or empty, fpsCacheMap now refers to the map read from the
    	// cache, so the caller sees the merge only through the page cache.
    	for (Map.Entry<String, Set<String>> entAppIdFpsIdSet : entAppIdFpsIdSetMap.entrySet()) {
    		String key = entAppIdFpsIdSet.getKey();
			Set<String> value = entAppIdFpsIdSet.getValue();
			if (StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
				continue;
			}
			// Merges without duplicates: a cached list [a] and a queried set {a, b} give [a, b].
			List<String> list = fpsCacheMap.get(key);
			if (list == null) {
				list = new ArrayList<String>(10);
				fpsCacheMap.put(key, list);
			}
			for (String valueEle : value) {
				if (!list.contains(valueEle)) {
					list.add(valueEle);
				}
			}
			// The caller's set records every entity key filled here; keys skipped for empty ids or
			// empty sets are not added.
			hasSetEntityKeys.add(key);
			
			if (isCopyRole) {
				// The may-change list gets every scheme id found for the key.
				List<String> mayChangeFpsList = mayChangeFpsMap.computeIfAbsent(key, k -> new ArrayList<String>(10));
				mayChangeFpsList.addAll(value);
			}
		}
    	if (isCopyRole) {
    		// The change flag goes through the perm page cache util, but the may-change map is
    		// written with getPageCache(), so it must be read back from that cache.
    		getPermPageCacheUtil().put(changeFlagKey, "true");
    		getPageCache().putBigObject(pgcache_maychange_fps_str, SerializationUtils.toJsonString(mayChangeFpsMap));
    	}
    	// 字段权限方案写入页面缓存
    	getPermPageCacheUtil().putBigObject(pgcache_fps_str, SerializationUtils.toJsonString(fpsCacheMap));
	}




	/**
	 * 从页面缓存获取实体的数据规则（旧模型）
	 */
	@Deprecated
	private DataRuleInfo getDataRuleInfoFromCache(String entKey, StringBuilder hasLoadedFlag){
		// "dataRuleCache" holds one JSON map from entity key to that entity's rule, either as a
		// JSON string or as a nested object.
		String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache");
		// On a cache miss the method writes an empty map and returns null, so later calls find the
		// map but no entry and also return null.
		if(StringUtils.isEmpty(allDataRuleJsonStr)){
			//如果数据权限缓存不存在，则初始化缓存
			Map<String, String> allDataRuleMap = new HashMap<String, String>();
			String allDataRuleMapJsonStr = SerializationUtils.toJsonString(allDataRuleMap);
			getPermPageCacheUtil().put("dataRuleCache", 
					allDataRuleMapJsonStr);
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> entDataRuleMap = (Map<String, Object>) SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
		if(entDataRuleMap == null){
			return null;
		}
		//根据应用id和实体编码获取数据规则
		Object entDataRuleJsonObj = entDataRuleMap.get(entKey);
		if (entDataRuleJsonObj == null) {
			return null;
		}
		String entDataRuleJsonStr = null;
		// After the map is parsed, values may be strings or already-parsed objects; objects are
		// turned back into JSON so one parser handles both.
		if(entDataRuleJsonObj instanceof String){
			entDataRuleJsonStr = (String)entDataRuleJsonObj;
		}else {
			entDataRuleJsonStr = SerializationUtils.toJsonString(entDataRuleJsonObj);
		}
		
		if (StringUtils.isEmpty(entDataRuleJsonStr)) {
			return null;
		}
		// The "flag_EmptyData" marker means the entity was loaded and has no rule. Appending it to
		// the caller's builder is the only way to tell this case from "not loaded", since both
		// return null.
		if ("flag_EmptyData".equals(entDataRuleJsonStr)) {
			hasLoadedFlag.append("flag_EmptyData");
			return null;
		}
		// A rule that fails to parse is logged and treated like an absent one.
		try {
			DataRuleInfo dri = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleJsonStr);
			return dri;
		} catch (Exception e) {
			logger.warn("发现数据规则的方案内容存在问题：", e);
		}
		return null;
	}

    /**
     * 从页面缓存获取数据规则（新模型），缓存不存在时从数据加载并写入缓存
     */
    private DataRulesInfo getDataRulesInfoFromCache() {
        // The new model is cached as one serialized DataRulesInfo under its own key, separate from
        // the old per-entity map.
        String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache_newModel");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            //如果数据权限缓存不存在，则初始化缓存
            DataRulesInfo drsi = getDataRulesInfoFromData();
            if (drsi == null) {
                drsi = new DataRulesInfo();
            }
            resetDrNewMdlCache(drsi);
            return drsi;
        }
        // The parsed value is returned as is and may be null; getEntDataRuleInfoFromCache turns
        // null into an empty DataRulesInfo.
        DataRulesInfo drsi = DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoNewMdl(allDataRuleJsonStr);
        return drsi;
    }

    /**
     * Returns the first rule entry whose app id and entity number both equal those parsed from the
     * key, skipping null entries and entries with empty ids; null when nothing matches.
     */
    private EntDataRuleInfo getEntDataRuleInfoFromCache(String pEntKey) {
        DataRulesInfo drsi = getDataRulesInfoFromCache();
        if (drsi == null) {
            drsi = new DataRulesInfo();
        }
        List<EntDataRuleInfo> entDrInfos = drsi.getEntDataRuleInfos();
        if (entDrInfos == null || entDrInfos.isEmpty()) {
            return null;
        }
        String pEntNum = getEntityNumFromEntityKey(pEntKey);
        String pAppId = getAppIdFromEntityKey(pEntKey);
        for (EntDataRuleInfo edri : entDrInfos) {
            if (edri == null) {
                continue;
            }
            String appId = edri.getAppId();
            String entNum = edri.getEntityNum();
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum)) {
                continue;
            }
            if (!Objects.equals(pAppId, appId) || !Objects.equals(pEntNum, entNum)) {
                continue;
            }

            return edri;
        }
        return null;
    }

    /**
     * <strong>说明</strong>:
     * <p>字段权限
     */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey) {
        //获取当前角色id，新建时取复制来源角色id
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        // For a new role the copy source's id is used; with neither, roleId stays empty and the
        // query below matches on that value.
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        String entityNum = getEntityNumFromEntityKey(entityKey);
        // The "root" node has no field permissions; a new empty map is returned and the passed-in
        // map is left unfilled.
        if (entityNum.equals("root")) {
            return new HashMap<String, List<Map<String, String>>>(1);
        }
        return this.getFieldPermInfoFromData(fieldPermInfoMap, entityKey, roleId);
    }

    /**
     * <strong>说明</strong>:
     * <p>字段权限
     */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(
            Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey, String roleId) {
        String entityNum = getEntityNumFromEntityKey(entityKey);
        String appId = getAppIdFromEntityKey(entityKey);
        // A null argument is replaced by a new map, so callers must use the returned map.
        if (fieldPermInfoMap == null) {
            fieldPermInfoMap = new HashMap<String, List<Map<String, String>>>();
        }
        // The entity's field metadata is loaded once per call to turn each field number into a
        // display name.
        List<Map<String, String>> fieldInfoList = getFieldInfoList(entityNum);
        //select fields
        StringBuilder selFieldBuilder
                = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
                .append("fieldperm.fieldrule.fieldname").append(',')
                .append("fieldperm.fieldrule.rowcondition");
        // Loads the role's field-permission objects limited to this role, this entity and this
        // app.
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm",
                selFieldBuilder.toString(), new QFilter[]{
                        new QFilter("role", "=", roleId),
                        new QFilter("fieldperm.fieldrule.entitytype", "=", entityNum),
                        new QFilter("fieldperm.fieldrule.bizapp", "=", appId)
                }
        );
        // Only the first loaded object is read. Its entity key gets a fresh list that is filled
        // afterwards, and any earlier list for that key is dropped. When nothing loads, the map
        // keeps whatever it already held.
        if (arrDObj != null && arrDObj.length > 0) {
            List<Map<String, String>> fieldPermList = new ArrayList<>();
            fieldPermInfoMap.put(entityKey, fieldPermList);
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null) {
                for (DynamicObject fieldRow : doc) {
                    //判断单据实体是否为该角色查询的实体
                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    String tempAppId = fieldRow.getString("bizapp.id");
                    String tempEntityKey = tempEntityNum + "@" + tempAppId;
                    if (!entityKey.equals(tempEntityKey)) {
                        continue;
                    }
                    String fieldNum = fieldRow.getString("fieldname");
                    //根据字段标识获取字段名称
                    String fieldName = findFieldName(fieldInfoList,fieldNum);
                    String rowCondition = fieldRow.getString("rowcondition");
                    // Rule "10" sets not-allow-query and "20" sets not-allow-edit; e.g. "20" gives
                    // query "false" and edit "true", and any other value leaves both "false".
                    String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
                    String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";
                    // Each row becomes a flat string map under the fieldperm_* keys that the cache
                    // and tree code read.
                    Map<String, String> fieldInfoMap = new HashMap<>();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
                    fieldPermList.add(fieldInfoMap);
                }
            }
        }
        return fieldPermInfoMap;
    }

    /**
     * Report forms get their property list from the report metadata, other forms from the parsed
     * main entity type. Any exception is logged and yields an empty list, so names then come from
     * findFieldName over no entries.
     */
    private static List<Map<String, String>> getFieldInfoList(String entityNum) {

        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(entityNum);
            if (null != formConfig && Objects.equals("report", formConfig.getModelType())) {
                return FormHelper.getReportPropertyMapList(entityNum, null, null);
            } else {
                MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
                return new ChoiceFieldPageCustomQuery().parseProperty(met);
            }
        } catch (Exception e) {
            logger.warn("RoleEditNewPlugin.getFieldInfoList error", e);
        }

        return new ArrayList<>(1);
    }

    @Override
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        // The cached map is changed in place during filling and then written back, so changes made
        // while filling are kept.
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        fillFieldPermListByEntityCache(map, "tree_fieldperm", fieldPermCache);
        //设置to页面缓存
        setFieldPermInfoToCache(fieldPermCache);
    }

    @Override
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey, Object value) {
        Map<String, List<Map<String, String>>> entityCache = getFieldPermInfoFromCache();
        // Builds the key in the same entityNum@appId form used for every cache entry.
        String entityKey = entityNum + "@" + appId;
        modifyFieldPermCacheByEntity(entityCache, entityKey, fieldNum, entryFieldKey, value);
        setFieldPermInfoToCache(entityCache);
    }

    /**
     * 保存字段权限
     *
     * @param roleId 角色主键
     */
    @Override
    @Deprecated
    protected void saveFieldPerm(String roleId) {
    }

    /**
     * 保存之前的数据权限RULE数据到页面缓存
     */
    @Override
    @Deprecated
    @SuppressWarnings("unchecked")
    protected void recordPreviousDataPerm() {
        // The node id is expected to have been cached when focus last changed; only entity nodes,
        // whose ids contain "#entity", carry data permissions.
        String previousFocusNodeId = getPermPageCacheUtil().get("pagecache_dataperm_previous_focusNode");
        //仅处理之前选中的是实体节点的情况
        if (previousFocusNodeId == null || !previousFocusNodeId.contains("#entity")) {
            return;
        }
        String dataPermCache = getPermPageCacheUtil().get("dataPermCache");
        if (StringUtils.isEmpty(dataPermCache)) {
            return;
        }
        //同步之前的数据权限数据到缓存中
        Map<String, Object> ruleMap = (Map<String, Object>) SerializationUtils.fromJsonString(dataPermCache, Map.class);
        // An orgId entry holding one empty string is added before the map is passed to
        // checkAndUpdateDataPermStatus.
        ruleMap.put("orgId", new String[]{""});
        checkAndUpdateDataPermStatus(previousFocusNodeId, ruleMap);
    }

    /**
     * 保存数据权限数据到页面缓存
     *
     * @param focusNodeId 节点id
     * @param dataPermJson 数据权限信息（JSON格式）
     */
    @Override
    @Deprecated
    @SuppressWarnings("unchecked")
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
        String jsonRuleMap = getPermPageCacheUtil().get("dataPermCache");
        Map<String, String[]> ruleMap = (Map<String, String[]>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        // Each node id maps to a two-element array of rule JSON and status; a later call for the
        // same node replaces the earlier pair.
        ruleMap.put(focusNodeId, new String[]{dataPermJson, dataStatus});
        getPermPageCacheUtil().put("dataPermCache",
                SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * @return 所有用户配置的数据权限数据
     */
    @Override
    @Deprecated
    @SuppressWarnings("unchecked")
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        // With the old data-rule model disabled, callers always get an empty map rather than
        // cached data.
        if (!hasEnableOldDataRule) {
            return new HashMap<>(8);
        }
        String jsonRuleMap = getPermPageCacheUtil().get("dataPermCache");
        Map<String, Object> ruleMap = null;
        // An empty cache string makes the method return null, unlike the empty map returned when
        // the old model is off.
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            ruleMap = (Map<String, Object>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /**
     * 加载实体数据权限
     *
     * @param focusNodeId 节点id
     * @return 数据权限数据
     */
    @Override
    @Deprecated
    protected String loadDataPermFromDb(String focusNodeId) {
        //获取当前角色id，新建时取复制来源角色id
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        // Uses the same copy-source fallback as the field-permission loader, so a copied role
        // shows the source role's data permission.
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return loadDataPermFromDb(focusNodeId, roleId);
    }



    @Deprecated
    protected String loadDataPermFromDb(String focusNodeId, String roleId) {
        // Both ids are required; either one empty gives null without querying.
        if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(focusNodeId)) {
            return null;
        }
        // The node id carries both entity number and app id, and they are joined into the num@app
        // key used by the detail query.
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);
        String entityKey = entityNum + "@" + appId;
        StringBuilder sbSelFields = new StringBuilder("datapermid").append(", ").append("inheritmode").append(", ").append("role");
        DynamicObject[] arrRoleDataPerm
                = BusinessDataServiceHelper.load("perm_roledataperm",
                sbSelFields.toString(), new QFilter[]{
                        new QFilter("role.id", "=", roleId),
                        new QFilter("datapermid.entitytypelist.entitytype", "=", entityNum),
                        new QFilter("datapermid.entitytypelist.bizapp", "=", appId)
                });
        if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0) {
            return null;
        }
        // Only the first matching role data-permission record is used.
        DynamicObject roleDataPerm = arrRoleDataPerm[0];
        if (roleDataPerm == null) {
            return null;
        }
        DynamicObject dataPerm = (DynamicObject)roleDataPerm.get("datapermid");
        if (dataPerm == null) {
            return null;
        }
        // The single data-permission id is wrapped in a list because queryDataPermDetailById takes
        // a list, and the filter JSON it returns is passed straight back.
        String dataPermId = (String)dataPerm.get("id");
        List<String> dataPermIds = new ArrayList<>();
        dataPermIds.add(dataPermId);
        String filterConditionJson = queryDataPermDetailById(dataPermIds, entityKey);
        return filterConditionJson;
    }

   

    /**
     * 保存数据权限，已不再执行任何保存，始终返回true
     *
     * @param roleId 角色id
     * @param influencedUser 受影响用户集合
     * @return 保存是否成功
     */
    @Deprecated
    protected boolean saveDataRule(String roleId, List<Long> influencedUser) {
        boolean saveSuc = true;
        return saveSuc;
    }

    /**
     * Builds the role's data-permission changes from the page cache map of node id to a
     * two-element array of value and change state. Nothing is written until the loop has sorted
     * every node into a set. influencedUser is used only for the change notice at the end.
     */
    @Deprecated
    protected void saveDataPerm(String roleId, List<Long> influencedUser) {
        ORM orm = ORM.create();

        recordPreviousDataPerm();
        Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();
        // With no cached entries the method returns before any load or save, and the page cache is
        // left untouched.
        if (allEntityMap == null || allEntityMap.size() == 0) {
            return;
        }

        // Holds "appId|entityNum" keys of changed entries; for example app X and entity Y give
        // "X|Y", which is split back into the map {X=Y} for the change notice.
        Set<String> influenceForm = new HashSet<>(16);

        // node ids no longer present in the tree, removed from the page cache at the end
	    List<String> forDelCache = new ArrayList<>();

        StringBuilder sbSelFields = new StringBuilder("datapermid").append(", ").append("inheritmode").append(", ")
            .append("role").append(", ").append("datapermid.entitytypelist.bizapp").append(", ")
            .append("datapermid.entitytypelist.entitytype").append(", ")
            .append("datapermid.entitytypelist.rule");

        // Only the first matching link row is used to locate the role's perm_dataperm record.
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
            new QFilter[] {new QFilter("role.id", "=", roleId)});
        DynamicObject roleDataPerm = null, dataPermDObj = null;
        if (arrRoleDataPerm != null && arrRoleDataPerm.length > 0) {
            roleDataPerm = arrRoleDataPerm[0];
            if (roleDataPerm != null) {
                String dataPermId = roleDataPerm.getString("datapermid_id");
                if (StringUtils.isNotEmpty(dataPermId)) {
                    StringBuilder sbSelDataPermFields =
                        new StringBuilder("entitytypelist.entitytype").append(", ").append("entitytypelist.bizapp")
                            .append(", ").append("entitytypelist.rule");
                    DynamicObject[] arrDataPerm =
                        BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
                            new QFilter[] {new QFilter("id", "=", dataPermId)});
                    if (arrDataPerm != null && arrDataPerm.length > 0) {
                        dataPermDObj = arrDataPerm[0];
                    }
                }
            }
        }
        // Marks that perm_dataperm was created here, so a role link must also be created for it at
        // 145; existing records already have one.
        boolean dataPermDObjIfNull = false;
        if (dataPermDObj == null) {
            dataPermDObjIfNull = true;
            dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
            // The generated id is also used as the number of the new record.
            String dataPermId = orm.genStringId("perm_dataperm");
            dataPermDObj.set("id", dataPermId);
            dataPermDObj.set("number", dataPermId);
            dataPermDObj.set("status", "C");
            dataPermDObj.set("enable", "1");
            dataPermDObj.set("creator", RequestContext.get().getUserId());
            dataPermDObj.set("createtime", new java.util.Date());
        }

        Iterator<String> keySetIter = allEntityMap.keySet().iterator();
        Set<String> forDeleteObjDataPermDObj = new HashSet<>();
        Set<String> forDelObjDataPermId = new HashSet<>();
        Set<DynamicObject> forInsertObjDataPermDObj = new HashSet<>();
        Set<DynamicObject> forInsertDataPermDObj = new HashSet<>();
        Set<DynamicObject> forUpdateDataPermDObj = new HashSet<>();

        while (keySetIter.hasNext()) {
            String curNodeId = keySetIter.next();
            String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
            String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);

            // With the control looked up by tree_funcperm, the checked key is
            // "nodeMap$tree_funcperm". Nodes not found there are neither saved nor counted as
            // influenced, and they are dropped from the cache at the end.
            if (!checkIfExistInDataPermTree("nodeMap$" + getFuncPermTreeView().getKey(), curNodeId)) {
                forDelCache.add(curNodeId);
                continue;
            }

            String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            // Entries whose array is null or not exactly two long are skipped and do not reach
            // influenceForm.
            if (dataPermArr != null && dataPermArr.length == 2) {

            	// a copied role without own data permissions saves every entry as new
                String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
                // The forced state also turns entries marked unchanged or deleted into inserts,
                // because it is applied before the state check.
                if ( (arrRoleDataPerm == null || arrRoleDataPerm.length == 0) && StringUtils.isNotEmpty(copyRoleId)) {
                    dataPermArr[1] = "1";
                }

                // change state: 0 unchanged, 1 added, 2 deleted, 3 modified
                if ("0".equals(dataPermArr[1])) {
                    continue;
                } else if ("1".equals(dataPermArr[1])) {
                    // The helpers only collect objects and ids into the sets; saving happens after
                    // the loop.
                    insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObj);
                } else if ("2".equals(dataPermArr[1])) {
                    deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObj,
                        forDelObjDataPermId);
                } else if ("3".equals(dataPermArr[1])) {
                    updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObj);
                }
                // State "0" has already continued, so only entries in another state are recorded
                // here, including state values none of the branches handle.
                influenceForm.add(appId + "|" + entityNum);
            }
        }

        if (dataPermDObjIfNull) {
            insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObj);
        }

        // Ids collected by deleteDataPermEntryRow are matched against the loaded link rows; the
        // break means at most one link row is queued for deletion.
        if (!forDelObjDataPermId.isEmpty()) {
            for (DynamicObject curRoleDataPerm : arrRoleDataPerm) {
                String dataPermId = curRoleDataPerm.getDynamicObject("datapermid").getString("id");
                String roleDataPermId = curRoleDataPerm.getString("id");
                if (forDelObjDataPermId.contains(dataPermId)) {
                    forDeleteObjDataPermDObj.add(roleDataPermId);
                    break;
                }
            }
        }

        boolean needClearDynamicCache = false;
        boolean hasSavedInInsert = false;
        // Every save or delete that runs sets needClearDynamicCache, which feeds the notice
        // condition at 181.
        if (!CollectionUtils.isEmpty(forInsertDataPermDObj)) {
            SaveServiceHelper.save(forInsertDataPermDObj.toArray(new DynamicObject[0]));
            hasSavedInInsert = true;
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forDeleteObjDataPermDObj)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_roledataperm");
            DeleteServiceHelper.delete(idet, forDeleteObjDataPermDObj.toArray(new String[0]));
            needClearDynamicCache = true;
        }
        // Update objects are saved only when the insert save above did not run in this call.
        if (!CollectionUtils.isEmpty(forUpdateDataPermDObj) && !hasSavedInInsert) {
            SaveServiceHelper.save(forUpdateDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        // The new role link is saved last, after the perm_dataperm saves above.
        if (!CollectionUtils.isEmpty(forInsertObjDataPermDObj)) {
            SaveServiceHelper.save(forInsertObjDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        // The notice runs only when change notices are enabled. Any failure is logged as a warning
        // and not rethrown, so the cache reset below still happens.
        if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm))) {
            try {
	            List<Map<String, String>> influenceBizEntityInfo = new ArrayList<Map<String, String>>(influenceForm.size());
	            for (String info : influenceForm) {
	            	String[] infoArr = info.split("\\|");
	            	Map<String, String> infoMap = new HashMap<>(1);
	            	infoMap.put(infoArr[0], infoArr[1]);
	            	influenceBizEntityInfo.add(infoMap);
	            }
                FormConfigFactory.cancelShowFormDataRights(influencedUser, influenceBizEntityInfo);
            } catch (Exception e) {
                logger.warn("[clearDynamicCache]\u8c03\u7528cancelShowFormDataRights\u5f02\u5e38", e);
            }
        }

        // after saving, mark every cached entry as unchanged
        Iterator<String> afterSaveIter = allEntityMap.keySet().iterator();
        // Resetting states to "0" means a second save from the same page finds nothing to process
        // unless entries change again. Stale nodes are also reset here and then removed in the
        // next loop.
        while (afterSaveIter.hasNext()) {
            String curNodeId = afterSaveIter.next();
            String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            allEntityMap.put(curNodeId, new String[] {dataPermArr[0], "0"});
        }
        for (String forDelNodeKey : forDelCache) {
            allEntityMap.remove(forDelNodeKey);
        }

        // The map is stored back as JSON under dataPermCache, replacing the earlier cached value.
        getPermPageCacheUtil().put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
    }

    /**
     * The role id comes from the model's primary key, cast to String. When that is empty, it falls
     * back to the current_role_id form parameter.
     */
    @Override
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
        String roleId = (String)getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)){
            roleId = (String) getView().getFormShowParameter().getCustomParam("current_role_id");
        }
        insertObjDataPerm(dataPermDObj, forInsertObjDataPermObj, roleId);
    }

    /**
     * Adds a role-to-data-permission link for the given role to the insert set.
     *
     * @param dataPermDObj
     * @param forInsertObjDataPermObj
     * @param roleId
     */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj,
        String roleId) {
        // The link is only added to the caller's set; the caller decides when the set is saved.
        DynamicObject objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_roledataperm");
        objDataPerm.set("datapermid", dataPermDObj);
        objDataPerm.set("role", roleId);
        forInsertObjDataPermObj.add(objDataPerm);
    }

    /**
     * Returns the master app id of the given business app, or the given id if it has no master.
     */
    protected String getOriginalAppId(String bizAppId) {
        // An empty id returns null without a query. Otherwise only the first result row is read.
        // For example, id A with master M returns M, while a missing row or an empty master
        // returns A itself.
        if (StringUtils.isEmpty(bizAppId)) {
            return null;
        }

        StringBuilder sb = new StringBuilder("select fmasterid from t_meta_bizapp where Fid = ? ");
        String originalAppId = DB.query(DBRoute.meta, sb.toString(), new Object[] {bizAppId},
            new ResultSetHandler<String>() {

                @Override
                public String handle(ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        String masterId = rs.getString("fmasterid");
                        if (StringUtils.isNotEmpty(masterId)) {
                            return masterId;
                        }
                    }
                    return null;
                }
            });
        if (StringUtils.isEmpty(originalAppId)) {
            return bizAppId;
        } else {
            return originalAppId;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if ("bizdomain".equals(propName)) {
            Object includeAll = getModel().getValue("chkincludeall");
            // The include-all flag is cached as text before the tree is refreshed, whether or not
            // an app is selected.
            getPermPageCacheUtil().put("pageCache_chkincludeall", includeAll.toString());
            if (newValue != null) {
                String bizAppId = ((DynamicObject)newValue).getString("id");
                // The tree is refreshed with the master app id, while the cached app number at 279
                // is that of the app the user picked.
                bizAppId = getOriginalAppId(bizAppId);

                getPermPageCacheUtil().put("FormShowParam_appNum", ((DynamicObject)newValue).getString("number"));

                refreshAllFuncTreeView(bizAppId, (Boolean)includeAll);
                Object appObj = getModel().getValue(propName);
                reWriteAppShowName(appObj);
            } else {
                getPermPageCacheUtil().remove("FormShowParam_appNum");

                // With the app cleared, the tree is refreshed for all apps with include-all forced
                // to true, ignoring the checkbox.
                refreshAllFuncTreeView(null, true);
            }
        } else if ("chkincludeall".equals(propName)) {
            // The new flag is always cached, but the tree is refreshed only while an app is
            // selected.
            getPermPageCacheUtil().put("pageCache_chkincludeall", newValue.toString());
            Object bizdomainObj = getModel().getValue("bizdomain");
            DynamicObject bizApp = bizdomainObj instanceof DynamicObject ? (DynamicObject)bizdomainObj : null;
            if (bizApp != null) {
                String bizAppId = bizApp.getString("id");
                bizAppId = getOriginalAppId(bizAppId);
                refreshAllFuncTreeView(bizAppId, (Boolean)newValue);
            }

        } else if ("fieldshowsetup".equals(propName)) {
            if (null != getFieldPermTreeView()) {
                refreshPermTreeView(null, getFieldPermTreeView(), (Boolean)newValue);
            }
        } else if ("datashowsetup".equals(propName)) {
            if (getDataPermTreeView() != null) {
                refreshPermTreeView(null, getDataPermTreeView(), (Boolean)newValue);
            }
        } else if ("show_datarulesetup".equals(propName)) {
            if (getDataRuleTreeView() != null) {
                boolean hasSetFlag = (Boolean)newValue;
                Search dataRuleSearch = getControl("datarulesearchap");
                // The search text is cleared before the refresh, so the rebuilt data-rule tree is
                // not shown against the old search key.
                dataRuleSearch.setSearchKey("");
                refreshDataRuleTreeView(hasSetFlag);
            }
        } else if ("permitem".equals(propName)) {
            // The change flag is set even when the row is incomplete. The rule cache is rebuilt
            // only once both permitem and datarule hold values on that row.
            getPermPageCacheUtil().put("datarule_change", "true");
            Object otherValue = getModel().getValue("datarule", rowIndex);
            if (otherValue == null) {
                return;
            }
            setDataRulePageCacheByView("entryentity_datarule");
        } else if ("datarule".equals(propName)) {
            getPermPageCacheUtil().put("datarule_change", "true");
            Object otherValue = getModel().getValue("permitem", rowIndex);
            if (otherValue == null) {
                return;
            }
            setDataRulePageCacheByView("entryentity_datarule");
        } else if ("bddatarule".equals(propName)) {
            // Base-data rules pair bddatarule with bdentity on the same row and write their own
            // entry grid to the cache.
            getPermPageCacheUtil().put("datarule_change", "true");
            Object otherValue = getModel().getValue("bdentity", rowIndex);
            if (otherValue == null) {
                return;
            }
            setDataRulePageCacheByView("entryentity_bddatarule");
        } else if ("shownum".equals(propName)) {
            // The function tree is refreshed before the saved-role check below, so it is refreshed
            // even when that check resets the flag.
            boolean isShowNum = (Boolean)getModel().getValue("shownum");
            getPermPageCacheUtil().put("isShowNum", String.valueOf(isShowNum));

            boolean includeAll = (Boolean)getModel().getValue("chkincludeall");
            Object bizdomainObj = getModel().getValue("bizdomain");
            DynamicObject bizApp = bizdomainObj instanceof DynamicObject ? (DynamicObject)bizdomainObj : null;
            if (bizApp != null) {
                String bizAppId = bizApp.getString("id");
                bizAppId = getOriginalAppId(bizAppId);
                refreshAllFuncTreeView(bizAppId, includeAll);
            } else {
                refreshAllFuncTreeView(null, true);
            }

            OperationStatus status = getView().getFormShowParameter().getStatus();
            String isSave = getPermPageCacheUtil().get("isSave");

            // showing numbers requires a saved role
            if (isShowNum && OperationStatus.ADDNEW.equals(status) && StringUtils.isEmpty(isSave)) {
                // Resetting shownum to false fires this handler again with false. That call
                // refreshes the tree, then returns at 361, because the role is still new and
                // unsaved.
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u4fdd\u5b58\u540e\u518d\u4f7f\u7528\u201c\u663e\u793a\u6807\u8bc6\u201d\u529f\u80fd\u3002",
                    "RoleEditNewPlugin_17", "bos-permission-formplugin", new Object[0]));
                getModel().setValue("shownum", Boolean.FALSE);
                return;
            }

            if (!isShowNum && OperationStatus.ADDNEW.equals(status) && StringUtils.isEmpty(isSave)) {
                return;
            }

            // The function tree is emptied and the fromShowNum flag is placed in the page cache
            // before loadPermInfo runs.
            getFuncPermTreeView().deleteAllNodes();
            getPermPageCacheUtil().put("fromShowNum", "true");
            loadPermInfo();

            // Clearing the changed flag keeps a display toggle from counting as an edit of the
            // role.
            getModel().setDataChanged(false);
        } else if ("rolemodifiable".equals(propName)) {
            getPermPageCacheUtil().put("adminGrp_change", "true");
        } else if ("usescope".equals(propName)) {
            String useScope = (String)newValue;
            // Scope "1" shows the admin group tab and switches to it without asking for
            // confirmation.
            if ("1".equals(useScope)) {
                this.getView().setVisible(Boolean.TRUE, "tabpage_assignadmingrp");
                Tab tab = this.getView().getControl("tabap");
                tab.activeTab("tabpage_assignadmingrp");
            } else if ("0".equals(useScope) || "2".equals(useScope)) {
                // switching scope clears the assigned admin groups, so ask first if there are any
                int adminGrpEntryCount = getModel().getEntryRowCount("entry_assign_admingrp");
                // With no admin group rows there is nothing to lose, so the switch is applied at
                // once; otherwise it waits for the CallBackId_usescope_assign2Other reply.
                if (adminGrpEntryCount == 0) {
                    sureAssign2PublicOrPri();
                } else {
                    getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u201c\u516c\u5f00\u72b6\u6001\u201d\u540e\uff0c\u201c\u516c\u5f00\u8303\u56f4\u201d\u5185\u5bb9\u5c06\u4f1a\u88ab\u6e05\u7a7a\u3002\u662f\u5426\u7ee7\u7eed\u5207\u6362\uff1f",
                        "RoleEditNewPlugin_34", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("CallBackId_usescope_assign2Other", this));
                }
            }

            String oldUseScope = (String)oldValue;
            // A change from "2" to "0" with admin group rows present opens two confirmations, this
            // one and the one at 384.
            if ("2".equals(oldUseScope) && "0".equals(useScope)) {
                getView()
                    .showConfirm(
                        ResManager.loadKDString("\u201c\u516c\u5f00\u72b6\u6001\u201d\u7531\u201c\u516c\u5f00\u201d\u5207\u6362\u4e3a\u201c\u79c1\u6709\u201d\uff0c\u8be5\u901a\u7528\u89d2\u8272\u5c06\u53ea\u6709\u865a\u62df\u7ba1\u7406\u5458\u4ee5\u53ca\u6240\u5c5e\u7ba1\u7406\u5458\u7ec4\u7684\u7ba1\u7406\u5458\u53ef\u7ef4\u62a4\u3002",
                            "RoleEditNewPlugin_18", "bos-permission-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CallBackId_usescope_public2private",
                            this));
            }
            // The admin group change flag is set for every use-scope change, including values none
            // of the branches handle.
            getPermPageCacheUtil().put("adminGrp_change", "true");
        }
    }

    /**
     * When the field is null, a new helper is built over the page cache on each call and is not
     * stored in the field.
     */
    private PermPageCacheUtil getPermPageCacheUtil() {
        return null == permPageCacheUtil ? new PermPageCacheUtil(getPageCache()) : permPageCacheUtil;
    }

    /**
     * When the field is null, the control is looked up by key on each call and is not stored in
     * the field; the tree getters below work the same way.
     */
    private TreeView getAllFuncPermTreeView() {
        return null == allFuncPermTreeView ? getControl("tree_allfunctionperm") : allFuncPermTreeView;
    }

    private TreeView getFuncPermTreeView() {
        return null == funcPermTreeView ? getControl("tree_funcperm") : funcPermTreeView;
    }

    private TreeView getFieldPermTreeView() {
        return null == fieldPermTreeView ? getControl("tree_fieldperm") : fieldPermTreeView;
    }

    private TreeView getDataPermTreeView() {
        return null == dataPermTreeView ? getControl("tree_dataperm") : dataPermTreeView;
    }

    private TreeView getDataRuleTreeView() {
        return null == dataRuleTreeView ? getControl("tree_datarule") : dataRuleTreeView;
    }
  
  /**
   * Applies an add or del of field-permission ids to the focused entity's cached list, logs the
   * affected ids as may-change, then recomputes whether that entity still counts as having field
   * permissions set.
   */
  private void setFpsPageCacheByView(List<Object> pkIds, String operate, String pgCacheKey, String mayChangePgCacheKey, String changeFlagKey)
  {
    // Null or empty ids, or no operation, leave every cache untouched.
    if ((null == pkIds) || (pkIds.isEmpty()) || (StringUtils.isEmpty(operate))) {
      return;
    }
    // Index 0 of the focus info is the app id and index 1 is the entity number; with no focused
    // field-perm node there is nothing to key on.
    String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
    if ((entityInfo == null) || (entityInfo.length == 0)) return;
    String appId = entityInfo[0];
    String entityNum = entityInfo[1];
    
    // Example: entity "bd_x" in app "app1" gives the key "bd_x@app1", the same form used by the
    // data-rule methods.
    String entityKey = entityNum + "@" + appId;
    // Built on first use and then reused, so later calls share the same tree views and app number.
    if (null == userFuncPermTreeUtil) {
      userFuncPermTreeUtil = new UserFuncPermTreeUtil(getAllFuncPermTreeView(), new TreeView[] { getFuncPermTreeView(), getFieldPermTreeView(), getDataPermTreeView() }, 
        new ArrayList(1), getPermPageCacheUtil().get("FormShowParam_appNum"), 
        permCtrlType, Long.valueOf(-1L));
    }
    
    Map<String, List<String>> pgcacheFpsMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
    
    List<String> fpsList = pgcacheFpsMap.get(entityKey);
    // A new list is attached to the map only by the put after the branches, so the entity gets an
    // entry only when the code reaches that put.
    if (null == fpsList) {
      fpsList = new ArrayList<>(10);
    }
    
    Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(mayChangePgCacheKey);
    
    // Every id is compared as a String because the cached lists hold strings.
    if (Objects.equals("add", operate)) {
      List<String> addCol = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
      // When nothing is cached yet, all ids go in at once without a membership check.
      if (fpsList.isEmpty()) {
        fpsList.addAll(addCol);
        mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(addCol);
        getPermPageCacheUtil().put(changeFlagKey, "true");
      } else {
        // Keeps only ids not already cached. Example: cached ["1","2"] and incoming [2,3] leave
        // ["3"] to add and log.
        List<String> addList = ListUtil.removeAll(addCol, fpsList);
        if ((null == addList) || (addList.isEmpty())) {
          // Every id was already present, so the method returns before any cache write or flag
          // change.
          return;
        }
        fpsList.addAll(addList);
        mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(addList);
        getPermPageCacheUtil().put(changeFlagKey, "true");
      }
    } else if (Objects.equals("del", operate)) {
      // Nothing is cached for this entity, so there is nothing to delete and nothing is rewritten.
      if (fpsList.isEmpty()) return;
      // Collects only the ids that are really present, so ids unknown to the cache are not logged
      // as changes.
      Set<String> nedd2Del = new HashSet<>(8);
      List<String> delCol = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
      for (String del : delCol) {
        if (fpsList.contains(del)) {
          nedd2Del.add(del);
        }
      }
      if ((null == nedd2Del) || (nedd2Del.isEmpty())) {
        return;
      }
      // The result of removeAll replaces fpsList, which is why the updated list is put back into
      // the map below.
      fpsList = ListUtil.removeAll(fpsList, new ArrayList(nedd2Del));
      // Removed ids go into the same may-change map as added ones, so that map holds every touched
      // id, not only additions.
      mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(nedd2Del);
      getPermPageCacheUtil().put(changeFlagKey, "true");
    }
    pgcacheFpsMap.put(entityKey, fpsList);

    // Both maps are persisted as big objects; changes made only in memory would be lost because
    // every read rebuilds the maps from the page cache.
    getPageCache().putBigObject(pgCacheKey, SerializationUtils.toJsonString(pgcacheFpsMap));
    
    getPageCache().putBigObject(mayChangePgCacheKey, SerializationUtils.toJsonString(mayChangeFpsMap));
    
    // From here on the entity's "has field permission" mark is recomputed from the three grids,
    // and this runs for any operation value, not only add or del.
    List<String> hasSetEntityKeys = userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetFieldPermKey(null));
    int fpsSensitiveCount = getModel().getEntryRowCount("entryentity_fps_sensitive");
    int fpsCount = getModel().getEntryRowCount("entryentity_fps");
    int fieldPermdetailCount = getModel().getEntryRowCount("list_fieldperm");
    // Any row in the sensitive, plain or detail field-permission grid marks the entity as set; the
    // set removes duplicate keys before it goes back into a list.
    if ((fpsSensitiveCount > 0) || (fpsCount > 0) || (fieldPermdetailCount > 0)) {
      Set<String> setTempEntityKeys = new HashSet<>(hasSetEntityKeys);
      setTempEntityKeys.add(entityKey);
      hasSetEntityKeys = new ArrayList<>(setTempEntityKeys);
    } else {
      // With all three grids empty, the entity key leaves the list of entities marked as set.
      hasSetEntityKeys.remove(entityKey);
    }
    getPermPageCacheUtil().put(getPageCacheSetFieldPermKey(null), 
      SerializationUtils.toJsonString(hasSetEntityKeys));
  }
  
  /**
   * Rebuilds the data-rule tree with no search text.
   */
  private void refreshDataRuleTreeView(boolean newValue)
  {
    refreshDataRuleTreeView(newValue, null);
  }
  
  /**
   * Clears and rebuilds the data-rule tree. When hasSetFlag is true only a root with filtered
   * cloud nodes is shown; otherwise the full tree is built. It then resets the rule grids and the
   * focus.
   */
  private void refreshDataRuleTreeView(boolean hasSetFlag, String searchText)
  {
    // Old nodes are removed first so the rebuild does not leave duplicates behind.
    getDataRuleTreeView().deleteAllNodes();
    if (hasSetFlag) {
      TreeNode rootNode = dataRuleTreeUtil.createRootNode(ConstantsHelper.getAssignObj());
      setDataRuleTreeUtilFilterInfo(searchText);
      Set<String> filterEntNums = dataRuleTreeUtil.getFilterEntNums();
      // A null filter set means no filter. A non-null empty set means nothing matched, so only a
      // childless root is added and the grid reset below is skipped.
      if ((filterEntNums != null) && (filterEntNums.isEmpty())) {
        rootNode.setChildren(null);
        getDataRuleTreeView().addNode(rootNode);
        return;
      }
      dataRuleTreeUtil.addCloudNode(rootNode, null, true);
      // Expanded so the matching cloud nodes are visible at once.
      getDataRuleTreeView().expand(rootNode.getId());
    } else {
      dataRuleTreeUtil.initTree(true, ConstantsHelper.getAssignObj());
    }
    // Both rule grids are emptied and the tab hidden because no entity is focused after a rebuild;
    // removing the cached focus node id keeps later handlers from using a stale selection.
    clearAllEntryRow("entryentity_datarule");
    clearAllEntryRow("entryentity_bddatarule");
    getView().setVisible(Boolean.FALSE, new String[] { "tab_datarule" });
    getPermPageCacheUtil().remove("datarule_focusentitynodeid");
  }
  
  /**
   * After a save, rebuilds the data-rule cache from the saved data so later diffs start from the
   * persisted state rather than from the pre-save change tags.
   */
  private void refreshDataRuleCacheAfterSave()
  {
    if (hasEnableRoleDataRuleNewModel) {
      DataRulesInfo drsi = getDataRulesInfoFromData();
      
      resetDrNewMdlCache(drsi);
    } else {
      Map<String, DataRuleInfo> dataRuleInfoFromData = getDataRuleInfoFromData();
      // The old model keeps the whole rule map as JSON under one page-cache key.
      getPermPageCacheUtil().put("dataRuleCache", 
        SerializationUtils.toJsonString(dataRuleInfoFromData));
    }
  }
  
  /**
   * Returns the entity keys that still hold at least one data rule not tagged DEL.
   */
  private Set<String> getHasSetDataRuleEntKeys()
  {
    // The old model reads, or first fills, its own cached key set.
    if (!hasEnableRoleDataRuleNewModel)
      return getHasSetDataRuleEntKeysInOldMdl();
    DataRulesInfo dataRulesInfoFromCache = getDataRulesInfoFromCache();
    Set<String> hasSetDataRuleEntKeys = new HashSet<>();
    
    List<EntDataRuleInfo> entDataRuleInfos = dataRulesInfoFromCache.getEntDataRuleInfos();
    for (EntDataRuleInfo entDataRuleInfo : entDataRuleInfos)
    {
      if (entDataRuleInfo == null) {
        continue;
      }
      String appId = entDataRuleInfo.getAppId();
      String entNum = entDataRuleInfo.getEntityNum();
      String entKey = entNum + "@" + appId;
      
      List<EntDataRuleInfo.PermItemsDataRule> pidrList = entDataRuleInfo.getPermItemsDataRule();
      List<EntDataRuleInfo.BdPropsDataRule> bdPdrList = entDataRuleInfo.getBdPropsDataRule();
      // An entity with no permission-item rules and no base-data rules is skipped before the tag
      // scan.
      if (((pidrList != null) && (!pidrList.isEmpty())) || ((bdPdrList != null) && (!bdPdrList.isEmpty()))) {
        boolean existAtLeastOnePidr = false;
        if (pidrList != null) {
          // One rule not tagged DEL is enough. Example: rules tagged [DEL, ADD] keep the entity,
          // while [DEL, DEL] with no base-data rules drop it.
          for (EntDataRuleInfo.PermItemsDataRule pidr : pidrList)
          {
            if (EnumsDataChangeType.DEL.equals(pidr.getDataChangeType())) continue;
            existAtLeastOnePidr = true;
          }
        }
        boolean existAtLeastOneBdPdr = false;
        if (bdPdrList != null) {
          for (EntDataRuleInfo.BdPropsDataRule bdPdr : bdPdrList)
          {
            if (EnumsDataChangeType.DEL.equals(bdPdr.getDataChangeType())) continue;
            existAtLeastOneBdPdr = true;
          }
        }
        
        if ((existAtLeastOnePidr) || (existAtLeastOneBdPdr))
        {
          hasSetDataRuleEntKeys.add(entKey);
        }
      }
    }
    return hasSetDataRuleEntKeys;
  }
  
  /**
   * Old-model key set. It is worked out once from the stored role rules and then served from the
   * page cache.
   */
  private Set<String> getHasSetDataRuleEntKeysInOldMdl() {
    Set<String> hasSetDataRuleEntKeys = new HashSet<>();
    
    String hasSetEntKeysCache = getPermPageCacheUtil().get("pageCache_DataRule_hasSetEntKeys");
    if (StringUtils.isEmpty(hasSetEntKeysCache)) {
      // A new record has no id, so a copied role's id given in the show parameter is used to
      // pre-fill the set.
      String roleId = (String)getModel().getDataEntity().getPkValue();
      if (StringUtils.isEmpty(roleId)) {
        String copyRoleId = (String)getView().getFormShowParameter().getCustomParam("copy_role_id");
        if (StringUtils.isNotEmpty(copyRoleId))
          roleId = copyRoleId;
      }
      if (StringUtils.isNotEmpty(roleId))
      {
        List<String> queryRoleIds = new ArrayList<>();
        queryRoleIds.add(roleId);
        // Only common role data rules for this one role are fetched; the result is keyed by role
        // id.
        Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
        if (queryCommonRoleDataRules != null) {
          DataRulesInfo roleDatatRules = queryCommonRoleDataRules.get(roleId);
          if (roleDatatRules != null) {
            List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
            for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
              if (drei == null) {
                continue;
              }
              String appId = drei.getAppId();
              String entityNum = drei.getEntityNum();
              String entityKey = entityNum + "@" + appId;
              hasSetDataRuleEntKeys.add(entityKey);
            }
          }
        }
      }
      // The set is cached even when empty, so later calls skip the query and deserialize this
      // value instead.
      getPermPageCacheUtil().put("pageCache_DataRule_hasSetEntKeys", 
        SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
    } else {
      // Served from the page cache as a raw Set built from the JSON.
      hasSetDataRuleEntKeys = (Set)SerializationUtils.fromJsonString(hasSetEntKeysCache, Set.class);
    }
    return hasSetDataRuleEntKeys;
  }
  
  /**
   * Reconciles the cached rules for the focused entity with one grid, either the permission-item
   * grid or the base-data grid, tagging each rule so a later save can tell inserts, updates and
   * deletes apart.
   */
  private void setDataRulePageCacheByView(String entryEntityKey)
  {
    String[] entityInfo = getFocusEntityInfo("tree_datarule");
    if ((entityInfo == null) || (entityInfo.length == 0)) return;
    String appId = entityInfo[0];
    String entityNum = entityInfo[1];
    if (!hasEnableRoleDataRuleNewModel) {
      // The old model has its own routine, keyed by the same app id and entity number.
      setDataRulePageCacheByViewDeprecated(entryEntityKey, appId, entityNum);
      return;
    }
    boolean hasChangedAnything = false;
    DataRulesInfo drsi = getDataRulesInfoFromCache();
    // Without a cached DataRulesInfo or entity list there is nothing to reconcile, and nothing is
    // written.
    if (drsi == null) return;
    List<EntDataRuleInfo> entDrInfos = drsi.getEntDataRuleInfos();
    if (entDrInfos == null) return;
    EntDataRuleInfo edriFromCache = null;
    // Finds the cached entry for the focused entity; entries missing an app id or entity number
    // can never match.
    for (EntDataRuleInfo edriFromCacheTemp : entDrInfos) {
      if (edriFromCacheTemp == null) continue;
      String appIdFromCache = edriFromCacheTemp.getAppId();
      String entNumFromCache = edriFromCacheTemp.getEntityNum();
      if ((StringUtils.isEmpty(appIdFromCache)) || (StringUtils.isEmpty(entNumFromCache))) {
        continue;
      }
      if ((Objects.equals(appId, appIdFromCache)) && (Objects.equals(entityNum, entNumFromCache))) {
        edriFromCache = edriFromCacheTemp;
        break;
      }
    }
    // The new entry is appended to the shared list so the write-back at the end includes it.
    if (edriFromCache == null) {
      edriFromCache = new EntDataRuleInfo();
      edriFromCache.setAppId(appId);
      edriFromCache.setEntityNum(entityNum);
      entDrInfos.add(edriFromCache);
    }
    List<EntDataRuleInfo.PermItemsDataRule> pidrListFromCache = edriFromCache.getPermItemsDataRule();
    List<EntDataRuleInfo.BdPropsDataRule> bpdrListFromCache = edriFromCache.getBdPropsDataRule();
    if (entryEntityKey.equals("entryentity_datarule"))
    {
      int permItemDataRuleCount = getModel().getEntryRowCount("entryentity_datarule");
      // First pass, cache to grid. Each cached rule is looked up by permission-item id in the
      // grid. Example: cache {A: rule 1 DEFAULT, B: rule 2 ADD} and grid {A: rule 3, C: rule 4}
      // give A set to id 3 and tagged UPDATE, and B removed; the second pass then adds C tagged
      // ADD.
      for (Iterator<EntDataRuleInfo.PermItemsDataRule> iterator = pidrListFromCache.iterator(); iterator.hasNext();) { EntDataRuleInfo.PermItemsDataRule pidr = iterator.next();
        String permItemIdFromCache = pidr.getPermItemId();
        DataRuleInfo driFromCache = pidr.getDataRule();
        EnumsDataChangeType cacheChangeType = pidr.getDataChangeType();
        // Incomplete cached entries are neither matched nor tagged, so they stay as they are.
        if ((StringUtils.isEmpty(permItemIdFromCache)) || (driFromCache == null) || (driFromCache.getId() == null) || (driFromCache.getId().longValue() == 0L)) {
          continue;
        }
        Long dataRuleIdFromCache = driFromCache.getId();
        
        boolean hasFound = false;
        for (int i = 0; i < permItemDataRuleCount; i++) {
          DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
          if (permItemDObj == null) {
            continue;
          }
          DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
          if (dataRuleDObj == null) {
            continue;
          }
          String permItemFromView = (String)permItemDObj.getPkValue();
          Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
          // Grid rows without an item or with no rule (id 0 or null) count as absent.
          if ((StringUtils.isEmpty(permItemFromView)) || (dataRuleIdFromView == null) || (dataRuleIdFromView.longValue() == 0L)) {
            continue;
          }
          if (Objects.equals(permItemIdFromCache, permItemFromView)) {
            hasFound = true;
            // The same rule is back in the grid, so a DEL tag returns to DEFAULT. This alone does
            // not set hasChangedAnything.
            if (Objects.equals(dataRuleIdFromCache, dataRuleIdFromView)) {
              if (EnumsDataChangeType.DEL.equals(cacheChangeType)) {
                pidr.setDataChangeType(EnumsDataChangeType.DEFAULT);
              }
            } else {
              // The rule id changes even for an entry tagged ADD or UPDATE; only DEL or DEFAULT
              // entries are retagged, so an ADD stays an insert.
              driFromCache.setId(dataRuleIdFromView);
              if ((EnumsDataChangeType.DEL.equals(cacheChangeType)) || (EnumsDataChangeType.DEFAULT.equals(cacheChangeType))) {
                pidr.setDataChangeType(EnumsDataChangeType.UPDATE);
                hasChangedAnything = true;
              }
            }
          }
        }
        if (!hasFound) {
          // An ADD that no longer appears in the grid was never saved, so it is dropped; any other
          // entry is tagged DEL so the save deletes it.
          if (EnumsDataChangeType.ADD.equals(pidr.getDataChangeType())) {
            iterator.remove();
          } else {
            pidr.setDataChangeType(EnumsDataChangeType.DEL);
          }
          hasChangedAnything = true;
        }
      }
      // Second pass, grid to cache. Each valid row with no cached entry for its permission item
      // becomes a new rule tagged ADD.
      for (int i = 0; i < permItemDataRuleCount; i++) {
        DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
        if (permItemDObj == null) {
          continue;
        }
        DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
        if (dataRuleDObj == null) {
          continue;
        }
        String permItemIdFromView = (String)permItemDObj.getPkValue();
        Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
        if ((StringUtils.isEmpty(permItemIdFromView)) || (dataRuleIdFromView == null) || (dataRuleIdFromView.longValue() == 0L)) {
          continue;
        }
        
        boolean hasFound = false;
        for (EntDataRuleInfo.PermItemsDataRule pidr : pidrListFromCache) {
          String permItemFromCache = pidr.getPermItemId();
          DataRuleInfo driFromCache = pidr.getDataRule();
          if ((StringUtils.isEmpty(permItemFromCache)) || (driFromCache == null) || (driFromCache.getId() == null) || (driFromCache.getId().longValue() == 0L)) {
            continue;
          }
          if (Objects.equals(permItemFromCache, permItemIdFromView)) {
            hasFound = true;
          }
        }
        if (!hasFound) {
          EntDataRuleInfo.PermItemsDataRule pidr = new EntDataRuleInfo.PermItemsDataRule();
          pidr.setPermItemId(permItemIdFromView);
          DataRuleInfo dri = new DataRuleInfo();
          dri.setId(dataRuleIdFromView);
          pidr.setDataRule(dri);
          pidr.setDataChangeType(EnumsDataChangeType.ADD);
          hasChangedAnything = true;
          pidrListFromCache.add(pidr);
        }
      }
    }
    else if (entryEntityKey.equals("entryentity_bddatarule"))
    {
      int bdpdrCount = getModel().getEntryRowCount("entryentity_bddatarule");
      
      for (Iterator<EntDataRuleInfo.BdPropsDataRule> iterator = bpdrListFromCache.iterator(); iterator.hasNext();) { EntDataRuleInfo.BdPropsDataRule bpdr = iterator.next();
        String propKeyFromCache = bpdr.getPropKey();
        DataRuleInfo driFromCache = bpdr.getDataRule();
        EnumsDataChangeType cacheChangeType = bpdr.getDataChangeType();
        if ((StringUtils.isEmpty(propKeyFromCache)) || (driFromCache == null) || (driFromCache.getId() == null) || (driFromCache.getId().longValue() == 0L)) {
          continue;
        }
        Long dataRuleIdFromCache = driFromCache.getId();
        
        boolean hasFound = false;
        for (int i = 0; i < bdpdrCount; i++) {
          String propKeyFromView = (String)getModel().getValue("bdpropkey", i);
          if (StringUtils.isEmpty(propKeyFromView)) {
            continue;
          }
          DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
          if (bdEntDObj == null) {
            continue;
          }
          DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
          if (dataRuleDObj == null) {
            continue;
          }
          Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
          if ((dataRuleIdFromView == null) || (dataRuleIdFromView.longValue() == 0L)) {
            continue;
          }
          if (Objects.equals(propKeyFromCache, propKeyFromView)) {
            hasFound = true;
            if (Objects.equals(dataRuleIdFromCache, dataRuleIdFromView)) {
              if (EnumsDataChangeType.DEL.equals(cacheChangeType)) {
                bpdr.setDataChangeType(EnumsDataChangeType.DEFAULT);
              }
            } else {
              driFromCache.setId(dataRuleIdFromView);
              if ((EnumsDataChangeType.DEL.equals(cacheChangeType)) || (EnumsDataChangeType.DEFAULT.equals(cacheChangeType))) {
                bpdr.setDataChangeType(EnumsDataChangeType.UPDATE);
                hasChangedAnything = true;
              }
            }
          }
        }
        if (!hasFound) {
          if (EnumsDataChangeType.ADD.equals(bpdr.getDataChangeType())) {
            iterator.remove();
          } else {
            bpdr.setDataChangeType(EnumsDataChangeType.DEL);
          }
          hasChangedAnything = true;
        }
      }
      for (int i = 0; i < bdpdrCount; i++) {
        String propKeyFromView = (String)getModel().getValue("bdpropkey", i);
        if (StringUtils.isEmpty(propKeyFromView)) {
          continue;
        }
        DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
        if (bdEntDObj == null) {
          continue;
        }
        DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
        if (dataRuleDObj == null) {
          continue;
        }
        Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
        if ((dataRuleIdFromView == null) || (dataRuleIdFromView.longValue() == 0L)) {
          continue;
        }
        
        boolean hasFound = false;
        for (EntDataRuleInfo.BdPropsDataRule bpdr : bpdrListFromCache) {
          String propKeyFromCache = bpdr.getPropKey();
          DataRuleInfo driFromCache = bpdr.getDataRule();
          if ((StringUtils.isEmpty(propKeyFromCache)) || (driFromCache == null) || (driFromCache.getId() == null) || (driFromCache.getId().longValue() == 0L)) {
            continue;
          }
          if (Objects.equals(propKeyFromCache, propKeyFromView)) {
            hasFound = true;
          }
        }
        if (!hasFound) {
          EntDataRuleInfo.BdPropsDataRule bpdr = new EntDataRuleInfo.BdPropsDataRule();
          bpdr.setPropKey(propKeyFromView);
          // The property's entity number is taken from the primary key of the row's base-data
          // entity.
          bpdr.setPropEntNum((String)bdEntDObj.getPkValue());
          DataRuleInfo dri = new DataRuleInfo();
          dri.setId(dataRuleIdFromView);
          bpdr.setDataRule(dri);
          bpdr.setDataChangeType(EnumsDataChangeType.ADD);
          hasChangedAnything = true;
          bpdrListFromCache.add(bpdr);
        }
      }
    }
    // The parent objects are tagged UPDATE only when a rule was added, removed or retagged, so an
    // unchanged grid leaves their tags alone.
    if (hasChangedAnything) {
      drsi.setDataChangeType(EnumsDataChangeType.UPDATE);
      edriFromCache.setDataChangeType(EnumsDataChangeType.UPDATE);
    }
    // Written back on every path that gets this far, so entries created above and DEL tags turned
    // back to DEFAULT are kept as well.
    resetDrNewMdlCache(drsi);
  }

    /**
     * @Description: 将分录中的数据规则详情设置到页面缓存
     */
    @Deprecated
    private void setDataRulePageCacheByViewDeprecated(String entryEntityKey, String appId, String entityNum) {
        // Copies the rows of one data-rule grid into the cached DataRuleInfo for an entity, keyed
        // as entityNum@appId. entryEntityKey picks the grid: entryentity_datarule fills the
        // permission-item list and entryentity_bddatarule fills the base-data property list; any
        // other key changes neither list.
        String entityKey = entityNum + "@" + appId;
        StringBuilder hasLoadedFlag = new StringBuilder();
        DataRuleInfo dataRuleInfoFromCache = getDataRuleInfoFromCache(entityKey, hasLoadedFlag);
        String roleId = (String) getModel().getDataEntity().getPkValue();
        // With no cached rule, a new enabled, non-detail rule is built whose number is
        // entityNum@appId_roleId_ followed by a 17-digit yyyyMMddHHmmssSSS timestamp, and that
        // number is also its name in the current language.
        if (dataRuleInfoFromCache == null) {
            dataRuleInfoFromCache = new DataRuleInfo();
            dataRuleInfoFromCache.setAppId(appId);
            dataRuleInfoFromCache.setDetail(false);
            dataRuleInfoFromCache.setEnable(Boolean.TRUE);
            dataRuleInfoFromCache.setEntityNum(entityNum);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String dateStr = sdf.format(new Date());
            String dataRuleNum = entityKey + "_" + roleId + "_" + dateStr;
            dataRuleInfoFromCache.setNumber(dataRuleNum);
            ILocaleString lsName = new LocaleString();
            lsName.put(Lang.get().name(), dataRuleNum);
            dataRuleInfoFromCache.setName(lsName);
        }


        // Both lists are read up front so the final emptiness check covers whichever list this
        // call did not touch.
        List<DataRuleInfo.PermItemsDataRule> pidrListFromCache = dataRuleInfoFromCache.getPermItemsDataRule();
        int pidrListFromCacheCount = pidrListFromCache.size();
        List<DataRuleInfo.BdPropsDataRule> bpdrListFromCache = dataRuleInfoFromCache.getBdPropsDataRule();
        int bpdrListFromCacheCount = bpdrListFromCache.size();
        boolean ifSetDetailDataRule = false;
        if (entryEntityKey.equals("entryentity_datarule")) {
            int permItemDataRuleCount = getModel().getEntryRowCount("entryentity_datarule");

            // An empty grid only counts as a change when the cache still held items, so an empty
            // grid with an empty cache writes nothing.
            if (permItemDataRuleCount == 0) {
                if (pidrListFromCacheCount != 0) {
                    pidrListFromCache.clear();
                    ifSetDetailDataRule = true;
                }
            } else {
                // The cached list is rebuilt from scratch; rows without a permission item or
                // without a data rule are dropped, and only the rule id is carried.
                pidrListFromCache.clear();
                for (int i = 0; i < permItemDataRuleCount; i++) {
                    DynamicObject permItemDObj = (DynamicObject) getModel().getValue("permitem", i);
                    if (permItemDObj != null) {
                        DynamicObject dataRuleDObj = (DynamicObject) getModel().getValue("datarule", i);
                        if (dataRuleDObj != null) {
                            DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
                            pidr.setPermItemId((String) permItemDObj.getPkValue());
                            DataRuleInfo dri = new DataRuleInfo();
                            dri.setId((Long) dataRuleDObj.getPkValue());
                            pidr.setDataRule(dri);
                            pidrListFromCache.add(pidr);
                            ifSetDetailDataRule = true;
                        }
                    }
                }
            }
        } else if (entryEntityKey.equals("entryentity_bddatarule")) {
            int bdpdrCount = getModel().getEntryRowCount("entryentity_bddatarule");
            if (bdpdrCount == 0) {
                if (bpdrListFromCacheCount != 0) {
                    bpdrListFromCache.clear();
                    ifSetDetailDataRule = true;
                }
            } else {
                bpdrListFromCache.clear();
                for (int i = 0; i < bdpdrCount; i++) {
                    DynamicObject bdEntDObj = (DynamicObject) getModel().getValue("bdentity", i);
                    if (bdEntDObj != null) {
                        String bdPropKey = (String) getModel().getValue("bdpropkey", i);
                        if (!StringUtils.isEmpty(bdPropKey)) {
                            DynamicObject dataRuleDObj = (DynamicObject) getModel().getValue("bddatarule", i);
                            if (dataRuleDObj != null) {
                                DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
                                bpdr.setPropKey(bdPropKey);
                                bpdr.setPropEntNum((String) bdEntDObj.getPkValue());

                                DataRuleInfo dri = new DataRuleInfo();
                                dri.setId((Long) dataRuleDObj.getPkValue());
                                bpdr.setDataRule(dri);
                                bpdrListFromCache.add(bpdr);
                                ifSetDetailDataRule = true;
                            }
                        }
                    }
                }
            }
        }

        // The rule goes back to the cache only when at least one row was added or a non-empty list
        // was cleared.
        if (ifSetDetailDataRule) {
            setDataRuleInfoToCache(entityKey, dataRuleInfoFromCache, false);
        }

        // When both lists end up empty, null is written with the flag true, and this replaces any
        // detail just stored.
        if (CollectionUtils.isEmpty(pidrListFromCache) && CollectionUtils.isEmpty(bpdrListFromCache)) {
            setDataRuleInfoToCache(entityKey, null, true);
        }
    }

    /**
     * Reads bizcloud.id from the first bos_devportal_bizapp record whose id matches; returns null
     * when nothing is found.
     */
    private String queryCloudIdByAppId(String bizAppId) {
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id", new QFilter[]{new QFilter("id", "=", bizAppId)});
        String bizCloudId = null;
        if (arrDObj != null && arrDObj.length > 0) {
            bizCloudId = arrDObj[0].getString("bizcloud.id");
        }
        return bizCloudId;
    }

    /**
     * Order matters: function permissions, then field permissions, then data permissions. Any
     * exception stops the remaining steps and is turned into a business exception after an
     * operation log is written.
     */
    @Override
    protected void save(String roleId) {
        // An empty role id means nothing can be stored, so the method logs and returns without
        // saving anything.
        if (StringUtils.isEmpty(roleId)) {
            logger.warn("roleId is null or empty!");
            return;
        }
        //指标权限和功能权限保存报错，则不保存数据规则
        try {
            // 保存功能权限
            saveFuncPerm(roleId, null);

            // Gets the page-cache key pairs for the role's function-permission state so saveFps
            // can reset them to "unchanged".
            List<Map<String, String>> saveFpsParamList = RoleEditNewPlugin.getFpsParamList(roleId);

            // 保存后清空功能权限相关的页面缓存
            saveFps(saveFpsParamList);

            //保存字段权限
            saveFieldPerm(roleId);
            //保存数据规则
            if (hasEnableOldDataRule) {
                // Old data-permission mode stores per-role data permission together with the users
                // the role affects, then reloads the entity focused before the save.
                List<String> roleIds = new ArrayList<>(10);
                roleIds.add(roleId);
                saveDataPerm(roleId, PermCommonUtil.getInfluencedUserByRole(roleIds));
                refreshDataPerm(getPermPageCacheUtil().get("pagecache_dataperm_previous_focusNode"));
            } else {
                // New mode saves data rules and then refreshes the data-rule cache.
                saveDataRule(roleId, null);
                refreshDataRuleCacheAfterSave();
            }

            // Marks the model changed, shows the delete button (the role now exists) and repaints
            // before the field-permission tree is refocused.
            PermFormCommonUtil.setDataChanged(getModel(), true, false);
            getView().setVisible(Boolean.TRUE, new String[]{"bar_delete"});
            getView().updateView();
            //保存后，聚焦至之前有处理规则的实体
            String fieldPermNodeJson = getPermPageCacheUtil().get("fieldperm_focusentitynode");
            // The focused field-permission node is cached as JSON with parentid, id and text;
            // rebuilding it and simulating a click reloads that entity's field rules after the
            // refresh.
            if (StringUtils.isNotEmpty(fieldPermNodeJson)) {
                Map<String, Object> fieldPermNodeMap = (Map<String, Object>) SerializationUtils.fromJsonString(fieldPermNodeJson, Map.class);
                TreeNode fieldPermNode = new TreeNode(String.valueOf(fieldPermNodeMap.get("parentid")),
                        String.valueOf(fieldPermNodeMap.get("id")), String.valueOf(fieldPermNodeMap.get("text")), fieldPermNodeMap);
                TreeView fieldPermTree = this.getControl("tree_fieldperm");
                fieldPermTree.focusNode(fieldPermNode);
                fieldPermTree.treeNodeClick(fieldPermNode.getParentid(), fieldPermNode.getId());
            }

            // Cleared only after all saves succeed, so a failed save leaves the form dirty and
            // keeps every change marker.
            getModel().setDataChanged(false);
            getPermPageCacheUtil().put("isSave", "true"); //保存标识
            getPermPageCacheUtil().remove("datarule_change");//保存后，数据规则已保存，需要清除change标识
            getPermPageCacheUtil().remove("afterCopyData");
            //本次保存后，保存标记清除
            getPermPageCacheUtil().remove("fps_change");
            getPermPageCacheUtil().remove("fps_sensitive_change");
        } catch (Exception e) {
            // The failure is logged, then recorded in the permission operation log against the
            // role number, with "" when the role row cannot be found and "0" as the result.
            logger.warn("通用角色权限配置保存失败," + e.getMessage(), e);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("perm_role", "number", new QFilter[]{new QFilter("id", "=", roleId)});
            String roleNum = null == dynamicObject ? "" : dynamicObject.getString("number");
            String curLogAppId = AppHelper.getCurAppId("perm_role", getView().getFormShowParameter().getAppId());
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("通用角色保存", "RoleEditNewPlugin_21", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("通用角色保存失败。", "RoleEditNewPlugin_22", "bos-permission-formplugin");
            String[] opDescParam = null;
            String oldOpDescription = ResManager.loadKDString("通用角色保存失败。", "RoleEditNewPlugin_22", "bos-permission-formplugin", new Object[0]);
            PermCommonUtil.addLog(null, null,
                    "perm_role", roleNum, "0", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam,
                    oldOpDescription, null, null, curLogAppId);
            // Only the message is kept in the rethrown exception; the cause stays in the warning
            // log above.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * For each parameter map, both the "may change" key and the saved key are set to "", which
     * marks the freshly saved function permissions as unchanged; maps lacking a key skip that key.
     */
    private void saveFps(List<Map<String, String>> saveFpsParamList) {
        if (null == saveFpsParamList || saveFpsParamList.isEmpty()) {
            return;
        }
        for (Map<String, String> saveFpsParam : saveFpsParamList) {
            String pgCacheMaychangeKey = saveFpsParam.get("pgCacheMaychangeKey");
            String pgCacheKey = saveFpsParam.get("pgCacheKey");
            // The pre-save "may change" entry no longer applies once the data is stored.
            if (StringUtils.isNotEmpty(pgCacheMaychangeKey)) {
                //因为是保存后的pgCacheKey，所以得清空 之前的pgCacheMaychangeKey缓存
                getPermPageCacheUtil().putBigObject(pgCacheMaychangeKey, "");
            }
            if (StringUtils.isNotEmpty(pgCacheKey)) {
                //保存后的pgCacheKey，保存后一开始默认是不变的
                getPermPageCacheUtil().putBigObject(pgCacheKey, "");
            }
        }
    }

    /**
     * Clears the business-changed bit of each named property on the root data entity, so edits to
     * those properties do not count when the close check asks whether data changed.
     */
    private void skipCheckChangeForNoField(String[] arrPropKey) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        //从模型动态数据层面上跳过对一些无字段修改的校验
        for (String propKey : arrPropKey) {
            // Properties are looked up by name and reset by ordinal, which is how DataEntityState
            // tracks change bits.
            IDataEntityProperty prop = (IDataEntityProperty) properties.get(propKey);
            //标记为未修改
            dataEntityState.setBizChanged(prop.getOrdinal(), false);
        }
    }

    /**
     * Runs before the page closes and may cancel the close in two cases: unsaved changes, or an
     * assign page for this role still open in edit mode.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //从模型动态数据层面上跳过对一些无字段修改的校验
        skipCheckChangeForNoField(SKIP_CHECK_CHANGE_PROPS);

        IDataModel model = this.getModel();

        // The user is asked to confirm and the close is cancelled for now; the continue_close
        // callback then decides whether to close.
        if (e.isCheckDataChange()) {
            if (model.getDataChanged()) {
                // 提示保存数据，防止数据丢失
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
                this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleEditNewPlugin_23", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                e.setCancel(true);
            }
        }

        // Cleared even when the close is cancelled above, so the parent's next open does not copy
        // the old role again.
        IFormView parentView = getParentView();
        //关闭页面时清除父页面中复制角色Id的参数
        if (parentView != null) {
            parentView.getFormShowParameter().getCustomParams().remove("copy_role_id");
        }
        String roleId = (String) getModel().getDataEntity().getPkValue();
        String parentViewPageId = getPermPageCacheUtil().get("parentViewPageId");
        // Assign page ids join role id, page type and the cached parent page id, for example
        // "100-assignOrgUser-p1", so they only match pages opened from the same parent.
        String assignOrgUserPageId = roleId + "-" + "assignOrgUser" + "-" + parentViewPageId;
        String assignUserOrgPageId = roleId + "-" + "assignUserOrg" + "-" + parentViewPageId;
        IFormView assignOrgUserFv = getView().getView(assignOrgUserPageId);
        IFormView assignUserOrgFv = getView().getView(assignUserOrgPageId);
        // Only edit mode blocks here; the message names the entity of whichever assign page is
        // open, the org-user page winning when both are open.
        boolean isEdit = getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT);
        if (isEdit && (assignOrgUserFv != null || assignUserOrgFv != null)) {
            String entityId = assignOrgUserFv == null ? assignUserOrgFv.getEntityId() : assignOrgUserFv.getEntityId();
            String entityName = EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
            this.getView().showMessage(ResManager.loadKDString("已打开“%s”页签，请先关闭后再进行操作", "RoleEditNewPlugin_24", "bos-permission-formplugin", new Object[]{entityName}));
            e.setCancel(true);
            return;
        }
    }

    /**
     * 组织和用户关系页面操作，会打开一个新的页面，需将此页面的pageid保存到缓存中，用于后续控制两个页面不同时操作。
     */
    private void setParentViewIdToCache() {
        // Stores the parent's page id, or this page's own id when there is no parent, under
        // parentViewPageId; beforeClosed later builds the assign page ids from this value.
        IFormView parentView = getParentView();
        if (parentView != null) {
            String parentViewPageId = parentView.getPageId();
            getPermPageCacheUtil().put("parentViewPageId", parentViewPageId);
        } else {
            String curViewPageId = getView().getPageId();
            getPermPageCacheUtil().put("parentViewPageId", curViewPageId);
        }
    }

    /**
     * Exactly one of the old data-permission tab and the new data-rules tab is shown, chosen by
     * hasEnableOldDataRule; tab_datarule is always hidden.
     */
    private void showOldOrNewDataRule() {
        getView().setVisible(hasEnableOldDataRule, new String[]{"tabpage_dataperm"});
        getView().setVisible(!hasEnableOldDataRule, new String[]{"tabpage_datarules"});
        getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
        //隐藏数据权限tab
        String fsp_hide_datapermTab = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
        // Any non-empty value of this custom parameter hides both data tabs, whichever mode is on.
        if (StringUtils.isNotEmpty(fsp_hide_datapermTab)) {
            getView().setVisible(Boolean.FALSE, new String[]{"tabpage_dataperm"});
            getView().setVisible(Boolean.FALSE, new String[]{"tabpage_datarules"});
        }
    }

    /**
     * Caches the entity keys that have field setup as a JSON list and redraws the field-permission
     * tree from it; in old mode the data-permission entity keys are cached in the same way.
     */
    private void loadSetupInfo() {
        //获取字段权限
        List<String> fieldEntityKeys = getFieldPermInfoFromDataSetUp();
        getPermPageCacheUtil().put(getPageCacheSetFieldPermKey(""), SerializationUtils.toJsonString(fieldEntityKeys));
        refreshFieldPermList("tree_fieldperm");

        //获取数据权限
        if (hasEnableOldDataRule) {
            List<String> dataEntityKeys = getDataPermInfoFromDataSetUp();
            getPermPageCacheUtil().put(getPageCacheSetDataPermKey(""), SerializationUtils.toJsonString(dataEntityKeys));
        }
    }

    /**
     * @Description: 刷新功能权限和数据规则左侧树, includeAll计算所有应用和业务对象,includeAll=false计算给定业务模型下业务对象
     * @param bizAppId:业务模型，includeAll
     */
    private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {

        // Both trees are cleared first; the data-rule tree is always rebuilt in full, and only the
        // function-permission tree depends on includeAll.
        getAllFuncPermTreeView().deleteAllNodes();
        getDataRuleTreeView().deleteAllNodes();
        dataRuleTreeUtil.initTree(true, ConstantsHelper.getAssignObj());
        //计算所有应用和业务对象
        if (includeAll) {
            allFuncPermTreeUtil.initTree(true, AllFuncPermTreeUtil.getNAME_FUNCPERM());
        } else {
            //筛选
            String filterAppNumsStr = (String) getView().getFormShowParameter().
                    getCustomParam("FormShowParam_appNum");
            // Filter app ids come from the FormShowParam_appNum parameter, which may hold
            // comma-separated app numbers; the value SCP disables this filter.
            List<String> filterAppIds = new ArrayList<>();
            if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("SCP")) {
                if (filterAppNumsStr.contains(",")) {
                    // For "a, b" the split gives "a" and " b"; each part is trimmed, and a part
                    // that does not resolve to an app is logged and skipped.
                    List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                    for (String filterAppNum : filterAppNums) {
                        if (StringUtils.isEmpty(filterAppNum)) {
                            continue;
                        }
                        filterAppNum = filterAppNum.trim();
                        String filterAppId = "";
                        try {
                            filterAppId = AppHelper.getMetaAppInfo(filterAppNum).getId();
                        } catch (Exception e) {
                            logger.warn("自定义的过滤应用编码有误：", e);
                            continue;
                        }
                        filterAppIds.add(filterAppId);
                    }
                } else {
                    String filterAppId = "";
                    try {
                        // When a single number fails to resolve, the id stays "" and is added, and
                        // the build loop below skips it.
                        filterAppId = AppHelper.getMetaAppInfo(filterAppNumsStr).getId();
                    } catch (Exception e) {
                        logger.warn("自定义的过滤应用编码有误：", e);
                    }
                    filterAppIds.add(filterAppId);
                }
            }
            // The role's own business app always joins the filter, so the tree shows it even when
            // no parameter is given.
            if (StringUtils.isNotEmpty(bizAppId)) {
                filterAppIds.add(bizAppId);
            }
            //指定业务模型
            Set<String> hasAddBizCloudId = new HashSet<>(filterAppIds.size());
            // Builds the tree by hand: one cloud node per distinct cloud id, then an app node and
            // its entity nodes for every filter app.
            TreeNode rootNode = allFuncPermTreeUtil.createRootNode();
            Map<String, String> allEntNumAndNameMap = FormHelper.getAllCheckPermObjNumAndNameMap();
            for (String filterAppId : filterAppIds) {
                if (StringUtils.isEmpty(filterAppId)) {
                    continue;
                }
                filterAppId = filterAppId.trim();
                String bizCloudId = queryCloudIdByAppId(filterAppId);
                // The set holds cloud ids already added, so two apps in one cloud share a single
                // cloud node; an unknown app gives a null cloud id, which the set also accepts.
                if (hasAddBizCloudId.add(bizCloudId)) {
                    allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
                }
                allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
                allFuncPermTreeUtil.addEntityNode(filterAppId, allEntNumAndNameMap);
                // Node ids use the suffixes #cloud and #app, so expand must build the same form
                // the tree util gives them.
                getAllFuncPermTreeView().expand(bizCloudId + "#cloud");
                getAllFuncPermTreeView().expand(filterAppId + "#app");
            }
            // The root node is expanded last, after all clouds and apps are in place.
            getAllFuncPermTreeView().expand(rootNode.getId());//展开根节点
        }
    }

    /**
     * @Description：权限左侧树保持和"包含下级权限元数据"选择框一致
     */
    private void refreshLeftTree() {
        // A bizdomain value that is not a DynamicObject is treated as empty and leads to the full,
        // unfiltered tree.
        Object bizdomainObj = getModel().getValue("bizdomain");
        DynamicObject bizApp = bizdomainObj instanceof DynamicObject ? (DynamicObject) bizdomainObj : null;
        if (bizApp != null) {
            String bizAppId = bizApp.getString("id");
            bizAppId = getOriginalAppId(bizAppId);
            Boolean value = (Boolean) getModel().getValue("chkincludeall");
            // The checkbox value is cached as "true" or "false" before the tree is rebuilt; it
            // must be set, or the unboxing to boolean fails.
            getPermPageCacheUtil().put("pageCache_chkincludeall", value.toString());
            refreshAllFuncTreeView(bizAppId, value);
        } else {
            refreshAllFuncTreeView(null, true);
        }
    }

    @Override
    protected void loadPermInfo() {
        // A new role has no id yet, so when the form was opened to copy a role, the source role's
        // permissions are loaded instead.
        String roleId = (String) getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        userFuncPermTreeUtil.loadRolePermFromDB(roleId);
        //旧版数据权限下不显示“新增”按钮
        if (hasEnableOldDataRule) {
            // In old data-permission mode the add button of the data-permission filter grid is
            // hidden.
            PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
        }
    }

    private void loadAssignAdminGrp() {
        // New roles have no stored admin-group links, so only existing roles load this grid.
        String roleId = (String) getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            return;//不处理新增权限
        }

        //1.根据主键id查出关联的管理员组的id赋值给管理员组分录
        DynamicObject[] assignAdminGrpObjs = BusinessDataServiceHelper.load("perm_admingrouprole", "admingroup,modifiable", new QFilter("role", "=", roleId).toArray());
        // Each perm_admingrouprole row gives one grid row of entry id, admin group id and the
        // modifiable flag, in the column order of the TableValueSetter.
        if (assignAdminGrpObjs == null || assignAdminGrpObjs.length == 0) {
            return;//不处理没有管理员组的情况
        }
        TableValueSetter vs = new TableValueSetter("admgrp_entryid", "admingrp", "rolemodifiable");
        // Rows are created between beginInit and endInit, so the grid loads them as initial data
        // and not as user edits.
        getModel().beginInit();
        for (int i = 0; i < assignAdminGrpObjs.length; i++) {
            Object adminGrpObj = assignAdminGrpObjs[i].get("admingroup");
            // A link whose admin group no longer resolves is left out of the grid and sets
            // adminGrp_change, so the role counts as changed.
            if (adminGrpObj == null) {
                getPermPageCacheUtil().put("adminGrp_change", "true");
            } else {
                Long entryId = assignAdminGrpObjs[i].getLong("id");
                Long adminGrpId = assignAdminGrpObjs[i].getLong("admingroup_id");
                boolean roleModifable = assignAdminGrpObjs[i].getBoolean("modifiable");
                vs.addRow(entryId, adminGrpId, roleModifable);

            }
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entry_assign_admingrp", vs);
        // The entry grid is repainted on its own after loading, without a full view update.
        getModel().endInit();
        getView().updateView("entry_assign_admingrp");
        return;
    }

    /**
     * if set the custom app num filter to the bizdomain field
     *
     * @return
     */
    protected boolean ifSetCustomAppNumFilter() {
        // A missing page cache counts as an empty number. The method returns true only for a
        // non-empty value other than "SCP", so a null, "" or "SCP" value all give false.
        String appNum = null == getPermPageCacheUtil() ? "" : getPermPageCacheUtil().get("FormShowParam_appNum");
        if (StringUtils.isNotEmpty(appNum) && !"SCP".equals(appNum)) {
            return true;
        }
        return false;
    }

    /**
     * init formplugin basee info
     */
    @Override
    protected void loadBaseInfo() {
        // The no-argument hook always treats the form as a new role, which lets the admin-group
        // default be filled in.
        loadBaseInfo(true);
    }

    protected void loadBaseInfo(boolean isNewRole) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String selRoleGroup = (String) fsp.getCustomParam("selRoleGroup");
        boolean iscopy = false;
        // The flag is read only when the key exists, so a form opened without "iscopy" is treated
        // as a plain new role.
        if (fsp.getCustomParams().containsKey("iscopy")) {
            iscopy = (Boolean) fsp.getCustomParam("iscopy");
        }

        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(selRoleGroup)) { // 选中的是该固定分组时不设置角色分组
                // When the parameter is absent, `selRoleGroup` is null and the group field is set
                // to null.
                this.getModel().setValue("group", selRoleGroup);
            }
            // A copied role is never system-owned and takes the role type of its source row. A
            // plain new role gets type "1" instead.
            if (iscopy) {
                this.getModel().setValue("issystem", false);
                String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
                if (StringUtils.isNotEmpty(copyRoleId)) {
                    // The result is used without a null check, so `copy_role_id` must name an
                    // existing perm_role row.
                    DynamicObject roleType = BusinessDataServiceHelper.loadSingleFromCache("perm_role", "roletype", new QFilter[]{new QFilter("id", "=", copyRoleId)});
                    this.getModel().setValue("roletype", roleType.get("roletype"));
                }
            } else {
                this.getModel().setValue("roletype", "1");
            }
        }

        // 设置应用字段的过滤条件
        BasedataEdit bde = (BasedataEdit) this.getControl("bizdomain");

        // The base filter keeps only applications with deploystatus "2" and visible "1". One of
        // the two filters below is then added to it.
        QFilter qf = new QFilter("deploystatus", "=", "2");
        QFilter qf2 = new QFilter("visible", "=", "1");
        qf = qf.and(qf2);

        boolean ifSetCustomAppNumFilter = false;
        // This reads the same cache key that `ifSetCustomAppNumFilter` checks. That check runs
        // first under `&&`, so `contains` is only reached on a non-empty string.
        String filterAppNumsStr = null == getPermPageCacheUtil() ? "" : getPermPageCacheUtil().get("FormShowParam_appNum");
        if(ifSetCustomAppNumFilter() && filterAppNumsStr.contains(",")) { // filterAppNum中可能包含多个应用
            // With several numbers only the first is used. For example "A,B" becomes "A", and a
            // value with no comma is kept whole.
            List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
            if(!CollectionUtils.isEmpty(filterAppNums)) {
                filterAppNumsStr = filterAppNums.get(0); // 取第一个
            }
        }
        // The custom app number and the admin-charge range are exclusive. A cached number pins the
        // field to that one application. Otherwise the admin's charge range applies, or no extra
        // filter when that range is null.
        if (ifSetCustomAppNumFilter()) {
            ifSetCustomAppNumFilter = true;
            QFilter qf3 = new QFilter("number", "=", filterAppNumsStr);
            qf = qf.and(qf3);
        } else {
            QFilter adminChargeAppQFilter = getAdminChargeAppQFilter();
            if (adminChargeAppQFilter != null) {
                qf = qf.and(adminChargeAppQFilter);
            }
        }
        qf.and(new QFilter("type", "=", "0"));

        bde.setQFilter(qf);

        // 指定了应用时，默认填入该应用且不可编辑
        Object bizAppObj = this.getModel().getValue("bizdomain");
        // The pinned application is prefilled and locked only when the model has no application
        // yet, so an existing value is never overwritten here.
        if (bizAppObj == null && ifSetCustomAppNumFilter) {
            this.getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
            this.getView().setEnable(Boolean.FALSE, new String[]{"bizdomain"});
        }

        String fsp_dim2user = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2user");
        String fsp_dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");

        // Exactly one of the two assign-user toolbar items stays visible, chosen by the dimension
        // parameter.
        if (IsoDimHelper.checkAuthInSysTree(fsp_dimType)) {
            this.getView().setVisible(true, new String[]{"baritem_dim2user"});
            this.getView().setVisible(false, new String[]{"baritem_org2user"});
        } else {
            this.getView().setVisible(false, new String[]{"baritem_dim2user"});
            this.getView().setVisible(true, new String[]{"baritem_org2user"});
        }

        String fsp_user2dim = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_user2dim");
        String fsp_dim2usrgrp = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2usrgrp");
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();
        // In single-org mode empty captions fall back to resource strings and both items are given
        // an 85px width. The user-to-org item is hidden.
        if (isSingleOrg) {
            if (StringUtils.isEmpty(fsp_dim2user)) {
                fsp_dim2user = ResManager.loadKDString("分配用户", "RoleEditNewPlugin_6", "bos-permission-formplugin");
            }
            if (StringUtils.isEmpty(fsp_dim2usrgrp)) {
                fsp_dim2usrgrp = ResManager.loadKDString("分配用户组", "RoleEditNewPlugin_7", "bos-permission-formplugin");
            }


            Map<String, Object> captionInfo1 = new HashMap();
            captionInfo1.put("text", new LocaleString(fsp_dim2user));
            captionInfo1.put("w", new LocaleString("85px"));
            this.getView().updateControlMetadata("baritem_org2user", captionInfo1);

            captionInfo1 = new HashMap();
            captionInfo1.put("text", new LocaleString(fsp_dim2usrgrp));
            captionInfo1.put("w", new LocaleString("85px"));
            this.getView().updateControlMetadata("baritem_org2usrgrp", captionInfo1);

            this.getView().setVisible(Boolean.FALSE, new String[]{"baritem_user2org"});
        } else {
            // In multi-org mode a caption is replaced only when its parameter is non-empty. Empty
            // parameters keep the design-time text.
            if (StringUtils.isNotEmpty(fsp_dim2user)) {
                Map<String, Object> captionInfo1 = new HashMap();
                captionInfo1.put("text", new LocaleString(fsp_dim2user));
                this.getView().updateControlMetadata("baritem_org2user", captionInfo1);
            }

            if (StringUtils.isNotEmpty(fsp_user2dim)) {
                Map<String, Object> captionInfo2 = new HashMap();
                captionInfo2.put("text", new LocaleString(fsp_user2dim));
                this.getView().updateControlMetadata("baritem_user2org", captionInfo2);
            }

            if (StringUtils.isNotEmpty(fsp_dim2usrgrp)) {
                Map<String, Object> captionInfo3 = new HashMap();
                captionInfo3.put("text", new LocaleString(fsp_dim2usrgrp));
                this.getView().updateControlMetadata("baritem_org2usrgrp", captionInfo3);
            }
        }
        String oldDimType = (String) this.getModel().getValue("dimtypeid_id");
        // The dimension type is set only when the model has none, so an existing role keeps its
        // own. An explicit edit parameter wins, then the first entry of the comma list in
        // FormShowParam_dimension, then "DIM_ORG". For example "D1,D2" resolves through
        // `getSuitableDimType("D1")[2]`.
        if (StringUtils.isEmpty(oldDimType)) {
            String ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isNotEmpty(ctrlType)) {
                String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
                ctrlType = suitableDimType[2];
            } else {
                ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isNotEmpty(ctrlType)) {
                    String[] ctrlTypes = ctrlType.split(",");
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlTypes[0]);// 取第一个；
                    ctrlType = suitableDimType[2];
                } else {
                    ctrlType = "DIM_ORG";
                }
            }
            this.getModel().setValue("dimtypeid", ctrlType);
        }

        String fsp_roleType_mustInput = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_roleType_mustInput");
        // The role type becomes mandatory when this parameter holds any non-empty value, whatever
        // its content.
        if (StringUtils.isNotEmpty(fsp_roleType_mustInput)) {
            ((FieldEdit) this.getView().getControl("roletype")).setMustInput(true);
        }

        String fsp_hide_fieldpermTab = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
        String fsp_hide_datapermTab = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
        if (StringUtils.isNotEmpty(fsp_hide_fieldpermTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_fieldperm"});
        }
        // Hiding data permissions removes both the data-permission page and the data-rules page.
        if (StringUtils.isNotEmpty(fsp_hide_datapermTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_dataperm"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_datarules"});
        }

        String fsp_hide_chkIncludeAll = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_checkIncludeAll");
        if (StringUtils.isNotEmpty(fsp_hide_chkIncludeAll)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"chkincludeall"});
        }

        long curUserId = RequestContext.get().getCurrUserId();
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(curUserId, "10"); // 用户是否为超管
        Boolean createAdminGrpIsEnable = Boolean.FALSE;

        List<Long> userAdminGrpIds = AdminGroupService.getAdminGrpIdsByUser(curUserId);
        // This value is read before the new-role default is written below. For a new role,
        // `canModifyAssignAdminGrpInfo` is therefore computed from what the model held before.
        Long createAdminGrpId = (Long)getModel().getValue("createadmingrp_id"); // 角色属性的创建管理员组
        boolean userAdminGrpIdsIsNotEmpty = (userAdminGrpIds != null && !userAdminGrpIds.isEmpty());
        if(userAdminGrpIdsIsNotEmpty) {
            // 若当前用户既不是超管，也不在创建管理员组内，则其无修改授权范围、管理员组对象；
            boolean canModifyAssignAdminGrpInfo = isSuperAdmin || userAdminGrpIds.contains(createAdminGrpId);
            // For a new role the first group of the user becomes the creating group. The field is
            // editable only when the user has two or more groups. For example, groups [5,7] give 5
            // with the field enabled, while [5] gives 5 with it locked. A null or 0 first id
            // leaves the field unset and locked.
            if(isNewRole) {
                Long firstAdminGrpId = userAdminGrpIds.get(0); // 默认取用户所在管理员组中第一个
                if(firstAdminGrpId != null && !firstAdminGrpId.equals(0L)) {
                    getModel().setValue("createadmingrp", firstAdminGrpId);
                    if(userAdminGrpIds.size() > 1) { // 若用户所在管理员组数量大于一个，可选择
                        createAdminGrpIsEnable = Boolean.TRUE;
                    } else {
                        createAdminGrpIsEnable = Boolean.FALSE;
                    }
                }
            } else {
                // On an existing role, a user who is neither super admin nor in the creating group
                // cannot change the use scope or see the assigned-admin-group page.
                if(!canModifyAssignAdminGrpInfo) {
                    getView().setEnable(Boolean.FALSE, new String[]{"usescope"});
                    getView().setVisible(Boolean.FALSE, new String[]{"tabpage_assignadmingrp"});
                }
            }

            String useScope = (String) getModel().getValue("usescope");
            // Scopes "0" and "2" always hide the assigned-admin-group page. Any other scope shows
            // it only to users allowed to change it.
            if ("0".equals(useScope) ||
                    "2".equals(useScope)) {
                getView().setVisible(Boolean.FALSE, new String[]{"tabpage_assignadmingrp"});
            } else if (canModifyAssignAdminGrpInfo){
                getView().setVisible(Boolean.TRUE, new String[]{"tabpage_assignadmingrp"});
            }
        } else {
            // A user in no admin group, a super admin included, can never edit the use scope or
            // see the assigned-admin-group page.
            getView().setEnable(Boolean.FALSE, new String[]{"usescope"});
            getView().setVisible(Boolean.FALSE, new String[]{"tabpage_assignadmingrp"});
        }

        getView().setEnable(createAdminGrpIsEnable, new String[]{"createadmingrp"});

        // The application is read again because the prefill step above may have just set it.
        bizAppObj = this.getModel().getValue("bizdomain");
        reWriteAppShowName(bizAppObj);

        String id = (String) this.getView().getFormShowParameter().getCustomParams().get("id");
        // The early return also skips caching the application number below, so a form without an
        // id never writes "FormShowParam_appNum" here.
        if (StringUtils.isEmpty(id)) { // 若角色id为空，则隐藏删除按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});
            return;
        }
        if (bizAppObj == null) {
            if (ifSetCustomAppNumFilter) {
                this.getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
                this.getView().setEnable(Boolean.FALSE, new String[]{"bizdomain"});
            }
        } else {
            // When no number was passed in, the saved application's number is cached. After that,
            // `ifSetCustomAppNumFilter` returns true for this page unless the number is "SCP".
            if (null != getPermPageCacheUtil() && StringUtils.isEmpty(getPermPageCacheUtil().get("FormShowParam_appNum"))) {
                if (bizAppObj instanceof DynamicObject) {
                    getPermPageCacheUtil().put("FormShowParam_appNum", ((DynamicObject) bizAppObj).getString("number"));
                }
            }
        }

    }

    /**
     * Runs only for a DynamicObject value. It looks up the display name for the application id and
     * writes it back only when the name is non-empty and differs from the one held. This avoids a
     * needless model change and view refresh.
     */
    private void reWriteAppShowName(Object bizAppObj) {
        // 修正应用的名称
        if (null != bizAppObj && bizAppObj instanceof DynamicObject) {
            DynamicObject app = (DynamicObject) bizAppObj;
            String preName = app.getString("name");
            String appId = app.getString("id");
            Set<String> appIds = AppHelper.getAppId(Sets.newHashSet(appId));
            Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap(appIds);
            String appName = appIdNameMap.get(appId);
            if (StringUtils.isNotEmpty(appName) && !Objects.equals(preName, appName)) {
                app.set("name", new LocaleString(appName).getLocaleValue());
                getModel().setValue("bizdomain", app);
                getView().updateView("bizdomain");
            }
        }
    }

    /**
     * Returns null when the cache is missing, empty, or holds an empty JSON list. The caller then
     * adds no range filter. Otherwise it returns an "id in" filter over the cached ids.
     */
    protected QFilter getAdminChargeAppQFilter() {
        QFilter result = null;
        // 根据管理员负责的应用设置过滤
        String filterAppIdRangeCache = null == getPermPageCacheUtil() ? "" : getPermPageCacheUtil().get("pageCache_adminChargeApp");
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            List<String> filterAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            if (filterAppIds != null && !filterAppIds.isEmpty()) {
                result = new QFilter("id", "in", filterAppIds);
            }
        }
        return result;
    }

    @Deprecated
    protected void deleteRole() {
        // The primary key is cast to String, so this only works for roles whose key is a string
        // id.
        DynamicObject role = (DynamicObject) this.getModel().getDataEntity();
        String roleId = (String) role.getPkValue();

        // 调用delete操作，详细日志中记录插件名称和方法名称
        boolean result = deleteRoleById(roleId);

        // On success the parent form, if any, shows a notice for 3000 ms and this form closes. On
        // failure an error is shown and the form stays open.
        if (result) {
            IFormView parentView = this.getParentView();
            if (null != parentView) {
                parentView.showSuccessNotification(AssignPermConst.getINFO_DEL_SUCCESS(), 3000);
            }
            this.getView().close();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "UserGroupListPlugin_1",
                    "bos-permission-formplugin"));

        }

    }

    /**
     * confirm call back
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Each callback id maps to one action, and a result that matches no branch leaves the form
        // unchanged.
        String callBackId = e.getCallBackId();
        if ("CallBackId_del".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                deleteRole();
            }
        } else if ("continue_close".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                PermFormCommonUtil.closeClientForm(this.getView());
            }
        } else if ("confirm_isNewRole".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.newRole();
            }
        } else if ("CallBackId_delEntry_AdminGrp".equals(callBackId)) {
            // Confirming removal of the admin-group rows switches the scope to "2". That is one of
            // the scopes that hide the assigned-admin-group page.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getModel().setValue("usescope", "2");
            }
        } else if ("CallBackId_usescope_public2private".equals(callBackId)) {
            // Cancelling the public-to-private change sets the scope to "2" on the model.
            if (e.getResult().equals(MessageBoxResult.Cancel)) {
                getModel().setValue("usescope", "2");
            }
        } else if ("CallBackId_usescope_assign2Other".equals(callBackId)) {
            // Confirming runs `sureAssign2PublicOrPri`. Any result other than Cancel or Yes
            // changes nothing.
            if (e.getResult().equals(MessageBoxResult.Cancel)) {   // 点击"放弃保存"，保持原范围
                getModel().setValue("usescope", "1");
            } else if (e.getResult().equals(MessageBoxResult.Yes)) { // 点击"确认"
                sureAssign2PublicOrPri();
            }
        }
    }

    /**
     * Clears every row of the assigned-admin-group entry and hides its page. If that page is the
     * active tab, the form moves to the role permission page so no hidden page stays active. It
     * then flags "adminGrp_change" in the page cache.
     */
    private void sureAssign2PublicOrPri() {
        // 删除指定管理员组分录并隐藏其分页
        getModel().deleteEntryData("entry_assign_admingrp");
        getView().setVisible(Boolean.FALSE, new String[]{"tabpage_assignadmingrp"});

        Tab tab = (Tab) this.getView().getControl("tabap"); // 当前在该分页时切换到角色权限分页
        String curTabPageKey = tab.getCurrentTab();
        if ("tabpage_assignadmingrp".equals(curTabPageKey)) {
            tab.activeTab("tabpage_roleperm");
        }
        getPermPageCacheUtil().put("adminGrp_change", "true");
    }

    /**
     * 组装完整调用delete操作的option中的参数
     *
     * @param option
     * @param op
     * @param opbtn
     * @param permlogBusiType
     * @param interfacemethod
     * @return
     */
    private OperateOption fullDelOperationOption(OperateOption option, String op, String opbtn, String permlogBusiType, String interfacemethod) {
        // A null option gets a fresh one. When detailed permission logging is off, the option is
        // returned with no variables added.
        if (null == option) {
            option = OperateOption.create();
        }
        if (PermCommonUtil.isEnablePermLog()) {// 若记录详细日志才进行日志参数添加赋值
            option.setVariableValue("ENTSAVE_PERMLOG", "1");
            option.setVariableValue("permlog_op", op);
            option.setVariableValue("permlog_opbtn", opbtn);
            option.setVariableValue("permlog_interfacemethod", interfacemethod);
            option.setVariableValue("permlog_busitype", permlogBusiType);
            // Unlike the static variant, the form number and app id come from the current model
            // and show parameter.
            option.setVariableValue("permlog_formnum", this.getModel().getDataEntityType().getName());
            option.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        }
        return option;
    }

    @Deprecated
    public static boolean deleteRoleById(String roleId) {
        // The static variant cannot read a form, so it fills the log variables with fixed values
        // for the perm_role form.
        OperateOption option = OperateOption.create();
        if (PermCommonUtil.isEnablePermLog()) {// 若记录详细日志才进行日志参数添加赋值
            option.setVariableValue("ENTSAVE_PERMLOG", "1");
            option.setVariableValue("permlog_op", "delete");
            option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
            option.setVariableValue("permlog_interfacemethod", "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.deleteRoleById");
            option.setVariableValue("permlog_busitype", "common_role_del");
            option.setVariableValue("permlog_formnum", "perm_role");
            option.setVariableValue("currbizappid", "secm");
        }

        // The role row is loaded by id and passed to the standard "delete" operation. Only the
        // success flag of the operation result is returned.
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "perm_role", new DynamicObject[]{BusinessDataServiceHelper.loadSingle(roleId, "perm_role")}, option);
        if (operationResult.isSuccess()) {
            return true;

        }
        return false;
    }

    /**
     * 获取角色已设置字段权限的业务实体（实体编码@应用ID）
     *
     * @return
     */
    private List<String> getFieldPermInfoFromDataSetUp() {
        // A new copied role has no key yet, so the source role id is used to read its field
        // permissions. If neither id is present, the empty or null key is passed on as it stands.
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return getFieldPermInfoFromDataSetUp(roleId);
    }

    /**
     * Builds keys of the form "entity@appId" in two passes: the first from the role's
     * field-permission rows, then from its field permission schemes. For example, entity E1 in
     * application A1 gives "E1@A1". The list is not de-duplicated, so a key found by both passes
     * appears twice.
     */
    protected List<String> getFieldPermInfoFromDataSetUp(String roleId) {
        List<String> tempEntityKeys = new ArrayList(10);

        // 先从角色字段权限数据获取
        String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.bizapp").toString();
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields, new QFilter[]{new QFilter("role", "=", roleId)});
        // Only the first matching perm_rolefieldperm record is read.
        if (arrDObj != null && arrDObj.length > 0) {
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");

            if (doc != null) {
                String tempEntityNum;
                String tempAppId;
                for (DynamicObject fieldRow : doc) {
                    tempEntityNum = fieldRow.getString("entitytype.id");
                    // A row missing either the entity id or the app id is skipped rather than
                    // producing a partial key.
                    if (StringUtils.isEmpty(tempEntityNum))
                        continue;
                    tempAppId = fieldRow.getString("bizapp.id");
                    if (StringUtils.isEmpty(tempAppId))
                        continue;
                    String tempEntityKey = tempEntityNum + '@' + tempAppId;
                    tempEntityKeys.add(tempEntityKey);
                }
            }
        }

        // 再从字段权限方案获取
        Map<String, Set<FieldPermScheme>> fpsSetMap = PermRoleHelper.getFpsSetMap(Sets.newHashSet(roleId));
        // A map with no set for this role adds nothing, leaving only the keys from the first pass.
        if (null != fpsSetMap && !fpsSetMap.isEmpty()) {
            Set<FieldPermScheme> fieldPermSchemes = fpsSetMap.get(roleId);
            if (null != fieldPermSchemes && !fieldPermSchemes.isEmpty()) {
                for (FieldPermScheme fieldPermScheme : fieldPermSchemes) {
                    tempEntityKeys.add(fieldPermScheme.getEntityNumber() + "@" + fieldPermScheme.getAppId());
                }
            }
        }
        return tempEntityKeys;
    }

    /**
     * 获取数据权限分页业务实体列表
     *
     * @return
     * @deprecated
     */
    @Deprecated
    private List<String> getDataPermInfoFromDataSetUp() {
        // When the old data rules are off, an empty list is returned without any lookup.
        if (!hasEnableOldDataRule) {
            return new ArrayList(8);
        }
        // As in the field variant, a copied new role falls back to the source role id before
        // calling the id-taking overload.
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return getDataPermInfoFromDataSetUp(roleId);
    }

    /**
     * 数据设置左侧只显示有数据权限的实体
     * 
     * @param roleId - 当前角色id
     * @return 实体key列表（实体编码@应用id），无数据时返回null
     */
    @Deprecated
    protected List<String> getDataPermInfoFromDataSetUp(String roleId) {
        List<String> tempEntityKeys = new ArrayList<>();

        // An empty or null role id returns null rather than an empty list, so callers must handle
        // null.
        if (StringUtils.isEmpty(roleId)) {
            return null;
        }

        StringBuilder sbSelFields = new StringBuilder("datapermid");
        // Loads only the datapermid reference of every perm_roledataperm row bound to the role.
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load(
                "perm_roledataperm", sbSelFields.toString(),
                new QFilter[] {new QFilter("role.id", "=", roleId)});

        // No rows, or a null first row, also yields null.
        if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0
                || arrRoleDataPerm[0] == null) {
            return null;
        }

        //当前角色对应的所有数据权限id
        int arrRoleDataPermSize = arrRoleDataPerm.length;
        List<String> dataPermIds = new ArrayList<>(arrRoleDataPermSize);
        for (DynamicObject userDataPerm : arrRoleDataPerm) {
            // The referenced data-permission id is read through the "datapermid.id" path, so the
            // list has one id per loaded row and may contain duplicates.
            String dataPermId = userDataPerm.getString("datapermid.id");
            dataPermIds.add(dataPermId);
        }

        StringBuilder sbSelDataPermFields =
                new StringBuilder("entitytypelist.entitytype").append(", ")
                        .append("entitytypelist.bizapp");
        // Fetches every referenced perm_dataperm with an "in" filter, selecting only the entity
        // type and app columns of its entitytypelist entries.
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
                sbSelDataPermFields.toString(),
                new QFilter[] {new QFilter("id", "in", dataPermIds)});
        if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
            return null;
        }
        // Only the first loaded data permission's entries are turned into keys; any further loaded
        // perm_dataperm objects are not read.
        DynamicObject dataPerm = arrDataPerm[0];
        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");

        if (dataPermEntry == null || dataPermEntry.size() == 0) {
            return null;
        }

        for (DynamicObject dataPermEntryRow : dataPermEntry) {
            String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
            String tempAppId = dataPermEntryRow.getString("bizapp.id");
            // The key joins entity number and app id with "@". For example, entity "e1" in app
            // "a1" gives "e1@a1".
            String tempEntityKey = tempEntityNum + "@" + tempAppId;
            tempEntityKeys.add(tempEntityKey);
        }

        return tempEntityKeys;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Runs the superclass handling first; a cancel set there is not checked before the logic
        // below.
        super.beforeDoOperation(e);
        String opKey = null;
        // Only FormOperate sources are handled, because the operate key and OperateOption both
        // come from the FormOperate.
        if (e.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)e.getSource();
            opKey = formOperate.getOperateKey();

            String showFormSpecial = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
            // When the form is opened with FormShowParam_ShowForSpecialUser set to "true", the
            // admin-charge check is skipped entirely.
            if (!"true".equals(showFormSpecial)) {
                if (opKey.contains("fps") || opKey.equals("choosefield") || opKey.equals("deleteentry")) {
                    // An empty charge list means no app restriction is applied, so the operation
                    // continues unchecked.
                    List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
                    if (!adminChargeApps.isEmpty()) {
                        String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
                        // Element 0 of the focus info is used as the app id, so the check runs
                        // only when the field-permission tree has a focused node with at least two
                        // parts.
                        if (entityInfo != null && entityInfo.length > 1) {
                            String appId = entityInfo[0];
                            // The set holds at most the focused app, and only when that app is not
                            // in the admin's charge.
                            Set<String> appNotInCharge = new HashSet<>(1);
                            if (!adminChargeApps.contains(appId)) {
                                appNotInCharge.add(appId);
                            }

                            String operationName = null;
                            // Operate keys that contain "fps" but are not listed here leave
                            // operationName null and pass without a message.
                            if ("newentry_fps".equals(opKey)
                                    || "newentry_fps_sensitive".equals(opKey) || "choosefield".equals(opKey)) {
                                operationName = ResManager.loadKDString("新增字段权限", "RoleEditNewPlugin_32", "bos-permission-formplugin");
                            } else if ("deleteentry_fps_sensitive".equals(opKey)
                                    || "deleteentry_fps".equals(opKey) || "deleteentry".equals(opKey)) {
                                operationName = ResManager.loadKDString("移除字段权限", "RoleEditNewPlugin_33", "bos-permission-formplugin");
                            }

                            if (operationName != null) {
                                String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge, operationName);
                                // A non-empty message from PermFormCommonUtil means the app is out
                                // of charge, so the operation is cancelled with an error
                                // notification.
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
            
            if ("deleteentry".equals(opKey)) {
                EntryGrid eg = getControl("list_fieldperm");
                int[] selRows = eg.getSelectRows();
                // With no selected field rows there is nothing to remove, so the delete is
                // cancelled without a message.
                if (selRows == null || selRows.length == 0) {
                    e.setCancel(true);
                    return;
                }
                
                int selRowsLength = selRows.length;
                List<String> forDelFields = new ArrayList<>(selRowsLength);
                for (int i = 0; i < selRowsLength; i++) {
                    forDelFields.add((String)getModel().getValue("fieldperm_fieldnum", selRows[i]));
                }
                // The field numbers of the selected rows are cached as a JSON list under
                // pageCache_temp_delField for later steps to read.
                getPermPageCacheUtil().put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));

            } else if (Objects.equals("deleteentry_fps", opKey)) {
                // Both field-permission-scheme grids go through opDelFpsEntry, each with its own
                // entry key, tag and page-cache key.
                opDelFpsEntry("entryentity_fps", e, "fps", "pageCache_temp_delFps");
                
            } else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
                opDelFpsEntry("entryentity_fps_sensitive", e, "fps_sensitive", "pageCache_temp_delFps_sensitive");
                
            } else if ("save".equals(opKey)) {
                // A failed validation cancels the save before any id is generated or any option
                // variable is written.
                if(!validateBeforeSave()) {
                    e.setCancel(true);
                    return;
                }

                //当前界面的全局变量值
                String hasEnableRoleDrNewMdlFlag = getPermPageCacheUtil().get("pageCacheKey_hasEnableRoleDataRuleNewModel");
                    
                // The first save on this page records the flag. A later save whose flag differs is
                // cancelled with a message asking the user to reopen the form. For example, cached
                // "false" against a current "true" cancels.
                if (StringUtils.isEmpty(hasEnableRoleDrNewMdlFlag)) {
                    getPermPageCacheUtil().put("pageCacheKey_hasEnableRoleDataRuleNewModel", 
                        String.valueOf(this.hasEnableRoleDataRuleNewModel));
                    
                } else if (!String.valueOf(this.hasEnableRoleDataRuleNewModel).equals(hasEnableRoleDrNewMdlFlag)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("当前界面打开时，通用角色新规则新模型开关状态和当前时刻的状态不一致，请重新打开表单，不要继续操作。", "RoleEditNewPlugin_35", "bos-permission-formplugin"));
                    return;
                }

                //当前角色id
                String roleId = (String)getModel().getDataEntity().getPkValue();
                // The log type is chosen before an id is generated, so a new role is still logged
                // as an add after it receives its id below.
                String permlogBusiType = StringUtils.isEmpty(roleId) ? "common_role_add_save"
                        : "common_role_modify_save";
                if (StringUtils.isEmpty(roleId)) {
                    // A new role gets its id now because every diff helper below is keyed by
                    // roleId, and getWillDelAndAddAdmGrp returns early on an empty id.
                    roleId = DB.genStringId("t_perm_role");
                    getModel().getDataEntity().set("id", roleId);
                }

                // Each pair of maps below is filled by its helper and written into the operation's
                // option as JSON strings under fixed variable names.
                OperateOption option = formOperate.getOption();
                //功能权限
                Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap = new HashMap<>(8);
                Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap = new HashMap<>(8);
                getWillDelAndAddFuncPerm(roleId, willDelFuncPermMap, willAddFuncPermMap);
                option.setVariableValue("willDelFuncPermMap", SerializationUtils.toJsonString(willDelFuncPermMap));
                option.setVariableValue("willAddFuncPermMap", SerializationUtils.toJsonString(willAddFuncPermMap));
                
                //字段权限方案
                Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap = new HashMap<>(8);
                Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap = new HashMap<>(8);
                getWillDelAndAddFps(roleId, willDelFpsMap, willAddFpsMap);
                option.setVariableValue("willDelFpsMap", SerializationUtils.toJsonString(willDelFpsMap));
                option.setVariableValue("willAddFpsMap", SerializationUtils.toJsonString(willAddFpsMap));
                
                //字段权限
                Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap = new HashMap<>(8);
                Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap = new HashMap<>(8);
                getWillDelAndAddFieldPerm(roleId, willDelRoleFieldPermMap, willAddRoleFieldPermMap);
                option.setVariableValue("willDelRoleFieldPermMap", SerializationUtils.toJsonString(willDelRoleFieldPermMap));
                option.setVariableValue("willAddRoleFieldPermMap", SerializationUtils.toJsonString(willAddRoleFieldPermMap));

                //数据规则(如果已启用角色数据规则新模型，则为读取最新配置，否则读取已废弃方法'dataRuleCache')
                boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

                if (hasEnableRoleDataRuleNewModel) {
                    //数据规则新模型
                    Map<String, List<NewDrPerm>> willDelDrPermMap = new HashMap<>(8);
                    Map<String, List<NewDrPerm>> willAddDrPermMap = new HashMap<>(8);
                    Map<String, List<NewDrPrPerm>> willDelDrPrMap = new HashMap<>(8);
                    Map<String, List<NewDrPrPerm>> willAddDrPrMap = new HashMap<>(8);
                    getWillDelAndAddNewDrMdl(roleId, willDelDrPermMap, willAddDrPermMap, willDelDrPrMap, willAddDrPrMap);
                    // The cast to Object makes Java's overload resolution pick a toJsonStr that
                    // takes Object; the legacy branch below passes its typed maps directly.
                    option.setVariableValue("willDelDrPermMap", DataRuleInfoSerializeUtil.toJsonStr((Object) willDelDrPermMap)); 
                    option.setVariableValue("willAddDrPermMap", DataRuleInfoSerializeUtil.toJsonStr((Object) willAddDrPermMap));
                    option.setVariableValue("willDelDrPrMap", DataRuleInfoSerializeUtil.toJsonStr((Object) willDelDrPrMap));
                    option.setVariableValue("willAddDrPrMap", DataRuleInfoSerializeUtil.toJsonStr((Object) willAddDrPrMap)); 

                } else {
                    //数据规则既有模型（已废弃）
                    Map<String, DataRulesInfo> willDelDrMap = new HashMap<>(8);
                    Map<String, DataRulesInfo> willAddDrMap = new HashMap<>(8);
                    // The legacy path builds its diff from the "dataRuleCache" page-cache entry
                    // and fills only the two maps keyed by role id.
                    getWillDelAndAddDr(roleId, willDelDrMap, willAddDrMap);
                    option.setVariableValue("willDelDrMap", DataRuleInfoSerializeUtil.toJsonStr(willDelDrMap));
                    option.setVariableValue("willAddDrMap", DataRuleInfoSerializeUtil.toJsonStr(willAddDrMap));
                }
                
                Set<String> willDelAdmGroupRoleIdSet = new HashSet<>(8);
                // The set receives this role's id only if the admin-group entries were changed on
                // this page.
                getWillDelAndAddAdmGrp(roleId, willDelAdmGroupRoleIdSet);
                option.setVariableValue("willDelAdmGroupRoleIdSet", SerializationUtils.toJsonString(willDelAdmGroupRoleIdSet));

                // Passes the save operation constant, the add-or-modify log type and a caller
                // identifier used for the operation log.
                fullDelOperationOption(option, "save", ConstantsHelper.getSave(), permlogBusiType,
                    "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");

            } else if ("delete".equals(opKey)) {
                fullDelOperationOption(formOperate.getOption(), "delete", ConstantsHelper.getDel(),
                    "common_role_del", "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");
                
            } else if ("disable".equals(opKey) || "enable".equals(opKey)) {
                OperateOption option = formOperate.getOption();
                // Disable and enable share one call; the constant and log type are chosen from the
                // operate key.
                fullDelOperationOption(option, opKey, "disable".equals(opKey) ? ConstantsHelper.getDisable() : ConstantsHelper.getEnable(),
                    "disable".equals(opKey) ? "common_role_disable" : "common_role_enable",
                    "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");
                
            } else if ("newentry_datarule".equals(opKey)) {
                String treeNodeIsReportForm = getPermPageCacheUtil().get("treeNodeIsReportForm");
                
                // A report-type tree node cannot take data rules, so the add is cancelled with a
                // message.
                if ("true".equals(treeNodeIsReportForm)) {
                    getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。", "RoleEditNewPlugin_28", "bos-permission-formplugin"));
                    e.setCancel(true);
                }
                
                String[] entityInfo = getFocusEntityInfo("tree_datarule");
                // Without a focused data-rule tree node whose second part is set, the add is
                // cancelled with an error notification.
                if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                    getView().showErrorNotification(getPleaseChooseEntNodeFirstMessage());
                    e.setCancel(true);
                    return;
                }
                //标记是否打开过规则
                getPermPageCacheUtil().put("datarule_change", "true");

            } else if ("newentry_bddatarule".equals(opKey)) {
                // Adding a basic-data rule needs the same focused-node check but does not set the
                // data-rule change mark.
                String[] entityInfo = getFocusEntityInfo("tree_datarule");
                
                if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                    getView().showErrorNotification(getPleaseChooseEntNodeFirstMessage());
                    e.setCancel(true);
                    return;
                }

            } else if ("newentry_fps".equals(opKey) || "newentry_fps_sensitive".equals(opKey)) {
                // Both field-permission-scheme grids require a focused field-permission tree node
                // before a row can be added.
                String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
                
                if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                    getView().showErrorNotification(getPleaseChooseEntNodeFirstMessage());
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Fills the set only when "adminGrp_change" is present in the page cache, so it holds either
     * nothing or just this role's id.
     */
    private void getWillDelAndAddAdmGrp(String roleId, Set<String> willDelAdmGroupRoleIdSet) {
        if (StringUtils.isEmpty(roleId)) {
            logger.warn("roleId is null or empty!");
            return;
        }

        //管理员组分录是否发生过变更
        String adminGrpEntryChange = getPermPageCacheUtil().get("adminGrp_change");
        if (StringUtils.isEmpty(adminGrpEntryChange)) {
            return;
        }

        willDelAdmGroupRoleIdSet.add(roleId);
    }

    /**
     * @param roleId - 当前角色id
     * @param willDelDrMap - 封装到此map中，表示将要删除的
     * @param willAddDrMap - 封装到此map中，表示将要新增的
     */
    @Deprecated
    private void getWillDelAndAddDr(String roleId, Map<String, DataRulesInfo> willDelDrMap, Map<String, DataRulesInfo> willAddDrMap) {
        //数据规则是否发生改变
        boolean dataRuleChange = "true".equals(getPermPageCacheUtil().get("datarule_change"));
        //是否是复制数据
        boolean ifAfterCopyData = "true".equals(getPermPageCacheUtil().get("afterCopyData"));
        // The rules are rebuilt only if a data rule was opened on this page or the role was
        // created by copying.
        if (!dataRuleChange && !ifAfterCopyData) {
            logger.debug("RoleEditNewPlugin: 数据规则未变更并且不是复制角色。");
            return;
        }

        String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache");
        if(StringUtils.isEmpty(allDataRuleJsonStr)) {
            logger.debug("RoleEditNewPlugin: 未找到需要保存的数据规则。");
            return;
        }
        // The cache holds a JSON object mapping each entity key to its rule JSON or to the
        // "flag_EmptyData" marker.
        Map<String, String> entDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        if (CollectionUtils.isEmpty(entDataRuleMap)) {
            logger.debug("RoleEditNewPlugin: 未找到需要保存的数据规则。");
            return;
        }

        //封装多个实体数据规则
        DataRulesInfo forAddDataRulesInfo = new DataRulesInfo();
        DataRulesInfo forDelDataRulesInfo = new DataRulesInfo();
        // The timestamp runs to milliseconds, and the container number is roleId plus "_" plus
        // that timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateStr = sdf.format(new Date());
        String dataRulesInfoNum = roleId + "_" + dateStr;
        forAddDataRulesInfo.setNumber(dataRulesInfoNum);
        ILocaleString name = new LocaleString();
        // The name is stored under the current language only, with the number as its text.
        name.put(Lang.get().name(), dataRulesInfoNum);
        forAddDataRulesInfo.setName(name);

        int entDataRuleMapSize = entDataRuleMap.size();
        List<kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo> forDelList = new ArrayList<>(entDataRuleMapSize);
        List<kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo> forAddList = new ArrayList<>(entDataRuleMapSize);

        for (Map.Entry<String, String> entry : entDataRuleMap.entrySet()) {
            String entityKey = entry.getKey();
            if (StringUtils.isEmpty(entityKey)) {
                continue;
            }

            Object entDataRuleInfoObj = entry.getValue();
            if (entDataRuleInfoObj == null) {
                continue;
            }

            String entDataRuleInfo = "";
            // After JSON parsing a value may not be a String, so non-strings are serialized back
            // to JSON before use.
            if (entDataRuleInfoObj instanceof String) {
                entDataRuleInfo = (String)entDataRuleInfoObj;
            } else {
                entDataRuleInfo = SerializationUtils.toJsonString(entDataRuleInfoObj);
            }
            if (StringUtils.isEmpty(entDataRuleInfo)) {
                continue;
            }

            String entityNum = getEntityNumFromEntityKey(entityKey);
            String appId = getAppIdFromEntityKey(entityKey);

            //空对象，表示当前实体数据无权，即需要删除当前实体的数据规则
            if ("flag_EmptyData".equals(entDataRuleInfo)) {
                kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo forDelDrei = new kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo();
                forDelDrei.setAppId(appId);
                forDelDrei.setEntityNum(entityNum);
                forDelList.add(forDelDrei);
                continue;
            }

            DataRuleInfo dataRuleInfoFromJson;
            try {
                dataRuleInfoFromJson = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleInfo);

                if (dataRuleInfoFromJson == null) {
                    // A null parse result ends the whole method, so no entries collected so far
                    // reach either output map.
                    return;
                }

                // For a copied role the id is cleared so the rule is saved as new. A non-empty
                // number is replaced by entityKey_roleId_timestamp and also used as the name, for
                // example "e1@a1_r1_" followed by the timestamp.
                if (ifAfterCopyData) {
                    //如果是复制数据，则需重置id和编码，避免id相同，本次保存视为新增
                    dataRuleInfoFromJson.setId(null);

                    String oldDataRuleNum = dataRuleInfoFromJson.getNumber();
                    if (StringUtils.isNotEmpty(oldDataRuleNum)) {
                        String newDataRuleNum = entityKey + "_" + roleId + "_" + dateStr;
                        dataRuleInfoFromJson.setNumber(newDataRuleNum);
                        dataRuleInfoFromJson.setName(new LocaleString(newDataRuleNum));
                    }
                }
            } catch (Exception e) {
                // Any parse or copy failure is logged and ends the method, so no data rules are
                // saved for any entity in this call.
                logger.warn("数据规则方案有问题, 未保存数据规则。", e);
                return;
            }

            kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo drei =
                new kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo();
            drei.setAppId(appId);
            drei.setEntityNum(entityNum);
            drei.setDataRule(dataRuleInfoFromJson);
            forAddList.add(drei);
        }

        //如果有数据，则进行保存
        if (!CollectionUtils.isEmpty(forDelList)) {
            forDelDataRulesInfo.setEntryInfos(forDelList);
            willDelDrMap.put(roleId, forDelDataRulesInfo);
        }

        if (!CollectionUtils.isEmpty(forAddList)) {
            forAddDataRulesInfo.setEntryInfos(forAddList);
            willAddDrMap.put(roleId, forAddDataRulesInfo);
        }
    }


    /**
     *  根据缓存中数据规则的变更类型, 计算待删除和待新增的操作权限数据规则与基础资料属性数据规则.
     *  function:
     * 		=) ADD：只计算新加的数据规则.
     * 		=) UPDATE：按实体及每条规则的变更类型, 分别放入待删除或待新增集合.
     */
    private void getWillDelAndAddNewDrMdl(String roleId,
                                          Map<String, List<NewDrPerm>> willDelDrPermMap,
                                          Map<String, List<NewDrPerm>> willAddDrPermMap,
                                          Map<String, List<NewDrPrPerm>> willDelDrPrMap,
                                          Map<String, List<NewDrPrPerm>> willAddDrPrMap) {

        // Data rule edits are held in the page cache as one DataRulesInfo. Its top-level change
        // type picks the branch below, while the per-entity and per-rule change types are read
        // only in the UPDATE branch.
        DataRulesInfo dataRulesInfoFromCache = this.getDataRulesInfoFromCache();

        EnumsDataChangeType dataChangeType = dataRulesInfoFromCache.getDataChangeType();

        List<EntDataRuleInfo> edriInfos = dataRulesInfoFromCache.getEntDataRuleInfos();

        // With no entity rules there is nothing to add or delete, so the output maps are left
        // untouched.
        if (edriInfos == null || edriInfos.isEmpty()) {
            return;
        }

        // 默认非修改状态.
        if (EnumsDataChangeType.DEFAULT.equals(dataChangeType)) {
            // Neither map is touched here, so callers get empty results for a rule set that was
            // not edited.
            return;

            // 不应该出现的.
        } else if (EnumsDataChangeType.DEL.equals(dataChangeType)) {
            // A whole-set DEL is not turned into deletions; it is only logged and produces no
            // entries.
            logger.error("getWillDelAndAddNewDrMdl(): unexpected dataChangeType:[" + dataChangeType + "]");
            return;

        } else if (EnumsDataChangeType.ADD.equals(dataChangeType)) {


            // In ADD every rule with a non-zero id is queued as new, and the entity and rule
            // change types are ignored.
            for (EntDataRuleInfo entDataRule : edriInfos) {

                if (entDataRule == null) {
                    continue;
                }

                List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRule.getPermItemsDataRule();
                List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRule.getBdPropsDataRule();

                // Entities with no rules of either kind are skipped.
                if (CollectionUtils.isEmpty(permItemsDataRule)
                        && CollectionUtils.isEmpty(bdPropsDataRule)) {
                    continue;
                }

                String appId = entDataRule.getAppId();
                String entNum = entDataRule.getEntityNum();


                // 操作权限数据规则--新增.
                for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {

                    if (pidr == null) {
                        continue;
                    }

                    String permItemId = pidr.getPermItemId();
                    DataRuleInfo dataRule = pidr.getDataRule();

                    // Rules whose id is 0 never become records.
                    if (dataRule != null && dataRule.getId() != 0) {
                        NewDrPerm newDrPerm = new NewDrPerm();
                        newDrPerm.setAppId(appId);
                        newDrPerm.setEntityNumber(entNum);
                        newDrPerm.setPermItemId(permItemId);
                        newDrPerm.setDataRuleId(dataRule.getId());

                        // All records go into one list under the single roleId key. The capacity
                        // of 8 is only an initial size. Duplicates are not filtered, so the same
                        // rule listed twice yields two records.
                        willAddDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);
                    }

                }


                // 基础资料属性权限数据规则--新增.
                for (EntDataRuleInfo.BdPropsDataRule bdpdr : bdPropsDataRule) {

                    if (bdpdr == null) {
                        continue;
                    }

                    String propKey = bdpdr.getPropKey();
                    String propEntNum = bdpdr.getPropEntNum();
                    DataRuleInfo dataRule = bdpdr.getDataRule();

                    if (dataRule != null && dataRule.getId() != 0) {
                        NewDrPrPerm newDrPr = new NewDrPrPerm();
                        newDrPr.setAppId(appId);
                        newDrPr.setEntityNumber(entNum);
                        newDrPr.setPropKey(propKey);
                        newDrPr.setPropEntNum(propEntNum);
                        newDrPr.setDataRuleId(dataRule.getId());

                        // Property rules also keep propKey and propEntNum, so the same data rule
                        // on two properties gives two separate records.
                        willAddDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);
                    }

                }
            }

            return;

        } else if (EnumsDataChangeType.UPDATE.equals(dataChangeType)) {


            // In UPDATE each rule is sorted by its own change type, and an entity-level DEL
            // overrides that type.
            for (EntDataRuleInfo entDataRule : edriInfos) {

                if (entDataRule == null) {
                    continue;
                }

                List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRule.getPermItemsDataRule();
                List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRule.getBdPropsDataRule();

                if (CollectionUtils.isEmpty(permItemsDataRule)
                        && CollectionUtils.isEmpty(bdPropsDataRule)) {
                    continue;
                }

                String appId = entDataRule.getAppId();
                String entNum = entDataRule.getEntityNum();
                EnumsDataChangeType entDrChangeType = entDataRule.getDataChangeType();

                // When the whole entity is marked DEL, every rule under it is queued for deletion
                // whatever its own type. For example, a rule marked ADD under a DEL entity still
                // lands in willDelDrPermMap.
                boolean delCurEntAllDr = (EnumsDataChangeType.DEL).equals(entDrChangeType);

                // 操作权限数据规则--修改.
                for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {

                    if (pidr == null) {
                        continue;
                    }

                    String permItemId = pidr.getPermItemId();
                    DataRuleInfo dataRule = pidr.getDataRule();
                    EnumsDataChangeType pidrChangeType = pidr.getDataChangeType();

                    if (dataRule != null && dataRule.getId() != 0) {
                        NewDrPerm newDrPerm = new NewDrPerm();
                        newDrPerm.setAppId(appId);
                        newDrPerm.setEntityNumber(entNum);
                        newDrPerm.setPermItemId(permItemId);
                        newDrPerm.setDataRuleId(dataRule.getId());

                        // UPDATE is not split into a delete plus an add; like ADD it goes only to
                        // the add map.
                        if (delCurEntAllDr || EnumsDataChangeType.DEL.equals(pidrChangeType)) {
                            willDelDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);

                        } else if (EnumsDataChangeType.ADD.equals(pidrChangeType)
                                || EnumsDataChangeType.UPDATE.equals(pidrChangeType)) {
                            willAddDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);

                        } else {
                            // Rules with DEFAULT or any other change type are treated as unchanged
                            // and produce nothing.
                            continue;
                        }
                    }

                }


                // 基础资料属性权限数据规则--修改.
                for (EntDataRuleInfo.BdPropsDataRule bdpdr : bdPropsDataRule) {

                    if (bdpdr == null) {
                        continue;
                    }

                    String propKey = bdpdr.getPropKey();
                    String propEntNum = bdpdr.getPropEntNum();
                    EnumsDataChangeType bdpdrChagenType = bdpdr.getDataChangeType();
                    DataRuleInfo dataRule = bdpdr.getDataRule();

                    if (dataRule != null && dataRule.getId() != 0) {
                        NewDrPrPerm newDrPr = new NewDrPrPerm();
                        newDrPr.setAppId(appId);
                        newDrPr.setEntityNumber(entNum);
                        newDrPr.setPropKey(propKey);
                        newDrPr.setPropEntNum(propEntNum);
                        newDrPr.setDataRuleId(dataRule.getId());

                        // Same precedence as operation rules: entity DEL first, then the rule's
                        // own DEL, then ADD or UPDATE go to the add map.
                        if (delCurEntAllDr || EnumsDataChangeType.DEL.equals(bdpdrChagenType)) {
                            willDelDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);

                        } else if (EnumsDataChangeType.ADD.equals(bdpdrChagenType)
                                || EnumsDataChangeType.UPDATE.equals(bdpdrChagenType)) {
                            willAddDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);

                        } else {
                            continue;
                        }
                    }

                }
            }

            return;

        }
    }


    /**
     * Computes field permission changes as two set differences between the page cache rows and the
     * role's stored field permissions. Each difference is wrapped in ComRoleFieldPerm records
     * under roleId.
     */
    private void getWillDelAndAddFieldPerm(String roleId,
                                           Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap,
                                           Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap) {
        // 获取当前页面缓存数据.
        Map<String, List<Map<String, String>>> cacheMap = this.getFieldPermInfoFromCache();
        // A null cache stops here with no changes. An empty map still goes on, and then every
        // stored field permission is queued for deletion.
        if (null == cacheMap) {
            return;
        }

        // 从db中获取该角色的字段权限.
        Set<String> roleIdSet = Sets.newHashSet(roleId);
        // The single-element role set returns a map keyed by role id. A role with no stored field
        // permissions falls back to an empty set on the next line.
        Map<String, Set<FieldPerm>> DBFieldPermSetMap = PermRoleHelper.getFieldPermSetMap(roleIdSet, null);

        // 清空 entryId, 以便与页面缓存中的字段权限比较差集.
        Set<FieldPerm> DBFieldPermSet = CollectionUtils.isEmpty(DBFieldPermSetMap.get(roleId)) ? new HashSet<>(1) : DBFieldPermSetMap.get(roleId);
        // The page-built FieldPerm objects below get only app, entity, field name and control
        // mode. The stored ones are blanked to match, which changes the objects returned by the
        // helper.
        DBFieldPermSet.forEach(x -> x.setFieldPermEntryId(""));

        Map<String, Set<FieldPerm>> curFieldPermSetMap = new HashMap<>(8);
        FieldPerm fieldPerm = null;

        for (Map.Entry<String, List<Map<String, String>>> cache : cacheMap.entrySet()) {

            String entNumAppId = cache.getKey();
            List<Map<String, String>> value = cache.getValue();

            // Cache keys combine entity number and app id. Empty keys or row lists are skipped, so
            // an entity whose rows were all removed adds nothing, and its stored rows become
            // deletions.
            if (StringUtils.isEmpty(entNumAppId) || null == value || value.isEmpty()) {
                continue;
            }

            // Both parts are split out of the same combined key by inherited helpers.
            String entNum = getEntityNumFromEntityKey(entNumAppId);
            String appId = getAppIdFromEntityKey(entNumAppId);

            for (Map<String, String> fieldPermCacheMap : value) {

                fieldPerm = new FieldPerm();
                fieldPerm.setAppId(appId);
                fieldPerm.setEntityNumber(entNum);
                // Each cached row maps entry field names to values. Only the field number and the
                // row condition are read, and the row condition is stored as the control mode.
                fieldPerm.setFieldName(fieldPermCacheMap.get("fieldperm_fieldnum"));
                fieldPerm.setControlMode(fieldPermCacheMap.get("fieldperm_rowcondition"));

                curFieldPermSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(fieldPerm);
            }
        }

        // curFieldPermSetMap only ever holds roleId, so this is either the collected set or an
        // empty set when the cache had no usable rows.
        Set<FieldPerm> curFieldPermSet = CollectionUtils.isEmpty(curFieldPermSetMap.get(roleId)) ? new HashSet<>(1) : curFieldPermSetMap.get(roleId);


        // Guava's Sets.difference gives a view of the elements of the first set that are absent
        // from the second, using FieldPerm equality. Example: stored {A,B} and page {B,C} give add
        // {C} here and delete {A} below, while B is left alone.
        Sets.SetView<FieldPerm> add = Sets.difference(curFieldPermSet, DBFieldPermSet);
        add.stream().forEach(x -> {
            ComRoleFieldPerm one = new ComRoleFieldPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setFieldName(x.getFieldName());
            one.setControlMode(x.getControlMode());

            willAddRoleFieldPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });

        // Stored rows no longer present in the page become deletions. They carry no entry id
        // because it was blanked above.
        Sets.SetView<FieldPerm> del = Sets.difference(DBFieldPermSet, curFieldPermSet);
        del.stream().forEach(x -> {
            ComRoleFieldPerm one = new ComRoleFieldPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setFieldName(x.getFieldName());
            one.setControlMode(x.getControlMode());

            willDelRoleFieldPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });

    }

    /**
     * Works out field permission scheme changes for each parameter set from getFpsParamList. When
     * a set's change flag is "true", every scheme id that may have changed is queued for deletion.
     * Ids still present in the page cache and found in storage are then queued to be added back,
     * so touched schemes are removed and re-added.
     */
    private void getWillDelAndAddFps(
            String roleId,
            Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap,
            Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap) {

        // The list is built locally and always holds two entries, one for each set of page cache
        // keys.
        List<Map<String, String>> saveFpsParamList = getFpsParamList(roleId);
        if (null == saveFpsParamList || saveFpsParamList.isEmpty()) {
            return;
        }

        ComRoleFieldPermScheme willDelFps = null;
        ComRoleFieldPermScheme willAddFps = null;

        for (Map<String, String> saveFpsParam : saveFpsParamList) {

            String pgCacheChangeKey = saveFpsParam.get("pgCacheChangeKey");
            String pgCacheMaychangeKey = saveFpsParam.get("pgCacheMaychangeKey");
            String pgCacheKey = saveFpsParam.get("pgCacheKey");

            // roleId is checked inside the loop, so an empty role id skips both entries and leaves
            // both maps untouched.
            if (StringUtils.isEmpty(roleId)
                    || StringUtils.isEmpty(pgCacheChangeKey)
                    || StringUtils.isEmpty(pgCacheMaychangeKey)
                    || StringUtils.isEmpty(pgCacheKey)) {
                continue;
            }

            // The flag must equal the exact string "true"; a missing value or any other value
            // skips this scheme set.
            String fpsChanged = this.getPermPageCacheUtil().get(pgCacheChangeKey);
            if (!Objects.equals("true", fpsChanged)) {
                continue;
            }

            // fpsCacheMap maps an entity key to the scheme ids currently held in the page, and
            // mayChangeFpsMap maps the same kind of key to the ids the page may have altered.
            Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);

            // entityKey, fpsIds
            Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgCacheMaychangeKey);
            if (CollectionUtils.isEmpty(mayChangeFpsMap)) {
                continue;
            }

            // 用于 查询 可能新增的字段权限方案.
            Set<String> fpsIdSet = new HashSet<>(8);
            // Current scheme ids from all entities are gathered so one helper call can look them
            // all up. Long.valueOf throws NumberFormatException if a cached id is not numeric.
            for (Map.Entry<String, List<String>> fpsCache : fpsCacheMap.entrySet()) {
                List<String> value = fpsCache.getValue();

                fpsIdSet.addAll(value);
            }
            // Ids missing from this map are never added back below, so a scheme that is no longer
            // stored stays on the delete side only.
            Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper.getFpsMap(fpsIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()));

            for (Map.Entry<String, List<String>> mayChangeFps : mayChangeFpsMap.entrySet()) {

                String key = mayChangeFps.getKey();
                List<String> mayChangeFpsList = mayChangeFps.getValue();

                if (StringUtils.isEmpty(key) || null == mayChangeFpsList || mayChangeFpsList.isEmpty()) {
                    continue;
                }

                // Keys are entity number and app id joined by "@". For example, "ent1@app1" gives
                // entNum "ent1" and appId "app1", and a key with no "@" or with two of them is
                // skipped.
                String[] arr = key.split("@");
                if (ArrayUtils.isEmpty(arr) || !Objects.equals(2, arr.length)) {
                    continue;
                }

                String appId = arr[1];
                String entNum = arr[0];

                // Every may-change id is queued for deletion first, and whether repeats collapse
                // depends on ComRoleFieldPermScheme equality.
                for (String fieldPermSchemeId : mayChangeFpsList) {
                    willDelFps = new ComRoleFieldPermScheme();
                    willDelFps.setRoleId(roleId);
                    willDelFps.setId(Long.valueOf(fieldPermSchemeId));
                    willDelFps.setAppId(appId);
                    willDelFps.setEntityNumber(entNum);

                    // 先放入要删除的, 后面会将需要新增的加回来.
                    willDelFpsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(willDelFps);
                }


                // Example for one key: may-change [1,2,3] and page cache [2,3,4] queue 1, 2 and 3
                // for deletion. Then 2 and 3 are queued for adding back if fpsMap has them, and 4
                // is ignored because it was not marked as may-change.
                List<String> fpdVList = fpsCacheMap.get(key);

                if (null == fpdVList || fpdVList.isEmpty()) {
                    continue;
                }

                for (String fpsId : fpdVList) {

                    if (!mayChangeFpsList.contains(fpsId)) {
                        continue;
                    }

                    // The lookup converts the string id to Long, matching the Long keys built at
                    // the batch query above.
                    FieldPermScheme fieldPermScheme = fpsMap.get(Long.valueOf(fpsId));
                    if (null == fieldPermScheme) {
                        continue;
                    }

                    // 新增修改回来.
                    willAddFps = new ComRoleFieldPermScheme();
                    willAddFps.setRoleId(roleId);
                    willAddFps.setId(Long.valueOf(fpsId));
                    willAddFps.setAppId(appId);
                    willAddFps.setEntityNumber(entNum);

                    willAddFpsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(willAddFps);
                }

            }

        }

    }

    /**
     * Builds two parameter maps, each naming three page cache keys: the change flag, the
     * may-change map and the current scheme map. roleId is stored in each map, but
     * getWillDelAndAddFps uses its own argument instead.
     */
    private static List<Map<String, String>> getFpsParamList(String roleId) {
        List<Map<String, String>> saveFpsParamList = new ArrayList<>(2);
        Map<String, String> saveFpsParam1 = new HashMap<>(4);
        saveFpsParam1.put("roleId", roleId);
        saveFpsParam1.put("pgCacheChangeKey", "fps_change");
        saveFpsParam1.put("pgCacheMaychangeKey", "PGCACHE_MAYCHANGE_FPS_STR");
        saveFpsParam1.put("pgCacheKey", "PGCACHE_FPS_STR");
        saveFpsParamList.add(saveFpsParam1);


        Map<String, String> saveFpsParam2 = new HashMap<>(4);
        saveFpsParam2.put("roleId", roleId);
        saveFpsParam2.put("pgCacheChangeKey", "fps_sensitive_change");
        saveFpsParam2.put("pgCacheMaychangeKey", "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR");
        saveFpsParam2.put("pgCacheKey", "PGCACHE_FPS_SENSITIVE_STR");
        saveFpsParamList.add(saveFpsParam2);
        return saveFpsParamList;
    }

    /**
     * Computes function permission changes the same way as field permissions. The role's stored
     * permission items are compared with the rows currently held in the page, and the differences
     * become ComRoleFuncPerm records.
     */
    private void getWillDelAndAddFuncPerm(String roleId,
                                          Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap,
                                          Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap) {

        // 从db中获取该角色的功能权限.
        Set<String> roleIdSet = Sets.newHashSet(roleId);
        // A role with no stored items falls back to an empty set, so every current page row
        // becomes an addition.
        Map<String, Set<PermItem>> DBFuncPermSetMap = PermRoleHelper.getFuncPermSetMap(roleIdSet, null);
        Set<PermItem> DBFuncPermSet = CollectionUtils.isEmpty(DBFuncPermSetMap.get(roleId)) ? new HashSet<>(1) : DBFuncPermSetMap.get(roleId);

        Set<PermItem> curFuncPermSet = new HashSet<>(8);


        // Each row carries appId, entityNumber and permItemId. A null or empty list leaves the
        // current set empty, so every stored item becomes a deletion.
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermData();
        if (null != dataLists && !dataLists.isEmpty()) {

            int size = dataLists.size();

            for (int i = 0; i < size; i++) {

                // Equal rows collapse in the HashSet, according to PermItem equality.
                PermItem one = new PermItem();

                Map<String, String> data = dataLists.get(i);
                String appId = data.get("appId");
                String entityNum = data.get("entityNumber");
                String permItemId = data.get("permItemId");

                one.setAppId(appId);
                one.setEntityNumber(entityNum);
                one.setPermItemId(permItemId);

                curFuncPermSet.add(one);
            }
        }


        // Page items that are not stored become additions. For example, stored {p1,p2} and page
        // {p2,p3} give add {p3} and delete {p1}.
        Sets.SetView<PermItem> add = Sets.difference(curFuncPermSet, DBFuncPermSet);
        add.stream().forEach(x -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setPermItemId(x.getPermItemId());

            willAddFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });

        Sets.SetView<PermItem> del = Sets.difference(DBFuncPermSet, curFuncPermSet);
        del.stream().forEach(x -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setPermItemId(x.getPermItemId());

            willDelFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
    }

    /**
     * 记录分录中选中行待删除的字段权限方案, 未选中任何行时取消操作.
     *
     * @param entryentity 分录控件标识.
     * @param e 操作前事件.
     * @param entryprop 选中的分录实体属性.
     * @param pgcacheDelKey 分录中待删除数据 放在页面的缓存.
     */
    private void opDelFpsEntry(String entryentity,
                               BeforeDoOperationEventArgs e,
                               String entryprop,
                               String pgcacheDelKey) {
        // The cast throws ClassCastException if the key names a control that is not an EntryGrid.
        EntryGrid eg = (EntryGrid) this.getControl(entryentity);

        int[] selRows = eg.getSelectRows();
        if (selRows == null || selRows.length == 0) {
            // Cancelling keeps the delete operation from running when no row is selected.
            e.setCancel(true);
            return;
        }

        int selRowsLength = selRows.length;
        // 被选中的 待删除字段权限方案.
        List<String> forDelFpsId = new ArrayList<>(selRowsLength);

        for (int i = 0; i < selRowsLength; i++) {
            // Row indexes from the grid selection are read through the model. Rows with an empty
            // property value are skipped, so the saved list can be shorter than the selection.
            DynamicObject dyn = (DynamicObject) getModel().getValue(entryprop, selRows[i]);
            if (null != dyn) {
                forDelFpsId.add(dyn.getString("id"));
            }
        }

        // Ids are stored as a JSON array under pgcacheDelKey. If every selected row was empty
        // nothing is written, and any earlier value under that key remains.
        if (null != forDelFpsId && !forDelFpsId.isEmpty()) {
            this.getPermPageCacheUtil().put(pgcacheDelKey, SerializationUtils.toJsonString(forDelFpsId));
        }
    }

    /**
     * 处理页面回调: afterLoad 时加载角色的权限数据, afterCreateNew 时只初始化页面基础数据.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {

        // The whole handler is inside the try, so a runtime failure is only logged and not thrown
        // back to the client.
        try {
            super.clientCallBack(e);

            // The name is the one passed to sendActionReFresh by afterLoadData or
            // afterCreateNewData.
            String eName = e.getName();
            if (StringUtils.isEmpty(eName)) {
                return;
            }

            // 加载已有角色的数据.
            if ("afterLoad".equals(eName)) {
                // For an existing role these loads run in this order, and the data-changed flag is
                // reset last so that loading does not mark the form as edited.
                refreshLeftTree();
                loadPermInfo();
                loadSetupInfo();
                setParentViewIdToCache();
                loadFieldDataAndDataPerm();
                loadAssignAdminGrp();
                this.getModel().setDataChanged(false);
            }
            // 只重置页面基础数据.
            else if ("afterCreateNew".equals(eName)) {
                // A new role has no stored permissions, so only the tree, its initial view and the
                // parent view id are set up.
                refreshLeftTree();
                userFuncPermTreeUtil.initialTreeView();
                setParentViewIdToCache();
            }


            // Loading is hidden for any non-empty event name, including names matched by neither
            // branch.
            getView().hideLoading();

        } catch (RuntimeException RunEx) {
            logger.warn("Exception occurred in clientCallBack event,  may be caused by currenct FormView has been closed.", RunEx);
        }

    }

    /**
     * For a new role: fill the page cache, load base info with true, then send the refresh named
     * "afterCreateNew" that clientCallBack checks for.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadSomeInfoToPageCache();

        this.loadBaseInfo(true);


        this.sendActionReFresh("afterCreateNew");

        this.showOldOrNewDataRule();

        // Reset last so the values set above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Same sequence as for a new role, but firstLoadFieldPermCache runs before base info,
     * loadBaseInfo gets false, and the refresh is named "afterLoad".
     */
    public void afterLoadData(EventObject e) {
        this.loadSomeInfoToPageCache();

        // Runs after loadSomeInfoToPageCache and before base info and the "afterLoad" refresh; the
        // loading that follows depends on the page cache these calls fill.
        firstLoadFieldPermCache();

        // 加载基础信息.
        this.loadBaseInfo(false);

        // clientCallBack reacts to this name by loading the tree, permission, setup, field and
        // admin group data.
        this.sendActionReFresh("afterLoad");

        this.showOldOrNewDataRule();

        //  将数据改变标识符重置为false
        this.getModel().setDataChanged(false);
    }

	private void firstLoadFieldPermCache() {
		// A copy is detected by the mere presence of the "iscopy" key, whatever its value.
		boolean isCopyRole = false;
		FormShowParameter fsp = this.getView().getFormShowParameter();
		if (fsp.getCustomParams().containsKey("iscopy")) {
			isCopyRole = true;
		}
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		// For a copy, schemes are read from the source role in "copy_role_id", because the new
		// role's own key has nothing stored yet.
		if (isCopyRole) {
			roleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
		}
		// One set is shared by both calls so sensitive and ordinary scheme entities accumulate
		// together before merging with the list already cached.
		Set<String> hasSetEntityKeys = new HashSet<>(8);
		fullBcFpsCacheMap("PGCACHE_FPS_SENSITIVE_STR", true, null, null, null, hasSetEntityKeys, roleId, "fps_sensitive_change",
				"PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", isCopyRole);
		fullBcFpsCacheMap("PGCACHE_FPS_STR", false, null, null, null, hasSetEntityKeys, roleId, "fps_change",
				"PGCACHE_MAYCHANGE_FPS_STR", isCopyRole);
		List<String> hasSetEntityKeyList = this.userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(null));
		// Merging through a set drops duplicates, e.g. entity keys {a,b} plus cached [b,c] store a
		// JSON list of a, b and c in some order.
		hasSetEntityKeys.addAll(hasSetEntityKeyList);
		getPermPageCacheUtil().put(this.getPageCacheSetFieldPermKey(null), SerializationUtils.toJsonString(new ArrayList<>(hasSetEntityKeys)));
	}

	private void sendActionReFresh(String afterCreateNewOrLoad) {
		// Registers an asynchronous client callback named by the argument with zero delay, then
		// masks the page with a localized loading message until the callback arrives.
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap();
		param.put("name", afterCreateNewOrLoad);
		param.put("duration", Integer.valueOf(0));
		param.put("async", Boolean.TRUE);
		proxy.addAction("addClientCallBack", param);

		getView().showLoading(new LocaleString("zh_CN",
				ResManager.loadKDString("功能权限加载中...", "RoleEditNewPlugin_29", "bos-permission-formplugin", new Object[0])));
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		setVisible();

		// System roles stay viewable but their save, delete and modify buttons are disabled.
		boolean isSystem = ((Boolean) getModel().getValue("issystem")).booleanValue();
		if (isSystem)
			getView().setEnable(Boolean.valueOf(false), new String[] { "bar_save", "bar_delete", "bar_modify" });
	}

	private void setVisible() {
		Boolean isVisible = Boolean.valueOf("bos_org".equals(this.permCtrlType));

		getView().setVisible(isVisible, new String[] { "org", "orgname" });
		getView().setVisible(Boolean.valueOf(!isVisible.booleanValue()), new String[] { "dim_num", "dim_name" });

		IFormView parentView = getParentView();
		// Hides the title panel only when the parent form was opened with "fromSwitchBizRole" set
		// to true; without a parent view nothing is hidden.
		if ((parentView != null) && (Boolean.TRUE == parentView.getFormShowParameter().getCustomParam("fromSwitchBizRole")))
			getView().setVisible(Boolean.valueOf(false), new String[] { "titleapanel" });
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();

		OperationResult operationResult = e.getOperationResult();
		// A failed operation stops here so no cache or dialog follows it; a null result is treated
		// as success.
		if (operationResult != null) {
			if (!operationResult.isSuccess()) {
				return;
			}
		}
		switch (opKey) {
		case "choosefield":
			showFieldForm("tree_fieldperm");
			break;
		case "newentry_fps":
			showFpsF7("PGCACHE_FPS_STR", false);
			break;
		case "deleteentry_fps":
			fpsDelEntryAfterDoOper("pageCache_temp_delFps", "PGCACHE_FPS_STR",
					"PGCACHE_MAYCHANGE_FPS_STR", "fps_change", "pageCache_temp_delFps");
			break;
		case "newentry_fps_sensitive":
			showFpsF7("PGCACHE_FPS_SENSITIVE_STR", true);
			break;
		case "deleteentry_fps_sensitive":
			fpsDelEntryAfterDoOper("pageCache_temp_delFps_sensitive", "PGCACHE_FPS_SENSITIVE_STR",
					"PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", "fps_sensitive_change",
					"pageCache_temp_delFps_sensitive");
			break;
		case "deleteentry":
			String delFieldsCache = getPermPageCacheUtil().get("pageCache_temp_delField");
			// The delete operation leaves the removed field numbers under
			// "pageCache_temp_delField"; if nothing was left there is nothing to undo.
			if (StringUtils.isEmpty(delFieldsCache)) {
				return;
			}
			List<String> forDelFeilds = (List<String>) SerializationUtils.fromJsonString(delFieldsCache, List.class);
			delFieldPermListBySelField(forDelFeilds);
			// The temporary list is removed after use so a later delete does not remove the same
			// fields again.
			getPermPageCacheUtil().remove("pageCache_temp_delField");
			break;
		case "newentry_bddatarule":
			showDataRuleBdFieldF7();
			break;
		case "deleteentry_datarule":
			setDataRulePageCacheByView("entryentity_datarule");
			// Marks data rules as changed so the rows left in the entry are treated as edited.
			getPermPageCacheUtil().put("datarule_change", "true");
			break;
		case "deleteentry_bddatarule":
			setDataRulePageCacheByView("entryentity_bddatarule");
			getPermPageCacheUtil().put("datarule_change", "true");
			break;

		case "save":
			// The saved role key is taken from the first successful primary key of the operation.
			String roleId = String.valueOf(e.getOperationResult().getSuccessPkIds().get(0));
			try {
				save(roleId);
			} catch (KDBizException kdbe) {
				// A business exception from the permission save flips the operation to failed and
				// wraps its message in a localized save-failed text.
				e.getOperationResult().setSuccess(false);
				String message = kdbe.getMessage();
				String localeName = RequestContext.get().getLang().name();
				// Chinese messages get a full-width period appended unless they already end with
				// one; other locales keep the message as is.
				if ((message != null) && (!message.endsWith("。")) && ("zh_CN".equals(localeName))) {
					message = message + "。";
				}
				e.getOperationResult().setMessage(ResManager.loadKDString("保存失败：%s",
						"RoleEditNewPlugin_30", "bos-permission-formplugin", new Object[] { message }));
			}
			break;
		case "newentry_admingrp":
			showAdminGrpHelpForm();
			break;
		case "deleteentry_admingrp":
			getPermPageCacheUtil().put("adminGrp_change", "true");
			int adminGroupEntryCount = getModel().getEntryRowCount("entry_assign_admingrp");
			// Only when the last admin group row is removed is a confirm shown, whose answer
			// returns under "CallBackId_delEntry_AdminGrp".
			if (adminGroupEntryCount == 0) {
				getView().showConfirm(ResManager.loadKDString("“公开范围”为空，该通用角色“公开状态”将自动切换为“公开”，该通用角色所有管理员组可用。", "RoleEditNewPlugin_31",
						"bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("CallBackId_delEntry_AdminGrp", this));
			}
			break;
		case "donothing_roleassignorguser":
			String formName = "perm_roleorguser";
			// A form name passed by the opener under the left key overrides the default assignment
			// form; the right-side case below works the same way.
			String dimInLeftFormName  = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
			if (StringUtils.isNotEmpty(dimInLeftFormName)) {
				formName = dimInLeftFormName;
			}
			showRoleAssign(formName, opKey);
			break;
		case "donothing_roleassignuser":
			showRoleAssign("perm_roleassignuser_multi", opKey);
			break;
		case "donothing_roleassignuserorg":
			String formName2 = "perm_roleuserorg";
			String dimInRightFormName  = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_right");
			if (StringUtils.isNotEmpty(dimInRightFormName)) {
				formName2 = dimInRightFormName;
			}
			showRoleAssign(formName2, opKey);
			break;
		case "donothing_roleassignorgusrgrp":
			String formName3 = "perm_roleorgusrgrp";
			String dimInLeftFormName3  = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
			if (StringUtils.isNotEmpty(dimInLeftFormName3)) {
				formName3 = dimInLeftFormName3;
			}
			showRoleAssign(formName3, opKey);
			break;
		case "donothing_roleassignusrgrp":
			showRoleAssign("perm_roleassignusrgrp_mul", opKey);
			break;
		// Enable and disable need no work here beyond what the parent already did.
		case "enable":
			break;
		case "disable":
			break;
		default:
		}
	}

	private void showFpsF7(String pgCacheKey, boolean sensitive) {
		String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
		// Index 0 of the focus info is the app id and index 1 the entity number; without an entity
		// number no picker opens.
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			return;
		}
		String currEntNum = entityInfo[1];

		// Filters the scheme list to the focused entity and to sensitive or ordinary schemes by
		// the flag.
		List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, sensitive, null);

		ListShowParameter lsp = PermFormCommonUtil.getFpsF7ListShowParameter(this.getPageCache(), qList);
		// Distinct callback keys let the close handler tell which scheme entry receives the
		// selection.
		lsp.setCloseCallBack(new CloseCallBack(this, sensitive ? "CLOSECALLBACK_ADDFPS_SENSITIVE" : "CLOSECALLBACK_ADDFPS"));
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		DynamicObjectCollection doc = this.getModel().getEntryEntity(sensitive ? "entryentity_fps_sensitive" : "entryentity_fps");
		// Preselect the schemes already present in the entry
		if ((null != doc) && (!doc.isEmpty())) {
			for (DynamicObject dyn : doc) {
				if (null == dyn) {
					continue;
				}
				Long fpsId = dyn.getLong(sensitive ? "fps_sensitive_id" : "fps_id");
				String fpsName = dyn.getString(sensitive ? "fps_sensitive.name" : "fps.name");
				String fpsNumber = dyn.getString(sensitive ? "fps_sensitive.number" : "fps.number");
				ListSelectedRow listSelectedRow = new ListSelectedRow(fpsId, Boolean.valueOf(true));
				listSelectedRow.setName(fpsName);
				listSelectedRow.setNumber(fpsNumber);
				listSelectedRowCollection.add(listSelectedRow);
			}
		}
		lsp.setListSelectedRowCollection(listSelectedRowCollection);
		this.getView().showForm(lsp);
	}

	private void fpsDelEntryAfterDoOper(String pgcacheDelfpsKey, String pgcacheFpsKey, String pgcacheMaychangeFpsKey,
			String fpsChangeKey, String pgcacheDelFpsKey) {
		// Reads the scheme ids the delete operation left in the page cache; an empty string or
		// empty list means no row was removed.
		String delfpsCache = getPermPageCacheUtil().get(pgcacheDelfpsKey);
		if (StringUtils.isEmpty(delfpsCache)) {
			return;
		}
		List<String> delfpsIds = (List<String>) SerializationUtils.fromJsonString(delfpsCache, List.class);
		if ((null == delfpsIds) || (delfpsIds.isEmpty())) {
			return;
		}
		// Applies the removal as a "del" change to the scheme cache and change flag given by the
		// caller.
		setFpsPageCacheByView(delfpsIds.stream().map(x -> (Object) x).collect(Collectors.toList()), "del", pgcacheFpsKey,
				pgcacheMaychangeFpsKey, fpsChangeKey);
		// Clears the temporary id list so a repeated operation cannot apply the same deletion
		// twice.
		getPermPageCacheUtil().remove(pgcacheDelFpsKey);
	}

	public void afterCopyData(EventObject e) {
		// Order matters: scheme caches and the has-set entity list are written before the field
		// and data rule loading at the end reads them.
		loadSomeInfoToPageCache();
		firstLoadFieldPermCache();
		loadBaseInfo(true);
		refreshLeftTree();
		loadPermInfo();
		loadSetupInfo();
		showOldOrNewDataRule();
		loadFieldDataAndDataPerm();
		// All loading above goes through the model, so the flag is reset to keep the copy from
		// counting as an unsaved user edit.
		this.getModel().setDataChanged(false);
		getPermPageCacheUtil().put("afterCopyData", "true");
	}

	private void loadFieldDataAndDataPerm() {
		// Entity keys with field permissions come from the page cache; keys that yield no entity
		// number are skipped, and nothing is queried when none remain.
		List<String> fieldEntityKeys = (List<String>) SerializationUtils
				.fromJsonString(getPermPageCacheUtil().get("pageCache_hasSetFieldPerm"), List.class);
		Map<String, List<Map<String, String>>> info = null;
		if (!CollectionUtils.isEmpty(fieldEntityKeys)) {
			Set<String> entityNumSet = new HashSet<>(16);
			Set<String> appIdSet = new HashSet<>(16);
			for (String fieldEntityKey : fieldEntityKeys) {
				String entityNum = getEntityNumFromEntityKey(fieldEntityKey);
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				String appId = getAppIdFromEntityKey(fieldEntityKey);
				entityNumSet.add(entityNum);
				appIdSet.add(appId);
			}
			if (!CollectionUtils.isEmpty(entityNumSet)) {
				info = initialFieldPermInfoFromData(info, entityNumSet, appIdSet);
				setFieldPermInfoToCache(info);
			}
		}
		// Three data rule models are handled: per tree node JSON, the new rules model, or one
		// DataRuleInfo per entity key.
		if (hasEnableOldDataRule) {
			Set<String> nodeIds = this.userFuncPermTreeUtil.getNodeMap().keySet();
			List<String> dataEntityKeys = (List<String>) SerializationUtils
					.fromJsonString(getPermPageCacheUtil().get("pageCache_hasSetDataPerm"), List.class);
			if (!CollectionUtils.isEmpty(dataEntityKeys)) {
				for (String dataEntityKey : dataEntityKeys) {
					for (String nodeId : nodeIds) {
						// Only the first tree node whose id contains the entity key is loaded, and
						// the break stops further nodes for that key.
						if (nodeId.contains(dataEntityKey)) {
							String dataPermJson = loadDataPermFromDb(nodeId);
							if (StringUtils.isNotEmpty(dataPermJson)) {
								recordDataPermToCache(nodeId, dataPermJson, "0", null);
							}
							break;
						}
					}
				}
			}
		} else if (hasEnableRoleDataRuleNewModel) {
			DataRulesInfo drsi = getDataRulesInfoFromData();
			resetDrNewMdlCache(drsi);
		} else {
			Map<String, DataRuleInfo> entDataRuleInfoMap = getDataRuleInfoFromData();
			Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
			// Every entity with rules gets a cache entry, even when stored data has none, so the
			// cache holds a value for each key.
			if (!CollectionUtils.isEmpty(hasSetDataRuleEntKeys)) {
				for (String entityKey : hasSetDataRuleEntKeys) {
					DataRuleInfo dataRuleInfoFromData = null;
					if (entDataRuleInfoMap != null) {
						dataRuleInfoFromData = entDataRuleInfoMap.get(entityKey);
					}
					setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
				}
			}
		}
	}

	private Map<String, List<Map<String, String>>> initialFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, Set<String> entityNumSet,
																				Set<String> appIdSet) {
		if (fieldPermInfoMap == null) {
			fieldPermInfoMap = new HashMap<>();
		}

		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		// A new copy has no key of its own, so the source role id is used; with neither, null is
		// returned and no field permission is loaded.
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			} else {
				return null;
			}
		}

		// Field metadata is fetched once per entity so display names can be resolved for every row
		// of that entity.
		Map<String, List> entityFiledInfoMqp = new HashMap<>(entityNumSet.size());
		for (String entityNum : entityNumSet) {
			if (StringUtils.isEmpty(entityNum)) {
				continue;
			}
			List<Map<String, String>> fieldInfoList = getFieldInfoList(entityNum);
			entityFiledInfoMqp.put(entityNum, fieldInfoList);
		}

		String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
				.append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition").toString();
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields,
				new QFilter[] { new QFilter("role", "=", roleId), new QFilter("fieldperm.fieldrule.entitytype", "in", entityNumSet),
						new QFilter("fieldperm.fieldrule.bizapp", "in", appIdSet) });

		// When the role has no stored field permissions the map comes back empty, or as it was
		// passed in.
		if ((arrDObj == null) || (arrDObj.length <= 0)) {
			return fieldPermInfoMap;
		}
		// Only the first loaded record is read; its field rule rows are grouped by
		// "entityNum@appId".
		DynamicObject dObj = arrDObj[0];
		DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
		if (doc != null) {
			for (DynamicObject fieldRow : doc) {
				String tempEntityNum = fieldRow.getString("entitytype.id");
				String tempAppId = fieldRow.getString("bizapp.id");
				String tempEntityKey = tempEntityNum + "@" + tempAppId;
				List<Map<String, String>> fieldPermList = fieldPermInfoMap.get(tempEntityKey);
				if (CollectionUtils.isEmpty(fieldPermList)) {
					fieldPermList = new ArrayList<>();
					fieldPermInfoMap.put(tempEntityKey, fieldPermList);
				}
				// An entity without metadata gets an empty list, so the name lookup runs on
				// nothing instead of on null.
				List<Map<String, String>> fieldInfoList = null == entityFiledInfoMqp.get(tempEntityNum) ? new ArrayList<>(0)
						: entityFiledInfoMqp.get(tempEntityNum);
				String fieldNum = fieldRow.getString("fieldname");
				String fieldName = findFieldName(fieldInfoList, fieldNum);
				String rowCondition = fieldRow.getString("rowcondition");
				// Row condition "10" marks a field as not queryable and "20" as not editable; any
				// other value, such as "30", sets both flags to "false".
				String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
				String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";
				Map<String, String> fieldInfoMap = new HashMap<>();
				fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
				fieldInfoMap.put("fieldperm_fieldname", fieldName);
				fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
				fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
				fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);

				fieldPermList.add(fieldInfoMap);
			}
		}
		return fieldPermInfoMap;
	}

	protected void delFieldPermListBySelField(List<String> forDelFields) {
		// Reads the cached field permissions, removes the given fields for the focused entity of
		// the field tree, and writes the result back.
		Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();

		delFieldPermListByEntityCache(forDelFields, null, "tree_fieldperm", fieldPermCache);

		setFieldPermInfoToCache(fieldPermCache);
	}

	private void refreshDataRuleList() {
		String[] entityInfo = getFocusEntityInfo("tree_datarule");

		// With no focused entity the whole data rule tab is hidden.
		if (entityInfo == null || entityInfo.length == 0) {
			getView().setVisible(Boolean.FALSE, new String[] { "tab_datarule" });
			return;
		}
		getView().setVisible(Boolean.TRUE, new String[] { "tab_datarule" });
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;
		// Both rule entries are cleared first so rows of the previously focused entity never
		// remain.
		clearAllEntryRow("entryentity_datarule");
		clearAllEntryRow("entryentity_bddatarule");
		StringBuilder hasLoadedFlag = new StringBuilder();
		if (this.hasEnableRoleDataRuleNewModel) {
			EntDataRuleInfo entDataRuleInfoFromCache = getEntDataRuleInfoFromCache(entityKey);
			if (entDataRuleInfoFromCache == null) {
				return;
			}
			fillEntDataRuleListByInfo(entDataRuleInfoFromCache);
		} else {
			DataRuleInfo dataRuleInfoFromCache = getDataRuleInfoFromCache(entityKey, hasLoadedFlag);
			// This flag value means the entity was already found to have no rules, so stored data
			// is not queried again.
			if (hasLoadedFlag.toString().equals("flag_EmptyData")) {
				return;
			}
			// On a cache miss, rules are read from stored data and cached before being shown, so
			// the next refresh reads from the cache.
			if (dataRuleInfoFromCache == null) {
				Map<String, DataRuleInfo> entDataRuleInfoMap = getDataRuleInfoFromData();
				DataRuleInfo dataRuleInfoFromData = null;
				if (entDataRuleInfoMap != null) {
					dataRuleInfoFromData = entDataRuleInfoMap.get(entityKey);
				}
				if (dataRuleInfoFromData == null) {
					// When stored data has no rules for the entity either, the call passes true
					// with a null rule and the entries stay cleared.
					setDataRuleInfoToCache(entityKey, null, true);
					return;
				}
				setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
				dataRuleInfoFromCache = dataRuleInfoFromData;
			}
			fillDataRuleListByInfo(dataRuleInfoFromCache);
		}
	}

	/**
	 * fill data rule list entity by the data rule info.
	 * @param entDataRuleInfo
	 **/
	@Deprecated
	private void fillDataRuleListByInfo(DataRuleInfo entDataRuleInfo) {
		
		// All row creation and setValue calls sit between beginInit and endInit, and the two grids
		// are refreshed with updateView only after endInit.
		getModel().beginInit();
		
		// Each permission-item rule becomes one row of entryentity_datarule holding the item id
		// and the rule id. Entries with an empty item id, no rule or a null rule id are skipped,
		// so the grid can have fewer rows than the list.
		List<DataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		if(!CollectionUtils.isEmpty(permItemsDataRule)) {
			for(DataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue ;
				}
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null) {
					continue;
				}
				
				Long dataRuleId = dri.getId();
				if(dataRuleId == null) {
					continue;
				}
				
				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<DataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRuleInfo.getBdPropsDataRule();
		
		if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
			
			// Field metadata for the rule's entity is loaded once for the whole property loop. For
			// a QueryEntityType, the fields of each join entity are also indexed by that entity's
			// name, so dotted property keys can be resolved.
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			
			// get all the fields from the met
			Map<String,IDataEntityProperty> allFields = met.getAllFields();
			
			Map<String,Map<String,IDataEntityProperty>> subEntFieldsInfo = new HashMap<String,Map<String,IDataEntityProperty>>();
			
			if(met instanceof QueryEntityType) {
				
				QueryEntityType qet = (QueryEntityType) met;
				// get sub entity fields info
				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet : subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String,IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
				
			}
			
			for(DataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				
				String propEntNum = bpdr.getPropEntNum();
				
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null) {
					continue;
				}
				
				Long dataRuleId = dri.getId();
				
				// The row is created and bdpropkey is set before the name lookup, so a key whose
				// name cannot be resolved still keeps its row, with only bdpropkey filled.
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");
				
				getModel().setValue("bdpropkey", propKey, newIndex);
				
				String bdPropName = "";
				
				// A key is first looked up among the main entity's fields. Otherwise it is split
				// on dots: "dept.name" looks up field "name" in join entity "dept". Only the first
				// two segments are used, so "a.b.c" looks up "b" in "a".
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					// if not null , maybe main entity field;
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else{
					// if null , maybe sub entity fields ;
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String,IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				
				getModel().setValue("bdpropname", bdPropName, newIndex);
				
				getModel().setValue("bdentity", propEntNum, newIndex);
				getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}
		
		
		getModel().endInit();
		
		getView().updateView("entryentity_datarule");
		
		getView().updateView("entryentity_bddatarule");
	}
	
	/**
	 * Works like fillDataRuleListByInfo, but entries with change type DEL are left out and a rule
	 * id of 0 counts as missing, just like null.
	 */
	private void fillEntDataRuleListByInfo(EntDataRuleInfo entDataRuleInfo) {
		
		getModel().beginInit();
		
		List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		if(!CollectionUtils.isEmpty(permItemsDataRule)) {
			for(EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				
				// if the data change type is delete , then not display on the data rule entity ;
				if(EnumsDataChangeType.DEL.equals(pidr.getDataChangeType())) {
					continue ;
				}
				
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue ;
				}
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null) {
					continue;
				}
				
				Long dataRuleId = dri.getId();
				// A zero id is treated as no rule, so no row is created for it.
				if(dataRuleId == null || dataRuleId.longValue() == 0) {
					continue;
				}
				
				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRuleInfo.getBdPropsDataRule();
		
		if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
			
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			
			// get all the fields from the met
			Map<String,IDataEntityProperty> allFields = met.getAllFields();
			
			Map<String,Map<String,IDataEntityProperty>> subEntFieldsInfo = new HashMap<String,Map<String,IDataEntityProperty>>();
			
			if(met instanceof QueryEntityType) {
				
				QueryEntityType qet = (QueryEntityType) met;
				// get sub entity fields info
				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet : subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String,IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
				
			}
			
			for(EntDataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				
				// if the data change type is delete , then not display on the data rule entity ;
				if(EnumsDataChangeType.DEL.equals(bpdr.getDataChangeType())) {
					continue ;
				}
				
				String propEntNum = bpdr.getPropEntNum();
				
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null) {
					continue;
				}
				
				Long dataRuleId = dri.getId();
				// Same zero-or-null check as for permission items, made here before the base-data
				// row is created.
				if(dataRuleId == null || dataRuleId.longValue() == 0)
				{
					continue;
				}
				
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");
				
				getModel().setValue("bdpropkey", propKey, newIndex);
				
				String bdPropName = "";
				
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					// if not null , maybe main entity field;
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else{
					// if null , maybe sub entity fields ;
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String,IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				
				getModel().setValue("bdpropname", bdPropName, newIndex);
				
				getModel().setValue("bdentity", propEntNum, newIndex);
				getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}
		
		
		getModel().endInit();
		
		getView().updateView("entryentity_datarule");
		
		getView().updateView("entryentity_bddatarule");
	}
	
	/**
	 * set the data rule to the cache ;
	 * 
	 * @param entityKey
	 * @param dataRuleInfo
	 * @param emptyDataFlag
	 */
	@Deprecated
	private void setDataRuleInfoToCache(String entityKey, DataRuleInfo dataRuleInfo, boolean emptyDataFlag)
	{
		// The page cache key "dataRuleCache" holds one JSON map from entity key to serialized rule
		// JSON. The map is read, changed for this key only and written back whole, so entries for
		// other entities are kept.
		String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache");
		
		Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
		
		Map<String, String> dataRuleMap = null;
		
		if (StringUtils.isNotEmpty(allDataRuleJsonStr))
		{
			dataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
		}
		
		if (dataRuleMap == null)
		{
			dataRuleMap = new HashMap<String, String>();
		}
		
		// With emptyDataFlag, the entry is replaced by the marker "flag_EmptyData", the key leaves
		// the has-set set, and dataRuleInfo is ignored.
		if (emptyDataFlag)
		{
			dataRuleMap.put(entityKey, "flag_EmptyData");
			
			hasSetDataRuleEntKeys.remove(entityKey);
		}
		else
		{
			String jsonStr = DataRuleInfoSerializeUtil.toJsonStr(dataRuleInfo);
			
			// The key counts as set only when the info has at least one base-data property rule or
			// permission-item rule. The serialized JSON is stored in either case.
			if (dataRuleInfo != null
					&& (!CollectionUtils.isEmpty(dataRuleInfo.getBdPropsDataRule()) || !CollectionUtils
							.isEmpty(dataRuleInfo.getPermItemsDataRule())))
			{
				hasSetDataRuleEntKeys.add(entityKey);
			}
			else
			{
				hasSetDataRuleEntKeys.remove(entityKey);
			}
			
			dataRuleMap.put(entityKey, jsonStr);
		}
		
		getPermPageCacheUtil().put("dataRuleCache",
				SerializationUtils.toJsonString(dataRuleMap));
		
		// The has-set set is saved after the rule map, so both cache entries reflect the same
		// change.
		setHasSetEntKeysInfoToCache(hasSetDataRuleEntKeys);
	}
	
	private void setHasSetEntKeysInfoToCache(Set<String> hasSetDataRuleEntKeys)
	{
		// The whole set is serialized to JSON and overwrites the previous value under its own page
		// cache key.
		getPermPageCacheUtil().put("pageCache_DataRule_hasSetEntKeys",
				SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
	}
	
	/**
	 * get the data rule info of the role, keyed by entityNum@appId; returns
	 * null if there is no role id or no data rule is found for the role.
	 * 
	 * @return
	 */
	@Deprecated
	private Map<String, DataRuleInfo> getDataRuleInfoFromData()
	{
		// get the role id from the model entity
		String roleId = (String) getModel().getDataEntity().getPkValue();
		
		// if the role id is empty , then check whether the role is copy from
		// source role .
		if (StringUtils.isEmpty(roleId))
		{
			// A role without a primary key is new. If it was opened as a copy, the source role's
			// id from the "copy_role_id" custom parameter is used to load its rules.
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam(
					"copy_role_id");
			
			if (StringUtils.isNotEmpty(copyRoleId))
			{
				roleId = copyRoleId;
			}
		}
		
		// if the role id is also empty ,then return null
		if (StringUtils.isEmpty(roleId))
		{
			return null;
		}
		
		// if the role id is not empty , then query the data rule info;
		List<String> queryRoleIds = new ArrayList<String>();
		queryRoleIds.add(roleId);
		DataRulesInfo roleDatatRules = null;
		// The query covers one role, and the result map is keyed by role id.
		Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
		if (queryCommonRoleDataRules != null)
		{
			roleDatatRules = queryCommonRoleDataRules.get(roleId);
			
			if (roleDatatRules == null)
			{
				return null;
			}
			
			Map<String, DataRuleInfo> entityDataRuleInfoMap = new HashMap<String, DataRuleInfo>(8);
			
			if (roleDatatRules != null)
			{
				List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
				for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
				{
					
					if (drei == null)
					{
						continue;
					}
					
					String appId = drei.getAppId();
					String entityNum = drei.getEntityNum();
					
					// Builds keys such as "bd_material@app1" from entity "bd_material" and app
					// "app1". A later entry with the same key overwrites the earlier one.
					// getEntityNumFromEntityKey and getAppIdFromEntityKey split this form again.
					String entityKey = entityNum + "@" + appId;
					
					DataRuleInfo dataRule = drei.getDataRule();
					
					entityDataRuleInfoMap.put(entityKey, dataRule);
				}
			}
			
			return entityDataRuleInfoMap;
		}
		return null;
	}
	
	private DataRulesInfo getDataRulesInfoFromData()
	{
		// Unlike getDataRuleInfoFromData, this never returns null: an empty DataRulesInfo stands
		// for "no role id" or "no rules found".
		DataRulesInfo result = new DataRulesInfo();
		// get the role id from the model entity
		String roleId = (String) getModel().getDataEntity().getPkValue();
				
		// 判断角色，是否是复制某个已有角色而来
		boolean isCopyRole = false;
		// if the role id is empty , then check whether the role is copy from
		// source role .
		if (StringUtils.isEmpty(roleId))
		{
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam(
					"copy_role_id");
			
			if (StringUtils.isNotEmpty(copyRoleId))
			{
				roleId = copyRoleId;
				isCopyRole = true;
			}
		}
		
		// if the role id is also empty ,then return the empty return value
		if (StringUtils.isEmpty(roleId))
		{
			return result;
		}
		
		// if the role id is not empty , then query the data rule info;
		List<String> queryRoleIds = new ArrayList<String>();
		queryRoleIds.add(roleId);
		DataRulesInfo roleDatatRules = null;
		Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
		if (queryCommonRoleDataRules != null && !queryCommonRoleDataRules.isEmpty())
		{
			roleDatatRules = queryCommonRoleDataRules.get(roleId);
			if (roleDatatRules == null)
			{
				return result;
			}
			
			// 不是复制现有角色时，直接返回，变更类型不置为UPDATE
			if (!isCopyRole)
			{
				// Rules of an existing role are returned as the cache gives them, with their
				// change types unchanged.
				return roleDatatRules;
			}
			
			// 创建角色复制了现有角色的话，接下来，需要对变更类型进行设置
			roleDatatRules.setDataChangeType(EnumsDataChangeType.UPDATE);
			
			// 复制创建角色，那么在变更队列中，所有的内容，数据变更类型需要设置为：ADD
			
			List<EntDataRuleInfo> entDataRuleInfos = roleDatatRules.getEntDataRuleInfos();
			if(entDataRuleInfos == null || entDataRuleInfos.isEmpty())
			{
				return roleDatatRules;
			}
			
			for(EntDataRuleInfo entDataRuleInfo : entDataRuleInfos)
			{
				entDataRuleInfo.setDataChangeType(EnumsDataChangeType.UPDATE);
				List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRules = entDataRuleInfo.getPermItemsDataRule();
				if(permItemsDataRules != null && !permItemsDataRules.isEmpty())
				{
					for(EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRules)
					{
						pidr.setDataChangeType(EnumsDataChangeType.ADD);
					}
				}
				
				List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRules = entDataRuleInfo.getBdPropsDataRule();
				if(bdPropsDataRules != null && !bdPropsDataRules.isEmpty())
				{
					for(EntDataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRules)
					{
						bpdr.setDataChangeType(EnumsDataChangeType.ADD);
					}
				}
			}
			
			return roleDatatRules;
		}
		return result;
	}
	
	// 点击列表中的数据规则，弹出过滤基础资料字段界面
	private void showDataRuleBdFieldF7()
	{
		// 获取选中的实体的编码
		String[] entityInfo = getFocusEntityInfo("tree_datarule");
		
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null)
		{
			getView().showErrorNotification(getPleaseChooseEntNodeFirstMessage());
			return;
		}
		String entityNum = entityInfo[1];
		
		// 已设置的组合字段列表集合
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		
		// 已经设置的属性字段集合
		Set<String> idSet = new HashSet<String>();
		
		int listRowCount = getModel().getEntryRowCount("entryentity_bddatarule");
		String id = null;
		String name = null;
		StringBuilder key = new StringBuilder();
		// For every grid row with a bdentity, builds "propKey||name||number", for example
		// "dept||Department||bd_admin". That string is the row key, the row number and an entry in
		// idSet, and together these become the chooser's preselected rows.
		for (int index = 0; index < listRowCount; index++)
		{
			id = (String) getModel().getValue("bdpropkey", index);
			
			name = (String) getModel().getValue("bdpropname", index);
			
			key.append(id).append("||").append(name);
			
			DynamicObject value = (DynamicObject)getModel().getValue("bdentity", index);
			if(null != value)
			{
				String propEntity = value.getString("number");
				key.append("||").append(propEntity);
				id = key.toString();
				
				ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);
				listSelectedRow.setName(name);
				listSelectedRow.setNumber(id);
				listSelectedRowCollection.add(listSelectedRow);
				
				if(StringUtils.isNotEmpty(id))
				{
					idSet.add(id);
				}
				key.setLength(0);
			}
		}
		// The chooser opens modally, and its result returns under callback id
		// "CallBackId_bdPropKey".
		ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
		fsp.setCloseCallBack(new CloseCallBack(this,"CallBackId_bdPropKey"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		
		// 是否展示全面的基础资料属性，基础资料属性中，默认排除了非基础资料属性，
		// 如果需要展示全部的分录，那么就需要开启本参数的设置
		fsp.setCustomParam("param_ifShowBaseDataProp", "true");
		
		// 当前需要过滤的基础资料的分录实体编码
		fsp.setCustomParam("paramEntityName", entityNum);
		// 设置已选择的参数的信息,都是 propKey||name||number
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet",
				idSet);
		fsp.setListSelectedRowCollection(listSelectedRowCollection);
		
		fsp.setCustomParam("BillTypePropShow", "1");//是否展示billtype类型的开关
		// The "fieldid not in" filter is added only when idSet has entries, so an empty set never
		// produces an empty not-in clause.
		if (!CollectionUtils.isEmpty(idSet))
		{
			fsp.getListFilterParameter().getQFilters()
					.add(new QFilter("fieldid", "not in", idSet));
		}
		
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		getView().showForm(fsp);
	}
	
	// 显示添加管理组的界面
	private void showAdminGrpHelpForm()
	{
		// 已存在的所有的管理组的id
		int listRowCount = getModel().getEntryRowCount("entry_assign_admingrp");
		
		// 本次添加动作，过滤掉已选择的，已创建管理组的，只过滤一级,及系统直接维度的顶级节点
		List<Long> pkIds = new ArrayList<Long>();
		
		// Collects the ids of admin groups already in the entry grid so the chooser does not offer
		// them again.
		for (int i = 0; i < listRowCount; i++)
		{
			DynamicObject adminGrp = (DynamicObject) getModel().getValue(
					"admingrp", i);
			if (adminGrp != null)
			{
				pkIds.add((Long) adminGrp.getPkValue());
			}
		}
		
		// Also excludes top-level groups (parent 0 and level 1) read through loadFromCache, and
		// the group named by createadmingrp_id, where 0 or null means none.
		Map<Object, DynamicObject> adminGroupIdMap = BusinessDataServiceHelper.loadFromCache(
				"perm_admingroup", "id", new QFilter[] {
						new QFilter("parent", "=", 0), new QFilter("level", "=", 1) });
		if (adminGroupIdMap != null && !adminGroupIdMap.isEmpty())
		{
			pkIds.addAll(adminGroupIdMap.keySet().stream().map(k -> (Long) k).collect(Collectors.toSet()));
		}
		
		Long createAdminGrpId = (Long) getModel().getValue("createadmingrp_id");
		if (createAdminGrpId != null && !createAdminGrpId.equals(0L))
		{
			pkIds.add(createAdminGrpId);
		}
		
		ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_admingroup", true, 0,
				true);
		lsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_newEntry_AdminGrp"));
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		
		QFilter notInFilter = new QFilter("id", "not in", pkIds);
		// The not-in filter replaces the list's filter parameter as a whole, rather than being
		// added to its existing filters.
		lsp.setListFilterParameter(new ListFilterParameter(Arrays.asList(notInFilter.toArray()), null));
		lsp.setHasRight(true);
		getView().showForm(lsp);
	}
	
	// get the data rule tree focus node id
	private String getDataRuleTreeFocusNode()
	{
		// Uses the tree's focused node and falls back to the node id saved in the page cache under
		// "datarule_focusentitynodeid".
		String nodeId = ((TreeView) getControl("tree_datarule")).getTreeState()
				.getFocusNodeId();
		// 如果没有获取到，那么从页面缓存中获取
		if (StringUtils.isEmpty(nodeId))
		{
			nodeId = getPermPageCacheUtil().get("datarule_focusentitynodeid");
		}
		return nodeId;
	}
	
	@Override
	protected String[] getFocusEntityInfo(String cacheKey)
	{
		String treeKey = null;
		// The cache key may carry a suffix after '$': "tree_datarule$x" names the control
		// "tree_datarule".
		if (cacheKey.indexOf('$') != -1)
		{
			treeKey = cacheKey.substring(0, cacheKey.indexOf('$'));
		}
		else
		{
			treeKey = cacheKey;
		}
		
		if (StringUtils.isEmpty(treeKey))
		{
			return null;
		}
		
		TreeView tv = (TreeView) getControl(treeKey);
		
		if (null == tv)
		{
			return null;
		}
		String nodeId = tv.getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(nodeId))
		{
			nodeId = getPermPageCacheUtil().get("datarule_focusentitynodeid");
		}
		
		// Only node ids containing "#entity" resolve to an entity. The result order is {appId,
		// entityNum}, and callers read the entity number at index 1.
		if (StringUtils.isNotEmpty(nodeId) && nodeId.contains("#entity"))
		{
			String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
			String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
			return new String[] { appId, entityNum };
		}
		
		return null;
	}
	
	private String getEntityNumFromEntityKey(String entityKey)
	{
		if (StringUtils.isEmpty(entityKey))
		{
			return "";
		}
		
		// Expects an '@'. Without one, indexOf gives -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException. "bd_material@app1" gives "bd_material".
		return entityKey.substring(0, entityKey.indexOf('@'));
	}
	
	private String getAppIdFromEntityKey(String entityKey)
	{
		if (StringUtils.isEmpty(entityKey))
		{
			return "";
		}
		
		// "bd_material@app1" gives "app1". Without an '@' the index becomes 0, so the whole key is
		// returned.
		return entityKey.substring(entityKey.indexOf('@') + 1);
	}
	
	private void showConfirm_RelatedRemoveFieldPermAndDataRule()
	{
		// The message text comes from resource key RoleEditNewPlugin_36 and is shown in a confirm
		// box with only an OK button.
		String tipStr = ResManager.getKDString("RoleEditNewPlugin_36",
				"bos-permission-formplugin", new Object[] {});
		getView().showConfirm(tipStr,MessageBoxOptions.OK);
	}
}
