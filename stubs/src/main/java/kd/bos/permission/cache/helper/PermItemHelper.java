/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The permission items (t_perm_permitem, names in t_perm_permitem_l). */
public class PermItemHelper {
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
