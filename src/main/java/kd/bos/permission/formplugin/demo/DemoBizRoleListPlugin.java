/*
 * Before the list form opens, tags its show parameter with custom values that set it up as a
 * business-role list for the country dimension (DIM_COUNTRY). The values are the special-user
 * flag, the edit form "ctry_bizrole_edit", a localized display name and two dimension object IDs.
 * Whatever form reads these parameters receives every value as a string.
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

@Deprecated
public class DemoBizRoleListPlugin extends AbstractListPlugin {

    private static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";
    private static final String FSP_DIM = "FormShowParam_dimension";
    private static final String FSP_CTRLTYPE_NAME = "FormShowParam_CtrlType_Name";
    private static final String FSP_DIMOBJIDS = "FormShowParam_dimensionObjIds";

    /**
     * 配置业务角色编辑页面
     */
    private static final String FSP_BIZROLE_EDIT_FORMNUM = "formShowParm_BizRoleEditFormNum";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // The base list plugin handles the event first, and the custom parameters are added after
        // it.
        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam(FSP_SHOWFORSPECIAL, "true");// 标记为特殊维度
        e.getFormShowParameter().setCustomParam(FSP_DIM, "DIM_COUNTRY");// 国家维度标识
        e.getFormShowParameter().setCustomParam(FSP_BIZROLE_EDIT_FORMNUM, "ctry_bizrole_edit");
        e.getFormShowParameter().setCustomParam(FSP_CTRLTYPE_NAME,
                ResManager.loadKDString("国家", "DemoBizRoleListPlugin_0", "bos-permission-formplugin",
                new Object[0]));// 显示维度名称
        e.getFormShowParameter().setCustomParam(FSP_DIMOBJIDS, "1000001,1000002");// 维度对象ID
    }

}
