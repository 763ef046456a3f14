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

public class OperationHelper {
    /** An operation's result as a permission result: its errors joined into the message. */
    public static PermResult returnPermResultByOpResult(OperationResult result) {
        if (result == null) {
            return PermResult.fail("");
        }
        if (result.isSuccess()) {
            return PermResult.ok();
        }
        StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            msg.append(msg.length() == 0 ? "" : " ").append(info.getMessage());
        }
        return PermResult.fail(msg.toString());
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

    /** Operation key to its type. */
    public static Map<String, String> getOperationTypeInfoMap(String formNum) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> e : operations(formNum).entrySet()) {
            map.put(e.getKey(), e.getValue().getString("type"));
        }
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
}
