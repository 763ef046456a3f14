/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.FormMetadata;
import java.util.ArrayList;
import java.util.List;
import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.devportal.AppMenuElement;

/** The app a form belongs to, from its metadata. */
public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? null : meta.getAppId();
    }
    public static List<AppMenuElement> getAllAppMenusByAppID(String appId) {
        List<AppMenuElement> list = new ArrayList<>();
        FormMetadata meta = FormMetadata.get("app_" + appId);
        JSONObject menus = meta == null ? null : (JSONObject) meta.getValue("menus");
        if (menus != null) {
            for (String key : menus.keySet()) {
                JSONObject m = menus.getJSONObject(key);
                AppMenuElement e = new AppMenuElement();
                e.setFormId(m.getString("formId"));
                e.setFormNumber(m.getString("formId"));
                e.setFormName(m.getString("name"));
                e.setParameter(m.getString("params"));
                e.setVisible(m.getString("visible") == null ? "1" : m.getString("visible"));
                list.add(e);
            }
        }
        return list;
    }

    /** The forms an app's menus open. */
    public static List<String> getFormsIdByAppId(String appId) {
        List<String> forms = new ArrayList<>();
        for (AppMenuElement e : getAllAppMenusByAppID(appId)) {
            if (e.getFormId() != null) {
                forms.add(e.getFormId());
            }
        }
        return forms;
    }
}
