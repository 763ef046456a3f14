/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.FormMetadata;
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
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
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

    /** The apps of the store (bos_devportal_bizapp) that have metadata, by id. */
    public static Map<String, AppInfo> getAllAppInfo() {
        Map<String, AppInfo> all = new HashMap<>();
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            AppInfo info = getAppInfo(String.valueOf(app.getPkValue()));
            if (info != null) {
                all.put(info.getId(), info);
            }
        }
        return all;
    }
}
