/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.ArrayList;
import java.util.Arrays;

public class ListUtil {
    /** The elements of the first not in the second. */
    public static <T> List<T> removeAll(Collection<T> from, Collection<T> remove) {
        List<T> result = new LinkedList<>(from);
        result.removeAll(new HashSet<>(remove));
        return result;
    }

    public static <T> Set<T> intersection(Collection<T> a, Collection<T> b) {
        Set<T> result = new HashSet<>(a);
        result.retainAll(new HashSet<>(b));
        return result;
    }

    @SafeVarargs
    public static <T> Set<T> newHashSet(T... items) {
        Set<T> set = new HashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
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

    public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
        Set<T> out = new HashSet<>(a == null ? new HashSet<>() : a);
        out.retainAll(b == null ? new HashSet<>() : b);
        return out;
    }

    @SafeVarargs
    public static <T> List<T> newArrayList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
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
