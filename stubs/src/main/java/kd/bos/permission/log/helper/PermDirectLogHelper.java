/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.model.LogBusiRole;

public class PermDirectLogHelper {
    /** The business roles a user holds (perm_userbizrole). */
    public static List<LogBusiRole> getBusiRoleList(Long userId, String lang) {
        List<LogBusiRole> roles = new ArrayList<>();
        for (DynamicObject row : DataStore.get().query("perm_userbizrole", new QFilter[]{new QFilter("user", "=", userId)})) {
            DynamicObject role = row.getDynamicObject("bizrole");
            if (role != null) {
                roles.add(new LogBusiRole(String.valueOf(role.getPkValue()), role.getString("number"), role.getString("name")));
            }
        }
        return roles;
    }

    /** The user's business roles as a text, before or after a change. */
    public static String userAssignBusiRoleSaveImage(Long userId, String lang, boolean after) {
        List<String> numbers = new ArrayList<>();
        getBusiRoleList(userId, lang).forEach(r -> numbers.add(r.getBizRoleNumber()));
        return JSON.toJSONString(numbers);
    }
}
