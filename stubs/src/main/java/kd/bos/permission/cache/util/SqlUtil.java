/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class SqlUtil {
    /** The keys of the stored objects of the entity that meet the filters. */
    public static Set<Object> getIdSet(String entity, List<QFilter> filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject o : DataStore.get().query(entity, filters.toArray(new QFilter[0]))) {
            ids.add(o.getPkValue());
        }
        return ids;
    }
    /** How many batches of at most batchSize rows the given count needs. */
    public static int getBatchCount(int batchSize, int count) {
        return (count + batchSize - 1) / batchSize;
    }
    /** False where the text holds % or ', or is made only of _. */
    public static boolean checkSearchText(String text) {
        return text == null || !(text.contains("%") || text.contains("'") || text.matches("_+"));
    }

    /**
     * Runs the insert once for each parameter array, batchSize arrays to a batch; a fault is thrown.
     * The stand-in runs the batches in turn, on the caller's thread.
     */
    public static void asyncInsertThrowE(List<Object[]> paramsList, String sql, int batchSize, kd.bos.db.DBRoute route) {
        for (int from = 0; from < paramsList.size(); from += batchSize) {
            kd.bos.db.DB.executeBatch(route, sql, paramsList.subList(from, Math.min(from + batchSize, paramsList.size())));
        }
    }
}
