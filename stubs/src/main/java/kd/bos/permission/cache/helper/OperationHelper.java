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

    /** The operations of an entity, key to name, from its metadata. */
    public static Map<String, String> getOperationInfoMap(String entityNum) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> op : getOpInfoList(entityNum)) {
            map.put(op.get("number"), op.get("name"));
        }
        return map;
    }

    /** The operation types of an entity, type to type. */
    public static Map<String, String> getOperationTypeInfoMap(String entityNum) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> op : getOpInfoList(entityNum)) {
            map.put(op.get("type"), op.get("type"));
        }
        return map;
    }

    /** The operations of an entity: number, name and type of each. */
    public static List<Map<String, String>> getOpInfoList(String entityNum) {
        List<Map<String, String>> list = new ArrayList<>();
        FormMetadata meta = FormMetadata.get(entityNum);
        Object ops = meta == null ? null : meta.getValue("operations");
        if (ops instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) ops).entrySet()) {
                JSONObject op = (JSONObject) e.getValue();
                Map<String, String> info = new LinkedHashMap<>();
                info.put("number", e.getKey());
                info.put("name", op.getString("name") == null ? e.getKey() : op.getString("name"));
                info.put("type", op.getString("type") == null ? "donothing" : op.getString("type"));
                list.add(info);
            }
        }
        return list;
    }
}
