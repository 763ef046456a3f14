/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.PermResult;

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

    /** Operation key to its name, from the form's metadata. */
    public static java.util.Map<String, String> getOperationInfoMap(String formNum) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (java.util.Map<String, String> op : getOpInfoList(formNum)) {
            map.put(op.get("key"), op.get("name"));
        }
        return map;
    }

    /** Operation key to its type, from the form's metadata. */
    public static java.util.Map<String, String> getOperationTypeInfoMap(String formNum) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (java.util.Map<String, String> op : getOpInfoList(formNum)) {
            map.put(op.get("key"), op.get("type"));
        }
        return map;
    }

    /** Each operation of the form as key, name and type. */
    public static java.util.List<java.util.Map<String, String>> getOpInfoList(String formNum) {
        java.util.List<java.util.Map<String, String>> list = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> op : kd.bos.entity.EntityMetadataCache.getDataEntityOperate(formNum)) {
            java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
            m.put("key", (String) op.get("key"));
            m.put("name", String.valueOf(((java.util.Map<?, ?>) op.get("name")).get("zh_CN")));
            m.put("type", (String) op.get("type"));
            list.add(m);
        }
        return list;
    }
}
