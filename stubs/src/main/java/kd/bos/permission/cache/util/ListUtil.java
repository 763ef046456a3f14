/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtil {
    @SafeVarargs
    public static <T> Set<T> newHashSet(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> newArrayList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
        Set<T> out = new HashSet<>(a == null ? new HashSet<>() : a);
        out.retainAll(b == null ? new HashSet<>() : b);
        return out;
    }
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
    /** The items of the first list not in the second, in order. */
    public static <T> List<T> removeAll(List<T> from, List<T> removed) {
        List<T> out = new ArrayList<>(from == null ? new ArrayList<>() : from);
        if (removed != null) {
            out.removeAll(removed);
        }
        return out;
    }

    /** The items as an SQL list: 'a','b'. */
    public static String getSqlList(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            sb.append(sb.length() == 0 ? "" : ",").append('\'').append(item.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }
}
