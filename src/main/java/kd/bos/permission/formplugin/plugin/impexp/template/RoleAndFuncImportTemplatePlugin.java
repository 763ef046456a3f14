/*
 * Puts the permission control-type numbers into this template's drop-down under the key dimtypeid,
 * relying on the shared lookup in PermImpTemplatePlugin.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;

/**
 * @description  角色功能权限导入模版
 */
public class RoleAndFuncImportTemplatePlugin extends PermImpTemplatePlugin {
    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        String import_permctrltype = "dimtypeid";
        super.beforeSetBaseDataCommon(evt, import_permctrltype);
    }


}
