/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.util;

import java.util.Objects;

import com.alibaba.fastjson.JSON;

public class PermFilterConditionUtil {
    /** Whether two rule texts (filter conditions as JSON) hold the same conditions; no rule ("null" or empty) equals no rule. */
    public static boolean compareFilterCondition(String rule1, String rule2) {
        return Objects.equals(parse(rule1), parse(rule2));
    }

    private static Object parse(String rule) {
        if (rule == null || rule.trim().isEmpty() || "null".equals(rule)) {
            return null;
        }
        return JSON.parse(rule);
    }
}
