/*
 * Before the list form opens, fills the role list's show parameter with custom values for the
 * country dimension (DIM_COUNTRY). These values name the left and right role-assignment forms and
 * the role edit form, and give two localized menu item labels and the message shown when something
 * cannot be viewed. They also list the apps "base" and "sys", set several hide or required flags,
 * and add two dimension object IDs. Every value is a string, including the flags, which are set as
 * the text "true".
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 管控维度：国家
 */
@Deprecated
public class DemoRoleListPlugin extends AbstractListPlugin {

    private static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";
    private static final String FSP_DIM = "FormShowParam_dimension";
    /**
     * 配置角色用户分配页面
     */
    private static final String FSP_ROLEASSIGNFORMNAME_LEFT = "formShowParm_RoleAssignFormName_left";
    private static final String FSP_ROLEASSIGNFORMNAME_RIGHT = "formShowParm_RoleAssignFormName_right";
    /**
     * 配置管控维度名称
     */
    private static final String FSP_CTRLTYPE_NAME = "FormShowParam_CtrlType_Name";
    private static final String FSP_DIMOBJIDS = "FormShowParam_dimensionObjIds";
    /**
     * 配置隐藏字段权限、数据权限页签
     */
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";

    private static final String FSP_ROLE_EDIT_FORMNUM = "formShowParm_RoleEditFormNum";
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";

    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    private static final String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";

    private static final String FSP_APPNUM = "FormShowParam_appNum";

    private static final String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        super.preOpenForm(e);
        // The show parameter is fetched once and reused for every setCustomParam call below.
        FormShowParameter fsp = e.getFormShowParameter();
        fsp.setCustomParam(FSP_SHOWFORSPECIAL, "true");
        fsp.setCustomParam(FSP_DIM, "DIM_COUNTRY");
        // The left and right assignment forms are given separately, one for each side of the
        // role-user assignment.
        fsp.setCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT, "ctry_roleorguser");
        fsp.setCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT, "ctry_roleuserorg");
        fsp.setCustomParam(FORMSHOWPARM_SHOW_UNABLEINFO, "You can't see");// 无法查看时的提示信息
        // Both item labels are loaded through ResManager with their own resource keys, so each can
        // be translated separately.
        fsp.setCustomParam(FSP_ITEMNAME_DIM2USER,
                ResManager.loadKDString("分配国家用户", "DemoRoleListPlugin_0", SYSTEM_TYPE, new Object[0]));
        fsp.setCustomParam(FSP_ITEMNAME_USER2DIM,
                ResManager.loadKDString("分配用户国家", "DemoRoleListPlugin_1", SYSTEM_TYPE, new Object[0]));
        // The app numbers are passed as a single comma-separated string, not as a list.
        fsp.setCustomParam(FSP_APPNUM, "base,sys");
        fsp.setCustomParam(FSP_ROLE_EDIT_FORMNUM, "ctry_role_edit");
        // The flags below are the string "true", not Boolean.TRUE, like the special-user flag
        // above.
        fsp.setCustomParam(FSP_HIDE_CHKINCLUDEALL, "true");
        fsp.setCustomParam(FSP_ROLETYPE_MUSTINPUT, "true");
        fsp.setCustomParam(FSP_CTRLTYPE_NAME,
                ResManager.loadKDString("国家", "DemoRoleListPlugin_2", SYSTEM_TYPE, new Object[0]));
        fsp.setCustomParam(FSP_DIMOBJIDS, "1000001,1000002");
        // These two flags hide the field-permission and data-permission tabs.
        fsp.setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");
        fsp.setCustomParam(FSP_HIDE_DATAPERMTAB, "true");
    }

}
