/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return DataStore.get().genLongId();
    }

    public long genLongId(String entityName) {
        return DataStore.get().genLongId();
    }

    public String genStringId(String entityName) {
        return kd.bos.db.DB.genStringId(entityName);
    }
}
