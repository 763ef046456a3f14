/*
 * Fills this import template's drop-down under the key import_permctrltype, using the shared
 * control-type lookup in PermImpTemplatePlugin.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;

/**
 * @description 业务角色导入模版
 */
public class BusiRoleImportTemplatePlugin extends PermImpTemplatePlugin {
    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        String import_permctrltype = "import_permctrltype";
        super.beforeSetBaseDataCommon(evt, import_permctrltype);
    }
}
