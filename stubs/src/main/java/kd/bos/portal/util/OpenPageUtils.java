/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.portal.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.FormMetadata;

/** Opens an app's menu page: the menu's form with the menu's parameters, in a new tab. */
public class OpenPageUtils {
    @SuppressWarnings("unchecked")
    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        String formId = (String) params.get("formnumber");
        FormMetadata meta = FormMetadata.get(formId);
        FormShowParameter p;
        if (meta != null && !meta.isList() && meta.getListFormId() != null) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(formId);
        } else {
            p = new FormShowParameter();
            p.setFormId(formId);
        }
        Object parameter = params.get("parameter");
        if (parameter != null) {
            p.setCustomParams(JSON.parseObject(parameter.toString(), Map.class));
        }
        p.setCaption((String) params.get("menuname"));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }
}
