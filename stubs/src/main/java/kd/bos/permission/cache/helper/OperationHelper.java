/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.PermResult;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.alibaba.fastjson.JSONObject;
import kd.bos.metadata.FormMetadata;
import java.util.Set;
import java.util.StringJoiner;
import kd.bos.entity.operate.result.IOperateInfo;
import java.util.stream.Collectors;

public class OperationHelper {
    /** An operation's result as the permission service's answer: done, or failed with its errors. */
    public static PermResult returnPermResultByOpResult(OperationResult result) {
        if (result != null && result.isSuccess()) {
            return new PermResult(0, result.getMessage(), result.getSuccessPkIds());
        }
        String msg = result == null ? null : result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("\n"));
        return new PermResult(-1, msg == null || msg.isEmpty() ? (result == null ? null : result.getMessage()) : msg, null);
    }

    /** Operation key to its name. */
    public static Map<String, String> getOperationInfoMap(String formNum) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> e : operations(formNum).entrySet()) {
            String name = e.getValue().getString("name");
            map.put(e.getKey(), name == null ? e.getKey() : name);
        }
        return map;
    }

    /** The operation types of an entity: type to the name of its (first) operation. */
    public static Map<String, String> getOperationTypeInfoMap(String formNum) {
        Map<String, String> map = new LinkedHashMap<>();
        operations(formNum).forEach((key, op) -> map.putIfAbsent(op.getString("type"), nameOf(key, op)));
        return map;
    }

    /** Each operation as a map of key (also as number), name and type. */
    public static List<Map<String, String>> getOpInfoList(String formNum) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : operations(formNum).entrySet()) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("key", e.getKey());
            m.put("number", e.getKey());
            m.put("name", e.getValue().getString("name") == null ? e.getKey() : e.getValue().getString("name"));
            m.put("type", e.getValue().getString("type"));
            list.add(m);
        }
        return list;
    }

    private static Map<String, JSONObject> operations(String formNum) {
        Map<String, JSONObject> ops = new LinkedHashMap<>();
        FormMetadata meta = FormMetadata.get(formNum);
        JSONObject all = meta == null ? null : (JSONObject) meta.getValue("operations");
        if (all != null) {
            all.forEach((k, v) -> ops.put(k, (JSONObject) v));
        }
        return ops;
    }

    private static String nameOf(String key, JSONObject op) {
        return op.getString("name") == null ? key : op.getString("name");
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
