/*
 * Restricts a user-business-role base-data list by appending up to two query filters to the event:
 * one on the "user" field, driven by a global admin-charge setting, and one on the "bizrole"
 * field, driven by a list show parameter.
 */
package kd.bos.permission.formplugin.plugin.userbusirole;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.IBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.util.PermFilterUtil;

public class UserBusiRoleListCustomFilter implements IBasedataController  {
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
    	//用户过滤
        boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("userField", "user");
        paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
        QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(paramMap);
        // A null filter means no user restriction applies, so nothing is added.
        if (null != userFilter) {
            e.getQfilters().add(userFilter);
        }
        //业务角色过滤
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
