/*
 * Fills the import_dimtype drop-down with control-type numbers, or DIM_ORG when none are found,
 * through the shared routine in PermImpTemplatePlugin.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;

public class UserDisPermDetailTemplatePlugin extends PermImpTemplatePlugin {
    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        String import_permctrltype = "import_dimtype";
        super.beforeSetBaseDataCommon(evt, import_permctrltype);
    }
}
