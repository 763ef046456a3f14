/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes objects from the shared DataStore by key or filter, counting only deletions the store
 * reports as done.
 */
public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (DataStore.get().delete(type.getName(), pk)) {
                count++;
            }
        }
        return count;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : DataStore.get().query(entityName, filters)) {
            if (DataStore.get().delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static int delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (kd.bos.orm.DataStore.get().delete(type.getName(), pk)) {
                n++;
            }
        }
        return n;
    }
}
