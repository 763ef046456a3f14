/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The clouds (t_meta_bizcloud), by id. */
public class CloudMetadataCache {
    public static Map<String, CloudInfo> getAllCloudInfo() {
        Map<String, CloudInfo> clouds = new LinkedHashMap<>();
        DB.query(DBRoute.meta, "select c.fid, c.fnumber, cl.fname from t_meta_bizcloud c "
                + "left join t_meta_bizcloud_l cl on cl.fid = c.fid order by c.fseq", null, rs -> {
                    while (rs.next()) {
                        CloudInfo cloud = new CloudInfo();
                        cloud.setId(rs.getString("fid"));
                        cloud.setNumber(rs.getString("fnumber"));
                        cloud.setName(new LocaleString(rs.getString("fname")));
                        clouds.put(cloud.getId(), cloud);
                    }
                    return null;
                });
        return clouds;
    }
}
