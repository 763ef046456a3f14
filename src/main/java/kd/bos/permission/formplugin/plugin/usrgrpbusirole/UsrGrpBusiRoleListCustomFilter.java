/*
 * Adds a business-role filter to the base-data query, built from the list's special-user flag with
 * bizrole as the role id field, and leaves the query unchanged when the builder returns null.
 */
package kd.bos.permission.formplugin.plugin.usrgrpbusirole;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.IBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PermFilterUtil;

/**
 * 自定义角色过滤
 */
public class UsrGrpBusiRoleListCustomFilter implements IBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        // Only the exact string true turns the flag on.
        boolean showForSpecial = "true".equals(e.getListShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"));
        Map<String, Object> busiRoleParamMap = new HashMap<>(8);
        busiRoleParamMap.put("showForSpecial", showForSpecial);
        busiRoleParamMap.put("busiRoleIdField", "bizrole");

        QFilter busiRoleFilter = PermFilterUtil.getBusiRoleQfilter(busiRoleParamMap);

        if (null != busiRoleFilter) {
            e.getQfilters().add(busiRoleFilter);
        }

    }
}
