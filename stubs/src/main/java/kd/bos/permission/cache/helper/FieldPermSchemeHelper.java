/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.servicehelper.QueryServiceHelper;

/** The field permission schemes (perm_fieldscheme: entity, bizapp, sensitive). */
public class FieldPermSchemeHelper {
    public static Map<Long, FieldPermScheme> getFpsMap(Set<Long> ids) {
        Map<Long, FieldPermScheme> map = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_fieldscheme", "id,entity,bizapp", new QFilter[]{new QFilter("id", "in", ids)})) {
            FieldPermScheme fps = new FieldPermScheme();
            fps.setId(o.getLong("id"));
            fps.setAppId(o.getString("bizapp"));
            fps.setEntityNumber(o.getString("entity"));
            map.put(fps.getId(), fps);
        }
        return map;
    }

    /** The filters of the schemes of an entity and sensitivity, optionally of an app. */
    public static List<QFilter> getFpsQfilter(String entityNum, boolean sensitive, String appId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entity", "=", entityNum));
        filters.add(new QFilter("sensitive", "=", sensitive));
        if (appId != null) {
            filters.add(new QFilter("bizapp", "=", appId));
        }
        return filters;
    }
}
