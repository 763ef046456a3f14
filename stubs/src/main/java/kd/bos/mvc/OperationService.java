/*
 * Stand-in for the form platform's operation service, which cannot be had here: runs an
 * operation of an entity on its objects. The operation's plug-ins add their validators; any error
 * stops it; otherwise save, delete, enable or disable acts on the store and the plug-ins hear it done;
 * the event centre then hears of it as an entity event.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.bec.EventCenter;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.param.ParameterWriter;

/**
 * getType reads an operation's type from the form metadata and throws where the form lacks the
 * key; execute creates the operation's plug-ins by class name, hands them the option and gathers
 * their validators, adding a reference check for a delete. Objects a validator refused are
 * dropped, and the run stops when none is left or when errors came with none refused. Each
 * remaining object is saved, deleted, written as bill parameters, enabled, disabled or given an
 * entry row by type, and its key is recorded. Plug-ins then hear afterExecuteOperationTransaction,
 * where a KDException fails the result, and the recorded keys go to the event centre unless the
 * type is donothing or deleteentry.
 */
public class OperationService {
    /** The type of an operation of a form or entity: "donothing" where it names none. */
    public static String getType(FormMetadata meta, String operateKey) {
        JSONObject op = meta == null ? null : meta.getOperation(operateKey);
        if (op == null) {
            throw new IllegalArgumentException("The form " + (meta == null ? "" : meta.getId())
                    + " has no operation " + operateKey);
        }
        return op.getString("type") == null ? "donothing" : op.getString("type");
    }

    public static OperationResult execute(FormMetadata meta, String operateKey, DynamicObject[] dataEntities,
                                          OperateOption option) {
        String type = getType(meta, operateKey);
        JSONObject op = meta.getOperation(operateKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (op.getJSONArray("plugins") != null) {
            for (Object className : op.getJSONArray("plugins")) {
                AbstractOperationServicePlugIn p = FormView.create(className.toString());
                p.setOption(option);
                plugins.add(p);
            }
        }
        OperationResult result = new OperationResult();
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(dataEntities);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addArgs);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        if ("delete".equals(type)) {
            addArgs.addValidator(new ReferenceValidator(option));
        }
        Set<Integer> refused = new HashSet<>();
        for (AbstractValidator v : addArgs.getValidators()) {
            v.initialize(extended, operateKey);
            v.validate();
            v.getErrors().forEach(result::addErrorInfo);
            refused.addAll(v.getErrorIndexes());
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
        }
        // The objects a validator refused are left out; the others go on.
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!refused.contains(i)) {
                valid.add(dataEntities[i]);
            }
        }
        if (valid.isEmpty() || refused.isEmpty() && !result.isSuccess()) {
            return result;
        }
        dataEntities = valid.toArray(new DynamicObject[0]);
        for (DynamicObject obj : dataEntities) {
            switch (type) {
                case "save":
                    DataStore.get().save(obj);
                    break;
                case "delete":
                    DataStore.get().delete(obj.getDynamicObjectType().getName(), obj.getPkValue());
                    break;
                case "saveparameter": {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                        if (!"id".equals(p.getName())) {
                            values.put(p.getName(), obj.get(p.getName()));
                        }
                    }
                    ParameterWriter.saveBillParameter(String.valueOf(meta.getValue("parameterof")), values);
                    break;
                }
                case "enable":
                case "disable":
                    // a boolean field holds true or false, a combo "1" or "0"
                    boolean enable = "enable".equals(type);
                    obj.set("enable", obj.getDynamicObjectType().getProperty("enable") instanceof kd.bos.entity.property.BooleanProp
                            ? (Object) enable : enable ? "1" : "0");
                    DataStore.get().save(obj);
                    break;
                case "newentry":
                    // a new row of the entry the operation names
                    obj.getDynamicObjectCollection(op.getString("entry")).addNew();
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(dataEntities, operateKey);
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(afterArgs);
            }
        } catch (KDException e) {
            // A plug-in that throws a business error fails the operation with its message.
            OperateErrorInfo info = new OperateErrorInfo(e.getErrorCode().getCode(), ErrorLevel.Error, null);
            info.setMessage(e.getMessage());
            result.addErrorInfo(info);
            result.setSuccess(false);
        }
        if (!"donothing".equals(type) && !"deleteentry".equals(type) && !result.getSuccessPkIds().isEmpty()) {
            List<String> keys = new ArrayList<>();
            result.getSuccessPkIds().forEach(pk -> keys.add(String.valueOf(pk)));
            EventCenter.publishEntityEvent(meta.getEntityId(), operateKey, keys);
        }
        return result;
    }

    /** A delete is refused while other data refers to the object, but for the entities the option ignores. */
    private static class ReferenceValidator extends AbstractValidator {
        private final OperateOption option;

        ReferenceValidator(OperateOption option) {
            this.option = option;
        }

        @Override
        public void validate() {
            String ignored = option.getVariableValue("ignorerefentityids", "");
            List<String> ignore = Arrays.asList(ignored.split(","));
            for (ExtendedDataEntity e : dataEntities) {
                DynamicObject obj = e.getDataEntity();
                String by = BaseDataCheckRefrence.findReference(obj.getDynamicObjectType().getName(), obj.getPkValue(), ignore);
                if (by != null) {
                    addErrorMessage(e, String.format(ResManager.loadKDString("数据已被“%s”引用，不能删除。",
                            "OperationService_1", "bos-mvc"), by));
                }
            }
        }
    }
}
