/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.FormMetadata;
import kd.bos.permission.model.PermResult;

/** The operations of a business object, read from its metadata, and operation results as PermResults. */
public class OperationHelper {
    /** The operations of an entity: key to name. */
    public static Map<String, String> getOperationInfoMap(String bizObjectId) {
        Map<String, String> map = new LinkedHashMap<>();
        operations(bizObjectId).forEach((key, op) -> map.put(key, nameOf(key, op)));
        return map;
    }

    /** The operation types of an entity: type to the name of its (first) operation. */
    public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {
        Map<String, String> map = new LinkedHashMap<>();
        operations(bizObjectId).forEach((key, op) -> map.putIfAbsent(op.getString("type"), nameOf(key, op)));
        return map;
    }

    /** The operations of an entity, each as its key, name and type. */
    public static List<Map<String, String>> getOpInfoList(String entityNum) {
        List<Map<String, String>> list = new ArrayList<>();
        operations(entityNum).forEach((key, op) -> {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("key", key);
            info.put("name", nameOf(key, op));
            info.put("type", op.getString("type"));
            list.add(info);
        });
        return list;
    }

    /** A failed operation's messages, one per line; a success's message. */
    public static PermResult returnPermResultByOpResult(OperationResult opResult) {
        if (opResult.isSuccess()) {
            return new PermResult("success", opResult.getMessage());
        }
        StringJoiner msg = new StringJoiner("\n");
        for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
            msg.add(info.getMessage());
        }
        return new PermResult("error", msg.length() == 0 ? opResult.getMessage() : msg.toString());
    }

    private static String nameOf(String key, JSONObject op) {
        return op.getString("name") == null ? key : op.getString("name");
    }

    private static Map<String, JSONObject> operations(String entity) {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        FormMetadata meta = FormMetadata.get(entity);
        Object ops = meta == null ? null : meta.getValue("operations");
        if (ops instanceof JSONObject) {
            ((JSONObject) ops).forEach((k, v) -> map.put(k, (JSONObject) v));
        }
        return map;
    }

    /** The operation types of each entity that has metadata. */
    public static Map<String, Map<String, String>> getOperationTypeInfoMap(Set<String> entityNumbers, String appId) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (String entity : entityNumbers) {
            if (FormMetadata.get(entity) != null) {
                map.put(entity, getOperationTypeInfoMap(entity));
            }
        }
        return map;
    }
}
