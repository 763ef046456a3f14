/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The platform's batch import of an entity, which an import plug-in extends. The import service
 * hands it the context, then each batch of bills: beforeSave, then save. The base save makes an
 * object of the entity from each bill (a reference found by the property its cell names, a
 * reference not found failing the bill) and saves it through the entity's save operation, with its
 * plug-ins (the option's variable "importtype" telling them of the import), a result
 * {"success", "id"} for each bill.
 */
public class BatchImportPlugin {
    protected ImportContext ctx;
    protected MainEntityType mainEntityType;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.ctx = ctx;
        return this;
    }

    protected boolean isForceBatch() {
        return false;
    }

    /** Bills per batch: setting import.batchsize, 500 where unset. */
    protected int getBatchImportSize() {
        return Integer.getInteger("import.batchsize", 500);
    }

    public String getDefaultImportType() {
        return "new";
    }

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        mainEntityType = EntityMetadataCache.getDataEntityType(getBillFormId());
        return mainEntityType;
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData bill : rowdatas) {
            if (bill.isEmpty()) {
                continue;
            }
            MainEntityType type = mainEntityType != null ? mainEntityType : buildMainEntityType(bill.getData());
            DynamicObject obj = new DynamicObject(type);
            List<String> errors = fill(obj, bill.getData());
            Map<String, Object> result = new LinkedHashMap<>();
            OperationResult saved = null;
            if (errors.isEmpty()) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("importtype", String.valueOf(ctx.getOption().get("importtype")));
                saved = OperationServiceHelper.executeOperate("save", getBillFormId(), new DynamicObject[]{obj}, option);
                saved.getAllErrorOrValidateInfo().forEach(i -> errors.add(i.getMessage()));
            }
            if (saved != null && saved.isSuccess()) {
                result.put("success", Boolean.TRUE);
                result.put("id", obj.getPkValue());
            } else {
                errors.forEach(e -> logger.log(bill.getStartIndex(), e));
                logger.fail();
                result.put("success", Boolean.FALSE);
            }
            results.add(result);
        }
        return ApiResult.success(results);
    }

    /**
     * Sets the bill's values on the object (an entry's rows from their own cells, a text in
     * several languages in the user's); the errors of the references not found.
     */
    private static List<String> fill(DynamicObject obj, JSONObject data) {
        List<String> errors = new ArrayList<>();
        for (String key : data.keySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
            Object v = data.get(key);
            if (p == null || "id".equals(key) || v == null) {
                continue;
            }
            if (p instanceof EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)
                    && v instanceof com.alibaba.fastjson.JSONArray) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (com.alibaba.fastjson.JSONArray) v) {
                    DynamicObject row = new DynamicObject(((EntryProp) p).getItemType());
                    errors.addAll(fill(row, (JSONObject) r));
                    rows.add(row);
                }
            } else if (p instanceof EntryProp) {
                continue;
            } else if (p instanceof BasedataProp && v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                String prop = ref.getString("importprop");
                Object value = ref.get(prop);
                List<DynamicObject> found = DataStore.get().query(((BasedataProp) p).getBaseEntityId(),
                        new QFilter[]{new QFilter(prop, "=", value)});
                if (found.isEmpty()) {
                    errors.add(String.format(ResManager.loadKDString("“%1$s”的值“%2$s”不存在。", "BatchImportPlugin_0",
                            "bos-import"), p.getDisplayName().getLocaleValue(), value));
                } else {
                    obj.set(key, found.get(0).getPkValue());
                }
            } else if (v instanceof JSONObject) {
                obj.set(key, ((JSONObject) v).get(RequestContext.get().getLang().name()));
            } else {
                obj.set(key, v);
            }
        }
        return errors;
    }

    /** The fields an override import may find existing bills by: the entity's number. */
    public List<kd.bos.form.field.ComboItem> getOverrideFieldsConfig() {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
        IDataEntityProperty number = type == null ? null : type.getProperty("number");
        if (number != null) {
            items.add(new kd.bos.form.field.ComboItem(number.getDisplayName(), number.getName()));
        }
        return items;
    }
}
