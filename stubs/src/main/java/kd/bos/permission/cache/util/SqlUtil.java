/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

public class SqlUtil {
    /** How many batches of at most batchSize rows the given count needs. */
    public static int getBatchCount(int batchSize, int count) {
        return (count + batchSize - 1) / batchSize;
    }

    /** False where the text could end a string literal or a statement. */
    public static boolean checkSearchText(String text) {
        return text == null || !(text.contains("'") || text.contains(";") || text.contains("--"));
    }
}
