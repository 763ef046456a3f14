/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {
    /** Splits the list into n lists whose sizes differ by one at most, in order. */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source.size();
        int from = 0;
        for (int i = 0; i < n; i++) {
            int to = from + size / n + (i < size % n ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }
}
