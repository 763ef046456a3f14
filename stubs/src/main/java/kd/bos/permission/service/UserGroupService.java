/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.servicehelper.QueryServiceHelper;

/** User groups: their members are the users of the stand-in's store's bos_usrgrp "users" field. */
public class UserGroupService {
    public static Set<Long> getUsersIdByUsrGrpId(Long usrGrpId) {
        List<Long> ids = new java.util.ArrayList<>();
        ids.add(usrGrpId);
        return getUsersIdByUsrGrpIds(ids);
    }

    public static Set<Long> getUsersIdByUsrGrpIds(List<Long> usrGrpIds) {
        Set<Long> users = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_usrgrp", "users.fbasedataid as userid",
                new QFilter[]{new QFilter("id", "in", usrGrpIds)})) {
            long userId = row.getLong("userid");
            if (userId != 0L) {
                users.add(userId);
            }
        }
        return users;
    }

    /**
     * The stored group rows among those given, each "dimType$dimId$roleId" where byRole is set, else
     * "dimType$dimId$usrGrpId".
     */
    public static Set<String> getDimUsrGrpStrSet(Set<String> roleIds, Set<String> dimTypes, Set<Long> dimIds, Set<Long> usrGrpIds,
            boolean byRole) {
        Set<String> set = new HashSet<>();
        for (UgRoleDim r : UserGroupHelper.getPURList(roleIds, null, usrGrpIds, dimIds, dimTypes, true)) {
            set.add(r.getDimType() + "$" + r.getDimId() + "$" + (byRole ? r.getRoleId() : r.getUsrGrpId()));
        }
        return set;
    }
}
