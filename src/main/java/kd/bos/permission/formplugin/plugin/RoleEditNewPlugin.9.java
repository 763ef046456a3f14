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
package kd.bos.permission.formplugin.plugin;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener{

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
            captionInfo1.put("title", new LocaleString(fsp_dim2usrgrp));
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

}
