/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class StrUtil {
    /** The objects as text, comma separated. */
    public static String getObjStr(Collection<?> objs) {
        return objs.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
