/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;

/** Data rules to and from JSON. */
public class DataRuleInfoSerializeUtil {
    public static String toJsonStr(Object value) {
        return JSON.toJSONString(value);
    }

    public static DataRuleInfo fromJsonStr(String json) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, DataRuleInfo.class);
    }

    public static DataRulesInfo fromJsonStrForDataRulesInfoNewMdl(String json) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, DataRulesInfo.class);
    }
}
