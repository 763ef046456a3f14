/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.permbase.Cloud;
import java.util.HashSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.permbase.App;

/** The clouds (t_meta_bizcloud with names in t_meta_bizcloud_l, and those of the store's bos_devportal_bizcloud). */
public class CloudHelper {
    public static Map<String, String> getAllCloudIdNameMap() {
        Map<String, String> map = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("CloudHelper.names", DBRoute.meta,
                "select c.fid, l.fname from t_meta_bizcloud c left join t_meta_bizcloud_l l on l.fid = c.fid and l.flocaleid = ?",
                new Object[]{RequestContext.get().getLang().name()})) {
            for (Row r : ds) {
                map.put(r.getString("fid"), r.getString("fname"));
            }
        }
        for (DynamicObject cloud : DataStore.get().loadAll("bos_devportal_bizcloud")) {
            map.putIfAbsent(cloud.getString("id"), cloud.getString("name"));
        }
        return map;
    }

    /** Each app (of those given, or all) to its cloud. */
    public static Map<String, Cloud> getCloudMap(Set<String> appIds) {
        Map<String, Cloud> map = new HashMap<>();
        Map<String, String> names = getAllCloudIdNameMap();
        try (DataSet ds = DB.queryDataSet("CloudHelper.cloudMap", DBRoute.meta,
                "select app.fid app_id, c.fid cloud_id, c.fnumber cloud_num from t_meta_bizapp app "
                        + "join t_meta_bizcloud c on c.fid = app.fbizcloudid", null)) {
            for (Row r : ds) {
                if (appIds != null && !appIds.contains(r.getString("app_id"))) {
                    continue;
                }
                Cloud cloud = new Cloud();
                cloud.setCloudId(r.getString("cloud_id"));
                cloud.setCloudNumber(r.getString("cloud_num"));
                cloud.setCloudName(names.get(cloud.getCloudId()));
                map.put(r.getString("app_id"), cloud);
            }
        }
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            DynamicObject c = app.getDynamicObject("bizcloud");
            if (c != null && (appIds == null || appIds.contains(app.getString("id"))) && !map.containsKey(app.getString("id"))) {
                Cloud cloud = new Cloud();
                cloud.setCloudId(c.getString("id"));
                cloud.setCloudNumber(c.getString("number"));
                cloud.setCloudName(names.get(cloud.getCloudId()));
                map.put(app.getString("id"), cloud);
            }
        }
        return map;
    }

    /** The apps that pass the filters, by the id of their cloud. */
    public static Map<String, Set<App>> getCloudAppIdSetMap(QFilter... filters) {
        Map<String, Set<App>> map = new HashMap<>();
        for (DynamicObject app : DataStore.get().query("bos_devportal_bizapp", filters)) {
            map.computeIfAbsent(app.getString("bizcloud_id"), k -> new HashSet<>())
                    .add(new App(app.getString("id"), app.getString("number"), app.getString("name")));
        }
        return map;
    }

    /** Cloud id to number (t_meta_bizcloud). */
    public static Map<String, String> getCloudIdAndNum() {
        Map<String, String> map = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("CloudHelper.numbers", DBRoute.meta, "select fid, fnumber from t_meta_bizcloud", null)) {
            for (Row r : ds) {
                map.put(r.getString("fid"), r.getString("fnumber"));
            }
        }
        return map;
    }
}
