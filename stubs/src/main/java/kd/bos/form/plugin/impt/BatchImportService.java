/*
 * Stand-in for the form platform's import service, which cannot be had here: makes an entity's
 * import template with the template plug-ins its metadata names ("import": {"templates": [...]}).
 */
package kd.bos.form.plugin.impt;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;

public class BatchImportService {
    /** The entity's import metadata: its import plug-ins and template plug-ins. */
    private static JSONObject importMeta(String entityId) {
        FormMetadata meta = FormMetadata.get(entityId);
        if (meta == null || !(meta.getValue("import") instanceof JSONObject)) {
            throw new IllegalArgumentException("no import for entity " + entityId);
        }
        return (JSONObject) meta.getValue("import");
    }

    /** The user downloads the entity's import template: its plug-ins fill the drop-down columns. */
    public static BeforeDownloadImportTemplateEvent downloadTemplate(String entityId) {
        BeforeDownloadImportTemplateEvent evt = new BeforeDownloadImportTemplateEvent(entityId);
        List<String> templates = importMeta(entityId).getJSONArray("templates").toJavaList(String.class);
        for (String className : templates) {
            ImportTemplateListener listener = FormView.create(className);
            listener.beforeSetBaseData(evt);
        }
        evt.getBaseDataDropDownValues().forEach((key, values) ->
                FormRuntime.log("template " + entityId + " " + key + ": " + values));
        return evt;
    }
}
