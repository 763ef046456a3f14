/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * The type argument is ignored here: each id is simply the next value of DataStore's single
     * in-memory counter, which all entities share.
     */
    public long genLongId(DynamicObjectType type) {
        return DataStore.get().genLongId();
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        java.util.List<DynamicObject> rows = DataStore.get().query(entityName, filters);
        return new DynamicObjectCollection(rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null, rows);
    }

    private final ORMHint hint = new ORMHint();

    /**
     * The hint is only kept; no query in this stub reads it.
     */
    public ORMHint hint() {
        return hint;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        java.util.List<DynamicObject> rows = DataStore.get().queryRows(entityName, selectFields, filters, null, -1, false);
        return new DynamicObjectCollection(rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null, rows);
    }

    public String genStringId(String entityName) {
        return kd.bos.db.DB.genStringId(entityName);
    }

    public String[] genStringIds(String entityName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(entityName);
        }
        return ids;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }
}
