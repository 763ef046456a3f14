/*
 * Puts the permission control-type numbers into this template's drop-down under the key
 * import_dimtype; the lookup and its fallback live in PermImpTemplatePlugin.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;

/**
 * @description 用户角色分配导入模版
 */
public class PermUserRoleMulTypeTemplatePlugin extends PermImpTemplatePlugin {
    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        String import_permctrltype = "import_dimtype";
        super.beforeSetBaseDataCommon(evt, import_permctrltype);
    }

}
