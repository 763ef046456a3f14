/*
 * Extends the general-role list: it fills export rows with each role's function permissions and
 * admin groups, swaps app names for their runtime names before rows are packaged, relabels or
 * hides toolbar buttons by single-org mode and dimension, and sends the role-assignment operations
 * to their own forms in new main tabs. An assignment operation passes through beforeDoOperation,
 * which cancels it when a matching tab is already open, and then afterDoOperation, which opens the
 * form through showRoleRelatedForm after selection, preset-role, admin-group, size and mutex
 * checks. The page cache carries state between events: the comma-joined primary keys of the
 * clicked rows, and a JSON set of child page ids that beforeClosed checks before the list may
 * close. The ctrlTypeName field, resolved in initialize, fills captions and a custom parameter of
 * every form opened later, so those events depend on initialize having run first.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The class registers itself as the tree-node listener of the role-group tree in initialize. As a
 * row-click listener it supplies listRowClick, which keeps the page-cache selection that
 * showRoleRelatedForm falls back on.
 */
public class RoleListPlugin extends AbstractListPlugin implements RowClickEventListener, TreeNodeClickListener, ListRowClickListener {
    public static final String FORM_ROLE_ORG2USER = "perm_roleorguser";// 角色组织分配用户 模式一专属表单
    public static final String FORM_ROLE_DIM2USER = "perm_roleassignuser_multi";// 角色维度分配用户 模式二专属表单
    public static final String FORM_ROLE_DIM2USRGRP = "perm_roleassignusrgrp_mul";//角色维度分配用户组
    public static final String FORM_ROLE_USER2ORG = "perm_roleuserorg";// 角色用户分配组织
    public static final String FORM_ROLE_ORG2USRGRP = "perm_roleorgusrgrp";// 角色组织分配用户组
    public static final String FORM_ROLE_BATCHASSIGNPERM = "perm_rolebatchassignperm";//角色 批量追加授权
    public static final String FORM_ROLE_EDIT = "perm_role_edit";//通用角色 编辑名称流程状态表单
    /**
     * When this custom parameter is present, both the new button (beforeItemClick) and opening an
     * existing row (beforeShowBill) use the form it names instead of the default edit form.
     */
    public static final String FSP_ROLE_EDIT_FORMNUM = "formShowParm_RoleEditFormNum";// 通用角色 当前角色列表使用的编辑名称流程状态的表单
    public static final String CUSTOMPARAM_SELROLEGROUP = "selRoleGroup";//树视图角色分类的选择节点
    public static final String TREEVIEW_ROLEGROUP = "treeview";// 角色分类树控件标识
    public static final String BILLLIST = "billlistap"; // 列表控件标识
    public static final String BARITEM_NEW = "tblnew"; // 工具栏新建按钮
    public static final String BARITEM_IMPROLEFUNPERM = "improlefunperm";//角色功能权限导入
    public static final String BARITEM_ORG2USER = "bar_org_user"; // 角色分配人员按钮
    public static final String BAR_ASSIGN_USER = "bar_assign_user"; // 分配用户
    public static final String BAR_ASSIGN_USRGRP = "bar_assign_usrgrp"; // 分配用户组
    public static final String BARITEM_ORG2USRGRP = "bar_org_usrgrp"; // 角色分配用户组按钮
    public static final String BARITEM_USER2ORG = "bar_user_org"; // 分配组织按钮
    /**
     * closedCallBack refreshes the list only for this action id. The assignment forms are opened
     * with the action id "newformcallback", so closing them does not refresh the list.
     */
    public static final String CLSCALLBCK_CLOSEEDITFORM = "closeEditForm"; // 编辑流程 状态页返回之后的callback(主要是为了刷新主界面列表)
    /**
     * Despite the key name, the value is the selected rows' primary keys joined by commas, for
     * example "101,102". listRowClick writes it and removes it when nothing is selected.
     */
    public static final String PGCACHE_SELROW_INDEX = "pgCacheKey_selRowIndex"; // 缓存当前页已选择行索引
    public static final String FIELD_ISSYS = "issystem";
    public static final String ALTER_ROLE_PERM = "tb_altroleperm";
    public static final String FORM_ALTPERM_TEMPLATE = "altperm_template";

    /**
     * Resource project passed to every ResManager lookup in this class, so all captions and
     * messages here resolve from one resource set.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin"; // 权限相关用户资源描述
    /**
     * These operation keys are compared against the current operate key in beforeDoOperation and
     * afterDoOperation to choose the page id, the target form and the lock key.
     */
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser"; // 分配人员
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSER = "donothing_roleassignuser"; // 分配用户
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSERLIST = "donothing_roleassignuserlist"; // 展开分配用户
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP = "donothing_roleassignusrgrp"; // 分配用户组
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSRGRPLIST = "donothing_roleassignusrgrplist"; // 展开分配用户组
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSERORG = "donothing_roleassignuserorg"; // 分配组织
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP = "donothing_roleassignorgusrgrp";
    private static final String OPER_KEY_DONOTHING_BATCHASSIGNPERM = "donothing_batchassignperm";

    /**
     * Null until initialize sets it, then the display name of the current dimension, falling back
     * to the organization label. It fills the close-warning placeholders and the
     * "FormShowParam_CtrlType_Name" parameter of every form opened from here.
     */
    protected String ctrlTypeName = null;

    /**
     * Rewrites the queried export rows in place. All function permissions and admin groups for the
     * exported roles are first loaded in bulk and turned into lookup maps keyed by app id, entity
     * number, permission item id and admin group id, so the per-row loop below makes no further
     * service calls.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        if (null == datas || Objects.equals(0, datas.length)) {
            return;
        }
        // Duplicate ids collapse in the set, so each role is fetched once even if it appears on
        // several rows.
        Set<String> roleIdSet = Arrays.stream(datas).map(x -> x.getString("id")).collect(Collectors.toSet());
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        // Keyed by role id as a string, the same value read from each row in the assignment loop.
        Map<String, Set<ComRoleFuncPerm>> rolePermSetMap = PermRoleHelper.getRolePermSetMap(roleIdSet, "id");
        Set<String> appIdSet = new HashSet<>(8);
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        // Ids are gathered across all roles first, so each of the lookups that follow is a single
        // load for the whole export.
        for (Map.Entry<String, Set<ComRoleFuncPerm>> rolePermSet : rolePermSetMap.entrySet()) {
            Set<ComRoleFuncPerm> value = rolePermSet.getValue();
            if (null != value && !value.isEmpty()) {
                for (ComRoleFuncPerm funcPerm : value) {
                    appIdSet.add(funcPerm.getAppId());
                    entNumSet.add(funcPerm.getEntityNumber());
                    permItemIdSet.add(funcPerm.getPermItemId());
                }
            }
        }


        // appId,dynCloud
        Map<String, DynamicObject> cloudDynMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));
        // appId,dynApp
        Map<Object, DynamicObject> appDynMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "number,name", new QFilter[]{new QFilter("id", "in", appIdSet)});

        // entNumber,dyn
        Map<Object, DynamicObject> entDynMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "number,name", new QFilter[]{new QFilter("number", "in", entNumSet)});

        // permItemId,dynPermItem
        Map<Object, DynamicObject> permitemDynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "number,name", new QFilter[]{new QFilter("id", "in", permItemIdSet)});

        // 管理组
        Set<String> adminGroupIdSet = new HashSet<>(8);
        // Admin groups per role id, gathered the same way as the function permissions, so the
        // group records can be loaded in one call.
        Map<String, Set<ComRoleAdminGrp>> admGrpSetMap = PermRoleHelper.getAdmGrpSetMap(roleIdSet, "id");
        for (Map.Entry<String, Set<ComRoleAdminGrp>> admGrpSet : admGrpSetMap.entrySet()) {
            Set<ComRoleAdminGrp> value = admGrpSet.getValue();
            if (null != value && !value.isEmpty()) {
                for (ComRoleAdminGrp one : value) {
                    adminGroupIdSet.add(one.getAdminGroupId());
                }
            }
        }
        // Ids are converted to Long because the later lookup uses Long.valueOf(adminGroupId) as
        // the key. A non-numeric admin group id would throw NumberFormatException here.
        Map<Object, DynamicObject> adminGrpDynMap = BusinessDataServiceHelper.loadFromCache(adminGroupIdSet.stream().map(x -> Long.valueOf(x)).toArray(), "perm_admingroup");


        // 进行赋值
        for (DynamicObject data : datas) {
            // 先处理用户类型
            String roleId = data.getString("id");
            // Rows without an id are left exactly as queried.
            if (StringUtils.isEmpty(roleId)) {
                continue;
            }
            // Replaces the stored role type value in place with its display name, so the export
            // column shows names instead of the raw value.
            if (data.containsProperty("roletype")) {
                String roletype = data.getString("roletype");
                String userTypeNameStr = PermCommonUtil.getUserTypeNameStrByIdStr(roletype);
                data.set("roletype", userTypeNameStr);
            }

            // 处理导出
            Set<ComRoleFuncPerm> roleFuncPerms = rolePermSetMap.get(roleId);
            // The entry is cleared and rebuilt only when the role has permissions and the row
            // carries the entry. Otherwise whatever the query put in the entry stays untouched.
            if (null != roleFuncPerms && !CollectionUtils.isEmpty(roleFuncPerms) && data.containsProperty("import_entry_funcperm")) {
                DynamicObjectCollection import_entry_funcperm = data.getDynamicObjectCollection("import_entry_funcperm");
                DynamicObjectType dt = import_entry_funcperm.getDynamicObjectType();
                import_entry_funcperm.clear();
                // 需要按照app appid entnum permitemid进行排序
                List<ComRoleFuncPerm> roleFuncPermList = roleFuncPerms.stream().sorted(Comparator.<ComRoleFuncPerm, String>comparing(App::getAppId).thenComparing(Entity::getEntityNumber).thenComparing(PermItem::getPermItemId)).collect(Collectors.toList());
                for (ComRoleFuncPerm comRoleFuncPerm : roleFuncPermList) {
                    // Each new row is built from the collection's own type, so the
                    // containsProperty checks below see exactly the fields the export entry
                    // defines.
                    DynamicObject dyn = new DynamicObject(dt);
                    if (dyn.containsProperty("funcperm_entryid")) {
                        dyn.set("funcperm_entryid", comRoleFuncPerm.getEntryId());
                    }
                    String appId = comRoleFuncPerm.getAppId();
                    DynamicObject cloud = cloudDynMap.get(appId);
                    if (dyn.containsProperty("import_cloud") && null != cloud) {
                        dyn.set("import_cloud", cloud.getDynamicObject("bizcloud"));
                    } else if (dyn.containsProperty("import_cloud") && null == cloud) {
                        // When the entry has a column but the lookup found nothing, continue drops
                        // the whole permission row rather than exporting it with a blank. The same
                        // rule applies to app, entity and permission item below. A column absent
                        // from the entry skips its lookup entirely.
                        continue;
                    }
                    DynamicObject app = appDynMap.get(appId);
                    if (dyn.containsProperty("import_app") && null != app) {
                        dyn.set("import_app", app);
                    } else if (dyn.containsProperty("import_app") && null == app) {
                        continue;
                    }
                    DynamicObject ent = entDynMap.get(comRoleFuncPerm.getEntityNumber());
                    if (dyn.containsProperty("import_ent") && null != ent) {
                        dyn.set("import_ent", ent);
                    } else if (dyn.containsProperty("import_ent") && null == ent) {
                        continue;
                    }
                    DynamicObject permItem = permitemDynMap.get(comRoleFuncPerm.getPermItemId());
                    if (dyn.containsProperty("import_permitem") && null != permItem) {
                        dyn.set("import_permitem", permItem);
                    } else if (dyn.containsProperty("import_permitem") && null == permItem) {
                        continue;
                    }
                    import_entry_funcperm.add(dyn);
                }
            }

            // 进行管理组设置
            Set<ComRoleAdminGrp> comRoleAdminGrpSet = admGrpSetMap.get(roleId);
            if (null != comRoleAdminGrpSet && !CollectionUtils.isEmpty(comRoleAdminGrpSet) && data.containsProperty("entry_assign_admingrp")) {
                DynamicObjectCollection entry_assign_admingrp = data.getDynamicObjectCollection("entry_assign_admingrp");
                DynamicObjectType dt = entry_assign_admingrp.getDynamicObjectType();
                entry_assign_admingrp.clear();
                // Admin groups are ordered by their number, so the export order does not depend on
                // set iteration.
                List<ComRoleAdminGrp> comRoleAdminGrpList = comRoleAdminGrpSet.stream().sorted(Comparator.comparing(ComRoleAdminGrp::getAdminGroupNumber)).collect(Collectors.toList());
                for (ComRoleAdminGrp comRoleAdminGrp : comRoleAdminGrpList) {
                    DynamicObject dyn = new DynamicObject(dt);
                    if (dyn.containsProperty("admgrp_entryid")) {
                        dyn.set("admgrp_entryid", comRoleAdminGrp.getEntryId());
                    }
                    String adminGroupId = comRoleAdminGrp.getAdminGroupId();
                    // Unlike function permission rows, an admin group row is still added when its
                    // id is blank or not found. The row then has no admingrp value but keeps its
                    // entry id and modifiable flag.
                    if (StringUtils.isNotEmpty(adminGroupId) && null != adminGrpDynMap.get(Long.valueOf(adminGroupId))) {
                        dyn.set("admingrp", adminGrpDynMap.get(Long.valueOf(adminGroupId)));
                    }
                    // Written without a containsProperty check, so the admin group entry type must
                    // define rolemodifiable.
                    dyn.set("rolemodifiable", comRoleAdminGrp.isModifiable());
                    entry_assign_admingrp.add(dyn);
                }
            }

        }
    }

    /**
     * Only the import item is given an explicit item-click listener; itemClick reacts to that key
     * alone.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BARITEM_IMPROLEFUNPERM);
        ((BillList) this.getControl(BILLLIST)).addListRowClickListener(this);
    }

    /**
     * Opens the standard import start form as a modal for the perm_roleperm bill. The list's
     * service app id and check-right app id are passed along, so the import runs under the same
     * app context as this list.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals(BARITEM_IMPROLEFUNPERM)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importstart");
            IFormView view = this.getView();
            FormShowParameter formShowParameter = view.getFormShowParameter();
            showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
            showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
            showParameter.setCustomParam("BillFormId", "perm_roleperm");
            showParameter.setCustomParam("ListName", ResManager.loadKDString("角色功能权限", "RoleListPlugin_0", SYSTEM_TYPE));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Before rows are sent to the client, each row's bizdomain name is replaced by the runtime app
     * name when one exists and differs. Rows without a bizdomain are left as they are.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        if (null == pageData || pageData.isEmpty()) {
            return;
        }
        // The bizdomain ids are mapped to app ids, then the app ids to names, in two batch calls
        // rather than once per row.
        Set<String> bizDomainIds = pageData.stream().map(x -> x.getString("bizdomain_id")).collect(Collectors.toSet());
        Set<String> appIds = AppHelper.getAppId(Sets.newHashSet(bizDomainIds));
        Map<String, String> appIdNameMap = AppHelper.getAppRuntimeIdNameMap(appIds);
        for (DynamicObject dd : pageData) {
            Object appObj = dd.get("bizdomain");
            if (null != appObj) {
                DynamicObject app = (DynamicObject) appObj;
                String preName = app.getString("name");
                String appName = appIdNameMap.get(app.getString("id"));
                // The name is changed only when a runtime name was found and differs, so rows
                // whose stored name already matches are left as they are.
                if (StringUtils.isNotEmpty(appName) && !Objects.equals(preName, appName)) {
                    app.set("name", new LocaleString(appName).getLocaleValue());
                }

            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Captions come from the custom parameters "FormShowParam_itemName_dim2user", "…user2dim"
        // and "…dim2usrgrp". Empty values fall back to built-in texts in single-org mode and keep
        // the design-time captions otherwise.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();
        String fsp_dim2user = (String) getView().getFormShowParameter()
            .getCustomParam("FormShowParam_itemName_dim2user");
        String fsp_user2dim = (String) getView().getFormShowParameter()
            .getCustomParam("FormShowParam_itemName_user2dim");
        String fsp_dim2usrgrp = (String) getView().getFormShowParameter()
            .getCustomParam("FormShowParam_itemName_dim2usrgrp");

        // In single-org mode both assign buttons always get a caption and a fixed width of 85px.
        // Both buttons receive their caption under the "text" key. The user-to-org button is
        // hidden.
        if (isSingleOrg) {
            //单组织 --> 处理分配用户、分配用户组、隐藏按钮组织分配用户
            if (StringUtils.isEmpty(fsp_dim2user)) {
                fsp_dim2user = ResManager.loadKDString("分配用户", "RoleListPlugin_1", SYSTEM_TYPE);
            }
            if (StringUtils.isEmpty(fsp_dim2usrgrp)) {
                fsp_dim2usrgrp = ResManager.loadKDString("分配用户组", "RoleListPlugin_2", SYSTEM_TYPE);
            }

            Map<String, Object> captionInfo1 = new HashMap<>();
            captionInfo1.put("text", new LocaleString(fsp_dim2user));
            captionInfo1.put("w", new LocaleString("85px"));
            getView().updateControlMetadata(BARITEM_ORG2USER, captionInfo1);
            captionInfo1 = new HashMap<>();
            captionInfo1.put("text", new LocaleString(fsp_dim2usrgrp));
            captionInfo1.put("w", new LocaleString("85px"));
            getView().updateControlMetadata(BARITEM_ORG2USRGRP, captionInfo1);
            // updateView is called for the user-group button and then for the whole toolbar, so
            // the metadata changes above are pushed to the client.
            getView().updateView(BARITEM_ORG2USRGRP);

            getView().updateView("toolbarap");

            getView().setVisible(Boolean.FALSE, BARITEM_USER2ORG);
        } else {
            // Multi-org mode only overrides a caption when its parameter is non-empty, and sets no
            // width.
            if (StringUtils.isNotEmpty(fsp_dim2user)) {
                Map<String, Object> captionInfo1 = new HashMap<>();
                captionInfo1.put("text", new LocaleString(fsp_dim2user));
                getView().updateControlMetadata(BARITEM_ORG2USER, captionInfo1);
            }
            if (StringUtils.isNotEmpty(fsp_user2dim)) {
                Map<String, Object> captionInfo2 = new HashMap<>();
                captionInfo2.put("text", new LocaleString(fsp_user2dim));
                getView().updateControlMetadata(BARITEM_USER2ORG, captionInfo2);
            }
            if (StringUtils.isNotEmpty(fsp_dim2usrgrp)) {
                Map<String, Object> captionInfo3 = new HashMap<>();
                captionInfo3.put("text", new LocaleString(fsp_dim2usrgrp));
                getView().updateControlMetadata(BARITEM_ORG2USRGRP, captionInfo3);
            }
        }
    }

    /**
     * Checks run in a fixed order. The special-user flag skips all checks. A non-empty
     * "formShowParm_show_unableInfo" then cancels the opening and shows that text as the cancel
     * message. Only after both does a non-lookup list run the admin check.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        // Compared with the string "true", so a Boolean true stored in the parameter does not
        // match.
        if ("true".equals(showFormSpecial)) {
            return;
        }

        String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        // The cast assumes this plugin is always opened with a ListShowParameter.
        ListShowParameter lsp = (ListShowParameter) fsp;
        if (!lsp.isLookUp()) {
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }

    }

    @Override
    public void initialize() {
        super.initialize();

        // The two contain checkboxes are always hidden, and flexpanelap1 stays visible only when
        // the list is opened as a lookup.
        getView().setVisible(Boolean.FALSE, "iscontainnow", "iscontainlower");

        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        boolean lookUp = lsp.isLookUp();
        if (!lookUp) {
            getView().setVisible(Boolean.FALSE, "flexpanelap1");
        }

        // 设置左边树的监听事件
        TreeView tv = (TreeView) this.getControl(TREEVIEW_ROLEGROUP);
        tv.addTreeNodeClickListener(this);

        // 设置控件标识
        ctrlTypeName = ResManager.loadKDString("组织", "RoleListPlugin_3", SYSTEM_TYPE);
        // Resolution order: the organization label by default, then the display name of the
        // dimension parameter. If that name is empty or the literal string "null", it reverts to
        // the organization label.
        String dimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            ctrlTypeName = PermCommonUtil.getDimTypeName(dimType);
            if (StringUtils.isEmpty(ctrlTypeName) || "null".equals(ctrlTypeName)) {
                ctrlTypeName = ResManager.loadKDString("组织", "RoleListPlugin_3", SYSTEM_TYPE);
            }
        }

        // Exactly one of the two assign-user buttons is shown: bar_assign_user when
        // checkAuthInSysTree accepts the dimension, otherwise bar_org_user. The dimension may be
        // null here when the parameter is absent.
        if (IsoDimHelper.checkAuthInSysTree(dimType)) {
            getView().setVisible(true, BAR_ASSIGN_USER);
            getView().setVisible(false, BARITEM_ORG2USER);
        } else {
            getView().setVisible(false, BAR_ASSIGN_USER);
            getView().setVisible(true, BARITEM_ORG2USER);
        }

    }

    /**
     * Every id in the child page set is checked with getView. A null view means the tab is already
     * closed. The first still-open tab shows the warning, with ctrlTypeName filling all three
     * placeholders, and cancels the close.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 判断是否存在未关闭的编辑状态子页签，存在则提示并取消关闭
        String childPageSetJson = getPageCache().get("childPageSet");
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            Set<String> childPageSet = JSON.parseObject(childPageSetJson, Set.class);
            for (String s : childPageSet) {
                IFormView view = getView().getView(s);
                if (view == null) {
                    // 说明已经被关闭了
                } else {
                    // 存在
                    getView().showMessage(
                        String.format(
                            ResManager.loadKDString(
                                "当前存在未关闭的“通用角色”编辑状态页签，请先关闭后再退出，编辑状态的页签可能有：“分配用户”、“分配用户组”、“分配%1$s用户”、“分配用户%2$s”、“分配%3$s用户组”或“批量追加授权”等。",
                                "RoleListPlugin_4", SYSTEM_TYPE),
                            ctrlTypeName, ctrlTypeName, ctrlTypeName));
                    e.setCancel(true);
                    break;
                }
            }
        }
    }

    /**
     * When a custom edit form is configured, the default new action is cancelled. The custom form
     * is then opened in a new main tab in ADDNEW status, with the list's custom parameters,
     * ctrlTypeName and the focused tree node as the selected role group. Its close callback
     * refreshes the list.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        if (evt.getItemKey().equals(BARITEM_NEW)) {
            String customRoleEditFormNum = this.getRoleEditFormNum();
            if (StringUtils.isNotEmpty(customRoleEditFormNum)) {
                evt.setCancel(true);
                Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
                Map<String, Object> customParam = new HashMap<>();
                customParam.putAll(originalCustParams);
                customParam.put("FormShowParam_CtrlType_Name", ctrlTypeName);
                // 获取左边树视图选中的角色组
                TreeView tv = (TreeView) this.getControl(TREEVIEW_ROLEGROUP);
                String focusNodeId = tv.getTreeState().getFocusNodeId();
                if (StringUtils.isNotEmpty(focusNodeId)) {
                    customParam.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
                }
                showForm(customRoleEditFormNum, customParam,
                    new CloseCallBack(this, CLSCALLBCK_CLOSEEDITFORM),
                    ShowType.MainNewTabPage, OperationStatus.ADDNEW);
            }
        }
    }


    /**
     * The bill's own custom-parameter map is modified in place. The list's parameters are copied
     * in first, so any key the bill already held with the same name is overwritten by the list's
     * value.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        Map<String, Object> customParams = e.getParameter().getCustomParams();
        // 将当前界面的扩展参数传递到打开的表单
        Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
        customParams.putAll(originalCustParams);
        customParams.put("FormShowParam_CtrlType_Name", ctrlTypeName);


        String customRoleEditFormNum = this.getRoleEditFormNum();
        if (StringUtils.isNotEmpty(customRoleEditFormNum)) {
            e.getParameter().setFormId(customRoleEditFormNum);
        }

        // 获取左边树视图选中的角色组
        TreeView tv = (TreeView) this.getControl(TREEVIEW_ROLEGROUP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(focusNodeId)) {
            customParams.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
        }

        // "角色模式一" --> 控制打开的编辑表单状态
        String roleId = String.valueOf(e.getParameter().getPkId());
        String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        // The id has the form listPageId_billFormId_roleId; for example, list page P1, bill
        // perm_role and role 123 give "P1_perm_role_123". It is added to the child page set only
        // when no view with that id exists yet, so beforeClosed can later find the tab.
        String pageId = getView().getPageId() + "_" + billFormId + "_" + roleId;
        IFormView iFormView = getView().getView(pageId);

        // 记录主页面上打开的子页签
        if (iFormView == null) {
            this.recordOpenedChildPage(pageId);
        }
        // Only for existing roles does the status get decided here. A VIEW status requested by the
        // caller is kept as it is. Otherwise AdminGroupService.canModifyRole for the current user
        // selects EDIT or VIEW.
        if (StringUtils.isNotEmpty(roleId) && !"null".equals(roleId) && !BillOperationStatus.ADDNEW
            .equals(e.getParameter().getBillStatus())) {
            OperationStatus status = e.getParameter().getStatus();
            //若已经是查看状态，则不用重复查询是否可修改
            if (Objects.equals(OperationStatus.VIEW, status)) {
                return;
            }
            boolean canModifyRole = AdminGroupService.canModifyRole(Long.valueOf(RequestContext.get().getCurrUserId()),
                roleId);
            if (canModifyRole) {
                e.getParameter().setStatus(OperationStatus.EDIT);
            } else {
                e.getParameter().setStatus(OperationStatus.VIEW);
            }
        }

    }

    /**
     * 记录主页面的子页面
     *
     * @param childPageId
     */
    private void recordOpenedChildPage(String childPageId) {
        String childPageSetJson = getPageCache().get("childPageSet");
        Set<String> childPageSet;
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            childPageSet = JSON.parseObject(childPageSetJson, HashSet.class);
        } else {
            childPageSet = new HashSet<>(8);
        }
        childPageSet.add(childPageId);
        getPageCache().put("childPageSet", JSON.toJSONString(childPageSet));
    }

    /**
     * An empty parameter is turned into null, so callers only need one isNotEmpty check.
     */
    private String getRoleEditFormNum() {
        String roleEditFormNum = (String) getView().getFormShowParameter().getCustomParam(FSP_ROLE_EDIT_FORMNUM);
        if (StringUtils.isNotEmpty(roleEditFormNum)) {
            return roleEditFormNum;
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Hides the user-to-org button again after binding in single-org mode. This check goes
        // through PermCommonUtil, while afterCreateNewData uses PermFormCommonUtil.
        super.afterBindData(e);
        if (PermCommonUtil.isSingleOrg()) {
            getView().setVisible(Boolean.FALSE, new String[] { BARITEM_USER2ORG });
        }

    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }

    /**
     * 打开角色相关的分配页面
     *
     * @param formName
     * @param customParam
     * @param opKey
     * @param e
     */
    private void showRoleRelatedForm(String formName, Map<String, Object> customParam, String opKey,
        AfterDoOperationEventArgs e) {
        IFormView formView = getView();
        if (!(formView instanceof IListView)) {
            return;
        }
        IListView listView = (IListView) formView;
        // 获取主界面角色列表选中的角色 只能选中一个角色
        ListSelectedRowCollection roleList = listView.getSelectedRows();
        String selRowIndexs = getPageCache().get(PGCACHE_SELROW_INDEX);
        // The list's selected rows are used first. With no selected rows, the cached keys from
        // listRowClick are the fallback, and having neither is an error.
        if (roleList != null && !roleList.isEmpty()) {
            if (roleList.size() > 1) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选中一行。", "RoleListPlugin_6", SYSTEM_TYPE));
                return;
            }
        } else {
            if (selRowIndexs == null) {
                getView().showErrorNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "RoleListPlugin_5", SYSTEM_TYPE));
                return;
            }
        }
        // 缓存的选中行包含多行时提示
        if (selRowIndexs != null && selRowIndexs.contains(",")) {
            getView().showTipNotification(
                ResManager.loadKDString("请选中一行。", "RoleListPlugin_6", SYSTEM_TYPE));
            return;
        }

        Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();

        String roleId = null;
        String roleNumber = null;
        if (roleList != null && roleList.size() == 1) {
            ListSelectedRow row = roleList.get(0);
            roleId = (String) row.getPrimaryKeyValue();
            roleNumber = row.getNumber();
        } else {
            // In the fallback path roleNumber stays null, and roleId is the cached string, which
            // at this point holds a single primary key.
            roleId = selRowIndexs;
        }
        // 进行预置角色的校验，批量追加授权按钮 预置角色不支持批量追加授权 出现提示信息
        if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey)) {
            Map<String, Map<String, Object>> roleMap = PermRoleHelper.getRoleMap(Collections.singletonList(roleId),
                RequestContext.get().getLang().name());
            Map<String, Object> map = roleMap.get(roleId);
            Boolean fissystem = (Boolean) map.get("fissystem");
            if (Boolean.TRUE.equals(fissystem)) {
                getView().showTipNotification(
                    ResManager.loadKDString("预置角色不可修改，不支持批量追加授权。", "RoleListPlugin_7", SYSTEM_TYPE),
                    3000);
                return;
            }
            // 进行多管理组 的校验 校验是否拥有可修改当前角色的能力
            Map<String, Boolean> canModifyMap = AdminGroupService.canModifyRole(
                Long.valueOf(RequestContext.get().getCurrUserId()), Collections.singletonList(roleId));
            for (Map.Entry<String, Boolean> entry : canModifyMap.entrySet()) {
                Boolean canModify = entry.getValue();
                if (!Boolean.TRUE.equals(canModify)) {
                    getView().showTipNotification(
                        ResManager.loadKDString("当前管理员不允许修改该通用角色。", "RoleListPlugin_8", SYSTEM_TYPE), 5000);
                    return;
                }
            }
        }

        // 检查角色被分配的用户数过多
        if (checkAssignedTooMuch(roleId, opKey)) {
            getView().showTipNotification(ConstantsHelper.getOneDimUserRoleTooMuchDesc("role", "bos_org"), 5000);
            return;
        }

        FormShowParameter param = new FormShowParameter();

        IFormView fv = null;
        String newPageId;
        // 单组织参数设置
        if (PermCommonUtil.isSingleOrg()) {
            String isSingleOrgCaption = "";
            if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(opKey)
                || Objects.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSER, opKey)) {
                isSingleOrgCaption = ResManager.loadKDString("分配用户", "RoleListPlugin_1", SYSTEM_TYPE);
            } else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)
                || Objects.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP, opKey)) {
                isSingleOrgCaption = ResManager.loadKDString("分配用户组", "RoleListPlugin_2", SYSTEM_TYPE);
            }
            param.setCaption(isSingleOrgCaption);
        }

        // Page id format is roleId-kind-listPageId; for example, role 123 on list page P1 with the
        // org-to-user operation gives "123-assignOrgUser-P1". Any key not listed, which in
        // practice is batch assignment, falls into batchAssignPerm.
        if (opKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {
            newPageId = roleId + "-assignOrgUser-" + getView().getPageId();
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSER.equals(opKey)) {
            newPageId = roleId + "-assignDimUser-" + getView().getPageId();
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(opKey)) {
            newPageId = roleId + "-assignUserOrg-" + getView().getPageId();
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)) {
            newPageId = roleId + "-assignUsrGrpOrg-" + getView().getPageId();
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(opKey)) {
            newPageId = roleId + "-assignDimUsrGrp-" + getView().getPageId();
        } else {
            newPageId = roleId + "-batchAssignPerm-" + getView().getPageId();
        }

        param.setPageId(newPageId);
        // When a tab with this id already exists, the lock and status steps are skipped and
        // showForm is called with the same page id.
        fv = getView().getView(newPageId);
        if (fv == null) {
            // The focused row of the list only serves as a guard here. The role id used afterwards
            // still comes from the selection computed above.
            BillList billlistap = (BillList) this.getControl(BILLLIST);
            Object focusRowPkId = billlistap.getFocusRowPkId();
            String notFoundErrorInfo = ResManager.loadKDString(
                "未能获取到当前行数据，请尝试重新选择，或退出然后重新进入当前界面。", "RoleListPlugin_9", SYSTEM_TYPE);
            if (focusRowPkId == null) {
                getView().showTipNotification(notFoundErrorInfo, 10000);
                return;
            }
            String focusRoleId = focusRowPkId.toString();
            if (StringUtils.isEmpty(focusRoleId)) {
                getView().showTipNotification(notFoundErrorInfo, 10000);
                return;
            }
            // 对用户加锁和资源加锁 资源使用ID进行加锁(身份识别)
            boolean require = false;
            String operKey = OPER_KEY_DONOTHING_ROLEASSIGNORGUSER;
            // 批量追加授权加锁 key 为modify
            if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey)) {
                operKey = "modify";
                require = PermCommonUtil.requireOneMutex(roleId, roleNumber, operKey, "perm_role", operKey, true,
                    "default");
                if (!require) {
                    getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                    return;
                }
            }
            // 组织分配用户组、维度分配用户组加锁
            else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)
                || OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(opKey)) {
                operKey = OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP;
                require = PermCommonUtil.requireOneMutex(roleId, roleNumber, operKey, "perm_role", operKey, true,
                    "default");
            }
            // 其余分配操作加锁
            else {
                require = PermCommonUtil.requireOneMutex(roleId, roleNumber, operKey, "perm_role", operKey, true,
                    "default");
            }

            // When the lock was not obtained and the operation result failed, the result is marked
            // successful and its errors with code "datamutex" are removed. Other error entries
            // stay in the list.
            OperationResult operationResult = e.getOperationResult();
            if (!operationResult.isSuccess() && !require) {
                operationResult.setSuccess(true);
                List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
                if (!CollectionUtils.isEmpty(allErrorInfos)) {
                    // 删除网络互斥提示信息
                    allErrorInfos.removeIf(
                        allErrorInfo -> "datamutex".equals(allErrorInfo.getErrorCode()));
                }
            }
            if (!require) {
                getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                param.setStatus(OperationStatus.VIEW);
            } else {
                param.setStatus(OperationStatus.EDIT);
            }
        }
        // The fixed parameters are set first, and customParam, which holds a copy of the list's
        // own parameters, is merged afterwards. Any same-named key it contains, such as "roleId"
        // or "FormShowParam_dimension", therefore wins.
        param.setCustomParam("roleId", roleId);
        param.setCustomParam("FromList", "true"); // 标记由列表打开
        // 未传维度时默认为组织维度
        String dimType = (String) originalCustParams.get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            param.setCustomParam("FormShowParam_dimension", dimType);
        } else {
            param.setCustomParam("FormShowParam_dimension", "bos_org");
        }
        param.getCustomParams().putAll(customParam);
        param.setFormId(formName);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // "newformcallback" is not handled in closedCallBack, so closing an assignment form leaves
        // the list as it is.
        CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
        param.setCloseCallBack(callBack);
        getView().showForm(param);
        // Recorded even when the tab already existed; the set ignores the repeated id.
        this.recordOpenedChildPage(newPageId);
    }


    /**
     * 检查角色被分配过多
     */
    private boolean checkAssignedTooMuch(String roleId, String opKey) {
        if (StringUtils.isEmpty(roleId)) {
            return false;
        }
        String dimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (!StringUtils.isEmpty(dimType)) {
            return false;
        }

        if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(opKey)
            || OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(opKey)) {
            Long countByRoleId = OrgUserHelper.getCountByRoleId(roleId, "bos_org");
            if (countByRoleId > PermHelperConst.ONEDIM_USERROLE_MAXNUM) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开表单
     *
     * @param formId
     * @param params
     * @param closeCallBack
     * @param showType
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
        OperationStatus opStatus) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);

        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        if (opStatus != null) {
            param.setStatus(opStatus);
        }

        this.getView().showForm(param);
    }

    /**
     * 缓存选中行的主键，多行以逗号分隔
     */
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection lsrc = evt.getListSelectedRowCollection();
        if (lsrc == null || lsrc.size() == 0) {
            getPageCache().remove(PGCACHE_SELROW_INDEX);
            return;
        }

        StringBuilder sb = new StringBuilder();
        int rowSize = lsrc.size();
        for (int i = 0; i < rowSize; i++) {
            sb.append(lsrc.get(i).getPrimaryKeyValue());
            if (i != rowSize - 1) {
                sb.append(',');
            }
        }
        getPageCache().put(PGCACHE_SELROW_INDEX, sb.toString());
    }

    /**
     * Only the edit-form callback refreshes the bill list. Any other action id, including
     * "newformcallback", does nothing here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getActionId().equals(CLSCALLBCK_CLOSEEDITFORM)) {
            BillList billList = (BillList) this.getControl(BILLLIST);
            billList.refresh();
        }
    }

    /**
     * The two list-expansion operations are handled first, then copy, then the enable, disable and
     * delete logging setup, and finally the assignment operations. Only FormOperate sources are
     * examined.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operationKey = formOperate.getOperateKey();
            // 展开分配用户
            if (beforeDoSkipPage_RoleAssignUserOrUsrGrpList(operationKey, OPER_KEY_DONOTHING_ROLEASSIGNUSERLIST,
                "-assignUserList-", args)) {
                return;
            }
            if (beforeDoSkipPage_RoleAssignUserOrUsrGrpList(operationKey, OPER_KEY_DONOTHING_ROLEASSIGNUSRGRPLIST,
                "-assignUsrGrpList-", args)) {
                return;
            }
            if ("copy".equalsIgnoreCase(operationKey)) {
                // Stores the first selected row's key on the list's show parameter as
                // "copy_role_id". At least one row must be selected.
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                getView().getFormShowParameter().setCustomParam("copy_role_id",
                    listSelectedData.get(0).getPrimaryKeyValue());
            } else if ("disable".equals(operationKey) || "enable".equals(operationKey)
                || "delete".equals(operationKey)) {
                // 删除前校验角色权限明细数量是否过多
                if ("delete".equals(operationKey)) {
                    ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                    Set<Object> selectedRoleIds = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toSet());
                    // The count covers all selected roles together, and the whole delete is
                    // cancelled when their combined detail rows exceed the limit.
                    if (checkRolePermDetailTooMuch(selectedRoleIds)) {
                        this.getView().showTipNotification(
                            ResManager.getKDString("RoleListPlugin_10", SYSTEM_TYPE),
                            5000);
                        args.setCancel(true);
                        return;
                    }
                }
                // 启用 or 禁用 or 删除
                String opbtn = "disable".equals(operationKey) ? ConstantsHelper.getDisable()
                    : "enable".equals(operationKey) ? ConstantsHelper.getEnable() : ConstantsHelper.getDel();
                String permlogBusiType = "disable".equals(operationKey) ? "common_role_disable"
                    : "enable".equals(operationKey) ? "common_role_enable" : "common_role_del";
                OperateOption option = formOperate.getOption();

                // 控制权限个人中心日志的记录，
                if (PermCommonUtil.isEnablePermLog()) {
                    option.setVariableValue("ENTSAVE_PERMLOG", "1");
                }
                option.setVariableValue("permlog_op", operationKey);
                option.setVariableValue("permlog_opbtn", opbtn);
                option.setVariableValue("permlog_interfacemethod",
                    "kd.bos.permission.formplugin.plugin.RoleListPlugin.beforeDoOperation");
                option.setVariableValue("permlog_busitype", permlogBusiType);
                String permlog_formnum = "perm_role";
                option.setVariableValue("permlog_formnum", permlog_formnum);
                String appNum = getView().getFormShowParameter().getAppId();
                option.setVariableValue("permlog_appid", AppHelper.getCurAppId(permlog_formnum, appNum));
            } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)
                || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSER)
                || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP)
                || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG)
                || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP)) {
                IFormView fv = null;
                String newPageId = null;
                // Empty or multi-row selections cancel the operation here with the same messages
                // showRoleRelatedForm uses.
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                if (null == listSelectedData || listSelectedData.isEmpty()) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "RoleListPlugin_5", SYSTEM_TYPE));
                    args.setCancel(true);
                    return;
                }
                if (listSelectedData.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选中一行。", "RoleListPlugin_6", SYSTEM_TYPE));
                    args.setCancel(true);
                    return;
                }
                String roleId = (String) listSelectedData.get(0).getPrimaryKeyValue();
                if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {
                    newPageId = roleId + "-assignOrgUser-" + getView().getPageId();
                    fv = getView().getView(newPageId);
                } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSER)) {
                    newPageId = roleId + "-assignDimUser-" + getView().getPageId();
                    fv = getView().getView(newPageId);
                } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG)) {
                    newPageId = roleId + "-assignUserOrg-" + getView().getPageId();
                    fv = getView().getView(newPageId);
                } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP)) {
                    newPageId = roleId + "-assignUsrGrpOrg-" + getView().getPageId();
                    fv = getView().getView(newPageId);
                } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP)) {
                    newPageId = roleId + "-assignDimUsrGrp-" + getView().getPageId();
                    fv = getView().getView(newPageId);
                }

                // When the role's assignment tab is already open, the view switches to it and the
                // operation is cancelled. Otherwise the operation continues and afterDoOperation
                // opens the form. Batch assignment is not part of this redirect.
                if (fv != null) {
                    PermCommonUtil.redirectToExistedPage(newPageId, getView());
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 检查角色权限明细过多（超过500000条）
     */
    private static boolean checkRolePermDetailTooMuch(Set<Object> roleIdSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return false;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select count(*) num from t_perm_rolepermdetial ");
        sqlBuilder.appendIn(" where froleid ", roleIdSet.toArray());

        return DB.query(DBRoute.basedata, sqlBuilder, rs -> {
            if (rs.next()) {
                Integer num = rs.getInt("num");
                if (num > 500000) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Returns true whenever the key matches, even when no tab exists yet, so the caller stops
     * checking further branches. The page id has no role part, for example "-assignUserList-P1",
     * so each list page has at most one such list tab.
     */
    private boolean beforeDoSkipPage_RoleAssignUserOrUsrGrpList(String operationKey,
        String assignUserOrUsrGrpListKeyConstant, String pageIdPrefix, BeforeDoOperationEventArgs args) {
        boolean doSkipPageFlag = false;
        if (operationKey.equals(assignUserOrUsrGrpListKeyConstant)) {
            doSkipPageFlag = true;
            String newPageId = pageIdPrefix + getView().getPageId();
            IFormView fv = getView().getView(newPageId);
            if (fv != null) {
                PermCommonUtil.redirectToExistedPage(newPageId, getView());
                args.setCancel(true);
            }
        }
        return doSkipPageFlag;
    }

    /**
     * A null result counts as success. The two list expansions are handled first; delete, disable
     * and enable then end here, and all other keys pick their target form and go through
     * showRoleRelatedForm.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String objectId = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // 操作失败时不继续处理
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }

        if (afterDoSkipPage_RoleAssignUserOrUsrGrpList(OPER_KEY_DONOTHING_ROLEASSIGNUSERLIST, objectId,
            "perm_roleuser_layout", "-assignUserList-")) {
            return;
        }
        if (afterDoSkipPage_RoleAssignUserOrUsrGrpList(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRPLIST, objectId,
            "perm_roleusrgrp_layout", "-assignUsrGrpList-")) {
            return;
        }
        if ("delete".equals(objectId)) {
            return;
        }
        if ("disable".equals(objectId)) {
            return;
        }
        if ("enable".equals(objectId)) {
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        // 将当前界面的扩展参数传递到新打开的界面
        Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
        customParam.putAll(originalCustParams);
        customParam.put("FormShowParam_CtrlType_Name", ctrlTypeName);

        String formName;
        // The forms for org-to-user and user-to-org can be replaced through the custom parameters
        // "formShowParm_RoleAssignFormName_left" and "…_right". The other assignment forms are
        // fixed.
        if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(objectId)) {
            formName = FORM_ROLE_ORG2USER;// 角色组织分配用户 模式一专属表单
            String dimInLeftFormName = (String) getView().getFormShowParameter()
                .getCustomParam("formShowParm_RoleAssignFormName_left");
            if (StringUtils.isNotEmpty(dimInLeftFormName)) {
                formName = dimInLeftFormName;
            }

            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, e);
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSER.equals(objectId)) {
            // 角色维度分配用户 模式二专属表单
            formName = FORM_ROLE_DIM2USER;
            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSER, e);
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(objectId)) {
            formName = FORM_ROLE_USER2ORG;// 角色用户分配组织 模式一专属表单
            String dimInRightFormName = (String) getView().getFormShowParameter()
                .getCustomParam("formShowParm_RoleAssignFormName_right");
            if (StringUtils.isNotEmpty(dimInRightFormName)) {
                formName = dimInRightFormName;
            }

            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSERORG, e);
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(objectId)) {
            formName = FORM_ROLE_ORG2USRGRP;// 角色组织分配用户组 模式一专属表单
            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP, e);
        } else if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(objectId)) {
            formName = FORM_ROLE_BATCHASSIGNPERM;
            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_BATCHASSIGNPERM, e);
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(objectId)) {
            // 角色维度分配用户组 模式二专属表单
            formName = FORM_ROLE_DIM2USRGRP;
            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP, e);
        }
    }

    /**
     * Opens the list form show_formNum in a new main tab. Its page id is the prefix plus the list
     * page id, the same id the before-operation check looks for, so a second click switches to the
     * open tab instead of opening another.
     */
    private boolean afterDoSkipPage_RoleAssignUserOrUsrGrpList(String assignUserOrUsrGrpListKeyConstant,
        String operateKey, String show_formNum, String pageIdPrefix) {
        boolean doSkipPageFlag = false;
        if (Objects.equals(assignUserOrUsrGrpListKeyConstant, operateKey)) {
            doSkipPageFlag = true;

            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(show_formNum);
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setPageId(pageIdPrefix + getView().getPageId());
            // 传递当前界面的扩展参数
            Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
            Map<String, Object> customParams = lsp.getCustomParams();
            customParams.putAll(originalCustParams);
            String dimType = (String) customParams.get("FormShowParam_dimension");
            String appNumStr = (String) customParams.get("FormShowParam_appNum");
            // 缓存维度与应用编码
            getPageCache().put("PERM_PAGECHE_KEY_PREFIX_" + "FormShowParam_dimension", dimType);
            getPageCache().put("PERM_PAGECHE_KEY_PREFIX_" + "FormShowParam_appNum", appNumStr);
            PermFormCommonUtil.addLinkQuery(this.getView(), lsp);
            getView().showForm(lsp);
        }
        return doSkipPageFlag;
    }

    /**
     * Decides whether to exclude HR roles from the list. In lookup mode this happens when the
     * parent form id, or a parent list's bill form, is in the exclusion set. Otherwise it happens
     * for perm_role opened under the app id "secm". The custom parameter "bos_perm_filter_hrrole"
     * equal to the string "true" forces it in either mode.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        String parentFormId = lsp.getParentFormId();
        Set<String> excludeFormNums4ShowHRRole = PermRoleHelper.getExcludeFormNums4ShowHRRole();
        boolean matchNeedFilterHRRole = false;
        if (lsp.isLookUp()) {
            if (excludeFormNums4ShowHRRole.contains(parentFormId)) {
                matchNeedFilterHRRole = true;
            }
            IFormView parentView = getView().getParentView();
            if (parentView instanceof ListView) {
                ListView listView = (ListView) parentView;
                if (excludeFormNums4ShowHRRole.contains(listView.getBillFormId())) {
                    matchNeedFilterHRRole = true;
                }
            }
        } else {
            String appId = getView().getFormShowParameter().getAppId();
            if (lsp.getBillFormId().equals("perm_role") && "secm".equals(appId)) {
                matchNeedFilterHRRole = true;
            }
        }

        // 通过参数控制是否过滤行政角色
        Object o = lsp.getCustomParam("bos_perm_filter_hrrole");
        if (Objects.equals(o, "true")) {
            matchNeedFilterHRRole = true;
        }

        if (matchNeedFilterHRRole) {
            Set<String> excludeHRRoleIds = PermRoleHelper.getExcludeHRRoleIds();
            List<QFilter> qFilters = new ArrayList<>();
            // 排除行政角色
            qFilters.add(new QFilter("id", "not in", excludeHRRoleIds));
            // The exclusion becomes an "id not in" filter with the ids from getExcludeHRRoleIds;
            // when no rule matches, the list keeps its default filters.
            e.setCustomQFilters(qFilters);
        }
    }

}
