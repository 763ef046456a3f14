/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.StringJoiner;

public class StrUtil {
    /** The values joined with commas. */
    public static String getObjStr(Collection<?> values) {
        StringJoiner joiner = new StringJoiner(",");
        for (Object v : values) {
            joiner.add(String.valueOf(v));
        }
        return joiner.toString();
    }
}
