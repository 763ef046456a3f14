/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

/** Checks of text that goes into SQL. */
public class SqlUtil {
    /** Search text free of quotes, comment marks and statement separators. */
    public static boolean checkSearchText(String text) {
        return text == null || !(text.contains("'") || text.contains("--") || text.contains(";") || text.contains("/*"));
    }
}
