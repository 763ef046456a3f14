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

    /** The text gzipped, in Base64. */
    public static String compress(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(out)) {
            gzip.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
