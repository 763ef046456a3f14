/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** The apps an administrator is in charge of: the stand-in knows the apps of its store, all in charge. */
public class AdminPermCache {
    public static List<String> getAdminChargeApps(Long userId, String appId) {
        List<String> apps = new ArrayList<>();
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            apps.add(String.valueOf(app.getPkValue()));
        }
        return apps;
    }
}
