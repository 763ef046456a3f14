/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.StringJoiner;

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
