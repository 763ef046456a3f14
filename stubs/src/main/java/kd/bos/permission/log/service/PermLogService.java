/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.model.PermLogBusiType;

/** The kinds of business of the permission log, from the stored kinds (perm_logbusitype: number, name). */
public class PermLogService {
    public static PermLogBusiType getPermLogBusiType(String number) {
        for (DynamicObject type : DataStore.get().query("perm_logbusitype", new QFilter[]{new QFilter("number", "=", number)})) {
            return new PermLogBusiType(type.getString("number"), type.getString("name"));
        }
        return null;
    }
}
