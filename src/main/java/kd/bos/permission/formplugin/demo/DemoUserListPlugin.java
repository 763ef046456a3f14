/*
 * Before the list form opens, fills the user list's show parameter with custom values for the
 * country dimension (DIM_COUNTRY). These values name the forms for assigning roles and permissions
 * to a user, give a localized dimension name and two dimension object IDs, and set flags that hide
 * the field-permission and data-permission tabs.
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 管控维度：国家
 */
@Deprecated
public class DemoUserListPlugin extends AbstractListPlugin {

    private static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";
    private static final String FSP_DIM = "FormShowParam_dimension";
    /**
     * 配置用户分配角色、用户分配功能权限的页面名称
     */
    private static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";
    private static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";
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

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam(FSP_SHOWFORSPECIAL, "true");// 集成特殊维度。
        e.getFormShowParameter().setCustomParam(FSP_DIM, "DIM_COUNTRY");// 设置维度标识。
        // Two separate form numbers, one for assigning roles to a user and one for assigning
        // permissions to a user.
        e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNROLE, "ctry_user_assignrole");
        e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNPERM, "ctry_user_assignperm");
        e.getFormShowParameter().setCustomParam(FSP_CTRLTYPE_NAME,
                ResManager.loadKDString("国家", "DemoUserListPlugin_0", "bos-permission-formplugin",
                new Object[0]));
        // The dimension object IDs are passed as one comma-separated string.
        e.getFormShowParameter().setCustomParam(FSP_DIMOBJIDS, "1000001,1000002");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");
    }
}
