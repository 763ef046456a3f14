/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.FormMetadata;

/** The operations of a business object, from its metadata's "operations" (key, type, name). */
public class OperationHelper {
    private static JSONObject operations(String entity) {
        FormMetadata meta = FormMetadata.get(entity);
        Object ops = meta == null ? null : meta.getValue("operations");
        return ops instanceof JSONObject ? (JSONObject) ops : new JSONObject();
    }

    public static Map<String, String> getOperationInfoMap(String entity) {
        Map<String, String> map = new LinkedHashMap<>();
        operations(entity).forEach((key, op) -> {
            String name = ((JSONObject) op).getString("name");
            map.put(key, name == null ? key : name);
        });
        return map;
    }

    public static Map<String, String> getOperationTypeInfoMap(String entity) {
        Map<String, String> map = new LinkedHashMap<>();
        operations(entity).forEach((key, op) -> map.put(key, ((JSONObject) op).getString("type")));
        return map;
    }

    public static List<Map<String, String>> getOpInfoList(String entity) {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> types = getOperationTypeInfoMap(entity);
        getOperationInfoMap(entity).forEach((key, name) -> {
            Map<String, String> op = new LinkedHashMap<>();
            op.put("number", key);
            op.put("name", name);
            op.put("type", types.get(key));
            list.add(op);
        });
        return list;
    }
}
