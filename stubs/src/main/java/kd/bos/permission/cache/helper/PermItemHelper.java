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

    private static final String PLAIN = "select c.fid cloudid, c.fnumber cloudnumber, cl.fname cloudname, a.fid appid, a.fnumber appnumber,"
            + " al.fname appname, e.fdentityid entityid, e.fid entitynumber, e.fname entityname, p.fid permitemid, p.fnumber permitemnumber,"
            + " pl.fname permitemname%s from %s join t_meta_mainentityinfo e on e.fid = x.fentitytypeid"
            + " join t_meta_bizapp a on a.fid = e.fbizappid left join t_meta_bizapp_l al on al.fid = a.fid and al.flocaleid = ?"
            + " left join t_meta_bizcloud c on c.fid = a.fbizcloudid left join t_meta_bizcloud_l cl on cl.fid = c.fid and cl.flocaleid = ?"
            + " join t_perm_permitem p on p.fid = x.fpermitemid left join t_perm_permitem_l pl on pl.fid = p.fid and pl.flocaleid = ?%s";

    /** The items of the rows of a table of entities (x.fentitytypeid) and items (x.fpermitemid), with their names. */
    static List<kd.bos.permission.cache.model.permbase.PermItem> plainItems(String extraColumn, String table, String where, Object... params) {
        String lang = RequestContext.get().getLang().name();
        Object[] all = new Object[params.length + 3];
        all[0] = lang;
        all[1] = lang;
        all[2] = lang;
        System.arraycopy(params, 0, all, 3, params.length);
        List<kd.bos.permission.cache.model.permbase.PermItem> items = new java.util.ArrayList<>();
        try (DataSet ds = DB.queryDataSet("PermItemHelper.plainItems", DBRoute.permission,
                String.format(PLAIN, extraColumn == null ? "" : ", x." + extraColumn + " detailid", table, where), all)) {
            for (Row r : ds) {
                kd.bos.permission.cache.model.permbase.PermItem item = new kd.bos.permission.cache.model.permbase.PermItem();
                item.setCloudId(r.getString("cloudid"));
                item.setCloudNumber(r.getString("cloudnumber"));
                item.setCloudName(r.getString("cloudname"));
                item.setAppId(r.getString("appid"));
                item.setAppNumber(r.getString("appnumber"));
                item.setAppName(r.getString("appname"));
                item.setEntityId(r.getString("entityid"));
                item.setEntityNumber(r.getString("entitynumber"));
                item.setEntityName(r.getString("entityname"));
                item.setPermItemId(r.getString("permitemid"));
                item.setPermItemNumber(r.getString("permitemnumber"));
                item.setPermItemName(r.getString("permitemname"));
                if (extraColumn != null) {
                    item.setRolepermDetailId(r.getString("detailid"));
                }
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Every permission item that may be given (t_perm_functionperm, of the entities of the deployed
     * apps), with its cloud, app and entity; with "FilterHRFuncPerm" those of the HR apps
     * (AppHelper.getExcludeHRAppIds) are left out.
     */
    public static List<kd.bos.permission.cache.model.permbase.PermItem> getPlainPermItemList(Map<String, Object> paraMap) {
        List<kd.bos.permission.cache.model.permbase.PermItem> items = plainItems(null, "t_perm_functionperm x", "");
        if (Boolean.TRUE.equals(paraMap.get("FilterHRFuncPerm"))) {
            java.util.Set<String> hr = AppHelper.getExcludeHRAppIds();
            items.removeIf(i -> hr.contains(i.getAppId()));
        }
        return items;
    }
}
