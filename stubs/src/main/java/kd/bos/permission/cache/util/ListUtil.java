/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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
}
