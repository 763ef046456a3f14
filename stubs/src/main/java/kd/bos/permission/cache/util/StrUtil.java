/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class StrUtil {
    /** The objects as one text, separated by commas. */
    public static String getObjStr(Collection<?> objects) {
        return objects.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
