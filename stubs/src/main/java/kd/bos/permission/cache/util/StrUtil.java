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

    /** The items of an SQL list: "'a', 'b'" gives a and b. */
    public static java.util.Set<String> extractQuotedItemsToSet(String sqlList) {
        java.util.Set<String> items = new java.util.LinkedHashSet<>();
        if (sqlList != null) {
            for (String part : sqlList.split(",")) {
                int first = part.indexOf('\'');
                int last = part.lastIndexOf('\'');
                String item = first >= 0 && last > first ? part.substring(first + 1, last) : part.trim();
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        return items;
    }
}
