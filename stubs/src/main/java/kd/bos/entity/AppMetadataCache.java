/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.FormMetadata;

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
}
