/*
 * Fills the import_dimtype drop-down, the same key the user templates use, with the control-type
 * numbers found by PermImpTemplatePlugin or its DIM_ORG fallback.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;

/**
 * @description 用户组角色分配导入模版
 */
public class UsrGrpRoleMulTypeTemplatePlugin extends PermImpTemplatePlugin {
    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        String import_permctrltype = "import_dimtype";
        super.beforeSetBaseDataCommon(evt, import_permctrltype);
    }

}
