/*
 * Stand-in for the form platform's import service, which cannot be had here: makes an entity's
 * import template with the template plug-ins its metadata names ("import": {"templates": [...]}),
 * and imports a file into the entity through its import plug-in ("import": {"plugin": "..."}).
 *
 * An import file is JSON: {"importtype": "new|override|overridenew", "keyfields": "number",
 * "rows": [{"field": value, "entry": [{...}], ...}]}; a reference is written as its number (or
 * {"prop": value}), a text in several languages as {"zh_CN": text}. A record spans as many lines as
 * its longest entry has rows (at least one); the next record starts on the line after them.
 */
package kd.bos.form.plugin.impt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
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

    /**
     * The user imports a file into the entity from the form worked in: the import form opens over
     * it, the import plug-in gets the context and each batch of bills, and what was stored and
     * what failed, by line (the first line is 1), is shown.
     */
    public static ImportLogger importFile(String entityId, String file, FormView from) {
        JSONObject json;
        try {
            json = JSON.parseObject(Files.readString(Path.of(file), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_importentity");
        p.setAppId(FormMetadata.get(entityId).getAppId());
        FormView importForm = FormRuntime.show(p, from);
        try {
            ImportContext ctx = new ImportContext(importForm, entityId, FormMetadata.get(entityId).getAppId());
            BatchImportPlugin plugin = FormView.create(importMeta(entityId).getString("plugin"));
            plugin.setContext(RequestContext.get(), ctx, new ArrayList<>());
            String importType = json.getString("importtype") != null ? json.getString("importtype") : plugin.getDefaultImportType();
            ctx.addOption("importtype", importType);
            String keyFields = json.getString("keyfields");
            if (keyFields == null && !"new".equals(importType) && !plugin.getOverrideFieldsConfig().isEmpty()) {
                keyFields = plugin.getOverrideFieldsConfig().get(0).getValue();
            }
            if (keyFields != null) {
                ctx.addOption("KeyFields", keyFields);
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
            List<ImportBillData> bills = new ArrayList<>();
            int row = 0;
            for (Object o : json.getJSONArray("rows")) {
                int lines = 1;
                for (Object v : ((JSONObject) o).values()) {
                    if (v instanceof com.alibaba.fastjson.JSONArray) {
                        lines = Math.max(lines, ((com.alibaba.fastjson.JSONArray) v).size());
                    }
                }
                bills.add(new ImportBillData(row + 1, row + lines, cells(type, (JSONObject) o)));
                row += lines;
            }
            ImportLogger logger = new ImportLogger();
            int size = Math.max(1, plugin.getBatchImportSize());
            int stored = 0;
            for (int i = 0; i < bills.size(); i += size) {
                List<ImportBillData> batch = new ArrayList<>(bills.subList(i, Math.min(bills.size(), i + size)));
                plugin.beforeSave(batch, logger);
                kd.bos.entity.api.ApiResult result = plugin.save(batch, logger);
                if (result != null && result.getData() instanceof List) {
                    for (Object r : (List<?>) result.getData()) {
                        if (Boolean.TRUE.equals(((Map<?, ?>) r).get("success"))) {
                            stored++;
                        }
                    }
                }
            }
            FormRuntime.log("import " + entityId + ": " + stored + " of " + bills.size() + " rows stored");
            new java.util.TreeMap<>(logger.getErrors()).forEach((r, messages) -> messages.forEach(m -> FormRuntime.log("import " + entityId
                    + " row " + r + ": " + m)));
            return logger;
        } finally {
            if (importForm != null) {
                importForm.close();
            }
        }
    }

    /** A file row as the import reads it: a reference given by number becomes {"importprop": "number", "number": v}. */
    private static JSONObject cells(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, JSONObject row) {
        JSONObject data = new JSONObject(true);
        for (String key : row.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            Object v = row.get(key);
            if (p instanceof kd.bos.entity.property.EntryProp && v instanceof com.alibaba.fastjson.JSONArray) {
                com.alibaba.fastjson.JSONArray rows = new com.alibaba.fastjson.JSONArray();
                for (Object r : (com.alibaba.fastjson.JSONArray) v) {
                    rows.add(cells(((kd.bos.entity.property.EntryProp) p).getItemType(), (JSONObject) r));
                }
                v = rows;
            } else if (p instanceof BasedataProp && v instanceof JSONObject) {
                JSONObject ref = new JSONObject(true);
                String prop = ((JSONObject) v).keySet().iterator().next();
                ref.put("importprop", prop);
                ref.put(prop, ((JSONObject) v).get(prop));
                v = ref;
            } else if (p instanceof BasedataProp && v != null) {
                JSONObject ref = new JSONObject(true);
                ref.put("importprop", "number");
                ref.put("number", String.valueOf(v));
                v = ref;
            }
            data.put(key, v);
        }
        return data;
    }
}
