/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import java.util.HashMap;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The permission items (perm_permitem) and the business objects they apply to: a stored
 * bos_entityobject names its app (bizappid), its items (permitems: keys, comma separated) and the
 * dimension it is controlled in.
 */
public class PermItemHelper {
    private static PermItem item(DynamicObject o, String appNumber, String entityNumber) {
        return new PermItem(o.getString("id"), o.getString("number"), o.getString("name"), appNumber, entityNumber);
    }

    /** The items of each business object controlled in the dimension type, with its app and object. */
    public static List<PermItem> getPlainPermItemList(GetPlainPermItemListReq req) {
        List<PermItem> list = new ArrayList<>();
        for (DynamicObject ent : DataStore.get().loadAll("bos_entityobject")) {
            String items = ent.getString("permitems");
            if (items == null || !String.valueOf(req.getDimType()).equals(ent.getString("dimension"))) {
                continue;
            }
            DynamicObject app = DataStore.get().load("bos_devportal_bizapp", ent.getString("bizappid"));
            for (String itemId : items.split(",")) {
                DynamicObject item = DataStore.get().load("perm_permitem", itemId.trim());
                if (item != null) {
                    list.add(item(item, app == null ? null : app.getString("number"), ent.getString("number")));
                }
            }
        }
        return list;
    }

    /** The stored items whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<PermItem>> getPermItemMap(Set<String> values, String field) {
        Map<String, Set<PermItem>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject o : DataStore.get().query("perm_permitem", new QFilter[]{filter})) {
            map.computeIfAbsent(o.getString(field), k -> new LinkedHashSet<>()).add(item(o, null, null));
        }
        return map;
    }

    /** The stored items of these keys, by key. */
    public static Map<String, PermItem> getPermItemMap(Set<String> ids) {
        Map<String, PermItem> map = new LinkedHashMap<>();
        getPermItemMap(ids, "id").forEach((id, items) -> map.put(id, items.iterator().next()));
        return map;
    }

    /** The keys of all stored items, by number. */
    public static Map<String, String> getAllPermItemNumberIdMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject o : DataStore.get().loadAll("perm_permitem")) {
            map.put(o.getString("number"), o.getString("id"));
        }
        return map;
    }
    public static Map<String, String> getAllPermItemIdNameMap() {
        Map<String, String> map = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("PermItemHelper.names", DBRoute.permission,
                "select p.fid, l.fname from t_perm_permitem p left join t_perm_permitem_l l on l.fid = p.fid and l.flocaleid = ?",
                new Object[]{RequestContext.get().getLang().name()})) {
            for (Row r : ds) {
                map.put(r.getString("fid"), r.getString("fname"));
            }
        }
        return map;
    }
}
