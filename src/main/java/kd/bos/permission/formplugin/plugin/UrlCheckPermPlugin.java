/*
 * Guards permission forms opened by URL by checking the form id in the show parameter against
 * fixed lists, in a set order. Forms on the first list open only for user id 10, and forms on the
 * second only for super users or admins of type "10". The remaining rules apply to everyone but
 * super users: a list-only blocked id, then ids denied to all non-super users. Finally, a nested
 * enum maps some list form ids to an entity and a permission item, and checks that permission for
 * the current user. The enum check is repeated in beforeDoOperation, so operations on such forms
 * are blocked too.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UrlCheckPermPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //当前用户
        long currUserId = RequestContext.get().getCurrUserId();
        //打开的表单参数
        Object source = e.getSource();
        //列表参数
        if (source instanceof ListShowParameter) {
            //仅cosmic可访问
            List<String> onlyCosmicHasPermList = getOnlyCosmicHasPermList();
            // For lists the bill form id is checked, not the list's own form id.
            String billFormId = ((ListShowParameter) source).getBillFormId();
            if (onlyCosmicHasPermList.contains(billFormId)) {
                if (currUserId != 10L) {
                    //只有cosmic
                    e.setCancel(true);
                    e.setCancelMessage(UrlCheckPermEnum.ONLYCOSMICHASPERM.currentNoPermMes());
                }
                // The early return also applies when access is granted, so an id on this list
                // skips every later check.
                return;
            }
            //超级用户或超级管理员
            List<String> superUserOrSuperAdminHasPermList = getSuperUserOrSuperAdminHasPermList();
            if (superUserOrSuperAdminHasPermList.contains(billFormId)) {
                boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
                boolean superAdminUser = PermissionServiceHelper.isAdminUser(currUserId, "10");
                if (!superUser && !superAdminUser) {
                    e.setCancel(true);
                    e.setCancelMessage(UrlCheckPermEnum.SUPERUSERORSUPERADMINHASPERM.currentNoPermMes());
                }
                return;
            }
            //一律禁止访问表单列表
            List<String> cantAccessFormList = getCantAccessList();
            // A form on this list is blocked even for super users, because this check comes before
            // the super-user exit.
            if (cantAccessFormList.contains(billFormId)) {
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.CANNOTACCESS.currentNoPermMes());
                return;
            }
        }
        //树形参数
        if (source instanceof BaseShowParameter) {
            //仅cosmic可访问
            List<String> onlyCosmicHasPermList = getOnlyCosmicHasPermList();
            BaseShowParameter baseShowParameter = (BaseShowParameter) source;
            String formId = baseShowParameter.getFormId();
            if (onlyCosmicHasPermList.contains(formId)) {
                if (currUserId != 10L) {
                    //只有cosmic
                    e.setCancel(true);
                    e.setCancelMessage(UrlCheckPermEnum.ONLYCOSMICHASPERM.currentNoPermMes());
                }
                return;
            }
            //超级用户或超级管理员
            List<String> superUserOrSuperAdminHasPermList = getSuperUserOrSuperAdminHasPermList();
            if (superUserOrSuperAdminHasPermList.contains(formId)) {
                boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
                boolean superAdminUser = PermissionServiceHelper.isAdminUser(currUserId, "10");
                if (!superUser && !superAdminUser) {
                    e.setCancel(true);
                    e.setCancelMessage(UrlCheckPermEnum.SUPERUSERORSUPERADMINHASPERM.currentNoPermMes());
                }
                return;
            }
        }
        // The super-user exit comes only after the special-list checks, so those rules still bind
        // super users.
        if(PermCommonUtil.isSuperUser(currUserId)){
            //超级用户
            return;
        }
        // Lists opened for lookup skip the deny list and the enum permission check, even for ids
        // on the deny list.
        if (source instanceof ListShowParameter && ((ListShowParameter)source).isLookUp()) {
            return;
        }
        //判断列表打开是否有权限
        if (source instanceof ListShowParameter) {
            List<String> noPermList = getNoPermList();
            String billFormId = ((ListShowParameter) source).getBillFormId();
            if (noPermList.contains(billFormId)) {
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.currentNoPermMes());
                return;
            }
        }
        //判断树形打开是否有权限
        if (source instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter) source;
            List<String> noPermList = getNoPermList();
            String formId = baseShowParameter.getFormId();
            if (noPermList.contains(formId)) {
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.currentNoPermMes());
                return;
            }
        }
        //判断表单打开是否有权限
        if (source instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter) source;
            List<String> noPermList = getNoPermList();
            String formId = formShowParameter.getFormId();
            if (noPermList.contains(formId)) {
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.currentNoPermMes());
                return;
            }
        }
        //根据枚举的静态方法获取枚举类型
        UrlCheckPermEnum urlCheckPermEnum = UrlCheckPermEnum.returnEnumType(e.getSource());
        if (!urlCheckPermEnum.hasPerm()) {
            //阻止列表打开
            e.setCancel(true);
            e.setCancelMessage(urlCheckPermEnum.currentNoPermMes());
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //当前用户
        long currUserId = RequestContext.get().getCurrUserId();
        // Super users bypass the operation check entirely.
        if(PermCommonUtil.isSuperUser(currUserId)){
            //超级用户
            return;
        }
        // The form's own show parameter is re-resolved here, so a listed form that was opened
        // still has each operation checked against the current user's permission.
        UrlCheckPermEnum urlCheckPermEnum = UrlCheckPermEnum.returnEnumType(getView().getFormShowParameter());
        if(!urlCheckPermEnum.hasPerm()){
            args.setCancel(true);
            // Unlike preOpenForm, the reason is shown as an error notification on the open view.
            getView().showErrorNotification(urlCheckPermEnum.currentNoPermMes());
        }
    }

    /**
     * 仅cosmic可访问的列表
     */
    private static List<String> getOnlyCosmicHasPermList() {
        // Each list is rebuilt on every call; membership tests are exact, case-sensitive matches
        // on the form id.
        List<String> list = new ArrayList<>();
        list.add("perm_useradmintags");
        return list;
    }

    /**
     * 超级用户或者超级管理员可访问的列表
     */
    private static List<String> getSuperUserOrSuperAdminHasPermList() {
        List<String> list = new ArrayList<>();
        list.add("permlog_busitype");
        //管理员授权
        list.add("perm_admingroupfunperm");
        list.add("perm_admingroupbizunit");
        list.add("perm_admingrouporg");
        list.add("perm_admingroupadduser");
        list.add("perm_admingroupapp");
        //角色授权
        list.add("perm_rolefuncperm");
        return list;
    }

    /**
     * 无权访问属性界面列表
     */
    private static List<String> getNoPermList() {
        List<String> list = new ArrayList<>(10);
        //用户组类型
        list.add("bos_usergrouptype");
        //管理员管理
        list.add("perm_admin");
        //业务应用关系
        list.add("perm_bizobjapp");
        //单据操作禁用
        list.add("perm_disfunperm");
        //单据操作禁用
        list.add("perm_disfunperm_multype");
        list.add("perm_userfieldperm");
        //角色组
        list.add("perm_rolegroup");
        //属性屏蔽
        list.add("perm_fieldperm");
        return list;
    }

    /**
     * 无法访问属性界面列表
     */
    private static List<String> getCantAccessList() {
        List<String> list = new ArrayList<>(10);
        //超管名片
        list.add("perm_superusercard");
        return list;
    }

    /**
     * 该枚举类型描述当前表单是否具有操作权限
     */
    private enum UrlCheckPermEnum {
        HASPERM(true, null),
        CANNOTACCESS(false, new MultiLangEnumBridge("当前表单禁止访问。", "UrlCheckPermPlugin_4", "bos-permission-formplugin")),
        NOPERM(false, new MultiLangEnumBridge("当前用户不是全功能用户，无权访问。", "UrlCheckPermPlugin_0", "bos-permission-formplugin")),
        ONLYCOSMICHASPERM(false, new MultiLangEnumBridge("当前用户不是cosmic，无权访问。", "UrlCheckPermPlugin_1", "bos-permission-formplugin")),
        SUPERUSERORSUPERADMINHASPERM(false, new MultiLangEnumBridge("当前用户不是全功能用户或超级管理员，无权访问。", "UrlCheckPermPlugin_2", "bos-permission-formplugin")),
        PERM_USERROLE("perm_role", "80513208000000ac"),
        PERM_USERROLE_MULTYPE("perm_role", "80513208000000ac"),
        PERM_ROLEPERM("perm_role", "4715a0df000000ac"),
        PERM_ROLEDATAPERM("perm_role", "4715a0df000000ac"),
        PERM_ROLEFIELDPERM("perm_role", "4715a0df000000ac"),
        BOS_USERGROUP("bos_usrgrp", "47150e89000000ac"),
        PERM_USERBIZROLE("perm_busirole", "47150e89000000ac");

        private final boolean hasPerm;
        private final MultiLangEnumBridge noPermMes;
        private final String entNum;
        private final String permItemId;

        /**
         * Fixed-outcome constructor: entNum stays null, so hasPerm() returns the stored flag
         * without a lookup.
         */
        UrlCheckPermEnum(boolean hasPerm, MultiLangEnumBridge noPermMes) {
            this.hasPerm = hasPerm;
            this.noPermMes = noPermMes;
            this.entNum = null;
            this.permItemId = null;
        }

        UrlCheckPermEnum(String entNum, String permItemId) {
            this.hasPerm = false;
            // The message is built on each use, for the current user, by loading the entity's
            // metadata and the permission item.
            this.noPermMes = null;
            this.entNum = entNum;
            this.permItemId = permItemId;
        }

        private String currentNoPermMes() {
            return entNum == null ? (noPermMes == null ? "" : noPermMes.loadKDString()) : getNoPermMes(entNum, permItemId);
        }

        /**
         * 按当前用户判断是否有权
         */
        private boolean hasPerm() {
            // A null entNum marks a fixed-outcome constant; otherwise the stored flag is ignored
            // and the permission service decides for the current user.
            if (entNum == null) {
                return hasPerm;
            }
            return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "0XWTKVOQW+ML", entNum, permItemId);
        }

        /**
         * 返回枚举类型,有则返回有权或无权的枚举类型
         */
        static UrlCheckPermEnum returnEnumType(Object source) {
            try {
                //区分object类型，判断当前传入的参数是否包含编号
                if (source instanceof ListShowParameter) {
                    ListShowParameter listShowParameter = (ListShowParameter) source;
                    String billFormId = listShowParameter.getBillFormId();
                    // An empty or null id, or one with no matching constant, makes valueOf throw,
                    // and the catch below turns that into HASPERM.
                    return Enum.valueOf(UrlCheckPermEnum.class, StringUtils.isEmpty(billFormId) ? billFormId : billFormId.toUpperCase());
                }
                return HASPERM;
            } catch (Exception e) {
                return HASPERM;
            }
        }

        static String getNoPermMes(String entNum,String permItemId){
            // If the entity metadata or the permission item cannot be loaded, its name stays empty
            // and the message is still formatted.
            String entName="";
            String permItemName="";
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
            if (dataEntityType != null){
                entName=dataEntityType.getDisplayName().getLocaleValue();
            }
            DynamicObject permItem = BusinessDataServiceHelper.loadSingle(permItemId, "perm_permitem");
            if(permItem != null){
                permItemName = permItem.getString("name");
            }
            String mes = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。","UrlCheckPermPlugin_3","bos-permission-formplugin",new Object[0]),entName,permItemName);
            return mes;
        }

    }
}
