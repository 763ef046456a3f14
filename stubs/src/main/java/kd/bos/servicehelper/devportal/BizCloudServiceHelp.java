/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.devportal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;

/** The clouds of the developer portal (t_meta_bizcloud) as bos_devportal_bizcloud objects. */
public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectCollection clouds = new DynamicObjectCollection();
        try (DataSet ds = DB.queryDataSet("BizCloudServiceHelp.clouds", DBRoute.meta,
                "select fid, fnumber, fseq from t_meta_bizcloud order by fseq", null)) {
            for (Row r : ds) {
                DynamicObject cloud = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_devportal_bizcloud"));
                cloud.set("id", r.getString("fid"));
                cloud.set("number", r.getString("fnumber"));
                cloud.set("sequence", r.getInteger("fseq"));
                clouds.add(cloud);
            }
        }
        return clouds;
    }
}
