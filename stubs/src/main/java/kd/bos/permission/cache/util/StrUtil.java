/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class StrUtil {
    /** The objects as one text, separated by commas. */
    public static String getObjStr(Collection<?> objects) {
        return objects.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** A text gzip-compressed and Base64-encoded. */
    public static String compress(String text) {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
             java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            gzip.finish();
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
