/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.FormMetadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apps and their menus, from the metadata app_<id>.json:
 * {"number", "name", "homeNum", "menus": {"menuId": {"formId", "name", "params", "paramType"}}}.
 */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        FormMetadata meta = FormMetadata.get("app_" + appId);
        if (meta == null) {
            return null;
        }
        AppInfo app = new AppInfo();
        app.setId(appId);
        app.setNumber((String) meta.getValue("number"));
        app.setName(new LocaleString(meta.getName()));
        app.setHomeNum((String) meta.getValue("homeNum"));
        return app;
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        FormMetadata meta = FormMetadata.get("app_" + appId);
        JSONObject menus = meta == null ? null : (JSONObject) meta.getValue("menus");
        JSONObject m = menus == null ? null : menus.getJSONObject(menuId);
        if (m == null) {
            return null;
        }
        AppMenuInfo menu = new AppMenuInfo();
        menu.setId(menuId);
        menu.setName(new LocaleString(m.getString("name")));
        menu.setFormId(m.getString("formId"));
        menu.setParams(m.getString("params"));
        menu.setParamType(m.getString("paramType"));
        return menu;
    }

    public static String getAppNumberById(String appId) {
        for (AppInfo app : getAllAppInfo().values()) {
            if (app.getId().equals(appId)) {
                return app.getNumber();
            }
        }
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    /** The menus of the app, in the order its metadata lists them (seq, where given, is the menu's place). */
    public static java.util.List<kd.bos.entity.devportal.AppMenuElement> getAppMenuElements(String appId) {
        java.util.List<kd.bos.entity.devportal.AppMenuElement> list = new java.util.ArrayList<>();
        FormMetadata meta = FormMetadata.get("app_" + appId);
        JSONObject menus = meta == null ? null : (JSONObject) meta.getValue("menus");
        if (menus == null) {
            return list;
        }
        int i = 0;
        for (String menuId : menus.keySet()) {
            JSONObject m = menus.getJSONObject(menuId);
            kd.bos.entity.devportal.AppMenuElement e = new kd.bos.entity.devportal.AppMenuElement();
            e.setId(menuId);
            e.setParentId(m.getString("parentId"));
            e.setFormNumber(m.getString("formId"));
            e.setName(m.getString("name"));
            e.setSeq(m.getInteger("seq") == null ? i : m.getInteger("seq"));
            list.add(e);
            i++;
        }
        return list;
    }

    /** The deployed apps (t_meta_bizapp, and those of the store's bos_devportal_bizapp), by number. */
    public static java.util.Map<String, AppInfo> getAllAppInfo() {
        java.util.Map<String, AppInfo> apps = new java.util.LinkedHashMap<>();
        kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select app.fid, app.fnumber, app.fbizcloudid, app.fmasterid, appl.fname "
                + "from t_meta_bizapp app left join t_meta_bizapp_l appl on appl.fid = app.fid", null, rs -> {
                    while (rs.next()) {
                        AppInfo app = new AppInfo();
                        app.setId(rs.getString("fid"));
                        app.setNumber(rs.getString("fnumber"));
                        app.setCloudId(rs.getString("fbizcloudid"));
                        app.setAppId(rs.getString("fmasterid") == null ? rs.getString("fid") : rs.getString("fmasterid"));
                        app.setName(new LocaleString(rs.getString("fname")));
                        apps.put(app.getNumber(), app);
                    }
                    return null;
                });
        for (DynamicObject o : DataStore.get().loadAll("bos_devportal_bizapp")) {
            if (!apps.containsKey(o.getString("number"))) {
                AppInfo app = new AppInfo();
                app.setId(String.valueOf(o.getPkValue()));
                app.setNumber(o.getString("number"));
                app.setCloudId(o.getString("bizcloud_id"));
                String master = o.getString("masterid");
                app.setAppId(master == null || master.trim().isEmpty() ? app.getId() : master);
                app.setName(new LocaleString(o.getString("name")));
                apps.put(app.getNumber(), app);
            }
        }
        return apps;
    }

    /** The menus of every app of the store (bos_devportal_bizapp) that has metadata, by app number. */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> all = new HashMap<>();
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            FormMetadata meta = FormMetadata.get("app_" + app.getPkValue());
            JSONObject menus = meta == null ? null : (JSONObject) meta.getValue("menus");
            if (menus != null) {
                List<AppMenuInfo> list = new ArrayList<>();
                for (String menuId : menus.keySet()) {
                    list.add(getAppMenuInfo(String.valueOf(app.getPkValue()), menuId));
                }
                all.put(app.getString("number"), list);
            }
        }
        return all;
    }
}
