/*
 * Delegates to the shared routine in PermImpTemplatePlugin, so this template's import_dimtype
 * drop-down lists the permission control-type numbers.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;

public class UserDirectPermDetailTemplatePlugin extends PermImpTemplatePlugin {
    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        String import_permctrltype = "import_dimtype";
        super.beforeSetBaseDataCommon(evt, import_permctrltype);
    }
}
