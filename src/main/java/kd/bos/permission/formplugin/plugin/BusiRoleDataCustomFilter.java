/*
 * Adds a business-role filter, built by PermFilterUtil.getBusiRoleQfilter, to base data lists that
 * are not opened in lookup mode.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.IBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PermFilterUtil;

/**
 * 业务角色数据级过滤 PLUGIN 用于过滤角色非业务角色
 */
public class BusiRoleDataCustomFilter implements IBasedataController {
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        //判断是否为选单据；true为选单据page,此时不需要过滤
        boolean lookUp = e.getListShowParameter().isLookUp();
        if (lookUp) {
            return;
        }

        // Only the exact string "true" turns on special-user mode; a missing parameter or a
        // Boolean value counts as false.
        boolean showForSpecial = "true".equals(e.getListShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"));
        Map<String, Object> busiRoleParamMap = new HashMap<>(8);
        busiRoleParamMap.put("showForSpecial", showForSpecial);
        // Tells the filter builder to match roles on the list's id field.
        busiRoleParamMap.put("busiRoleIdField", "id");
        QFilter busiRoleFilter = PermFilterUtil.getBusiRoleQfilter(busiRoleParamMap);
        // A null filter means no restriction is added.
        if (null != busiRoleFilter) {
            e.getQfilters().add(busiRoleFilter);
        }
    }
}
