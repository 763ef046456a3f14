/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.StringJoiner;

/** Text of values. */
public class StrUtil {
    /** The values joined with commas. */
    public static String getObjStr(Collection<?> values) {
        StringJoiner sj = new StringJoiner(",");
        if (values != null) {
            for (Object v : values) {
                sj.add(String.valueOf(v));
            }
        }
        return sj.toString();
    }
}
