/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Loads whole objects from the stand-in's store. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The stored object of the key, or null where there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get().load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.get().load(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.get().load(entityName, pk);
            if (obj != null) {
                map.put(obj.getPkValue(), obj);
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.get().query(entityName, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /**
     * selectProperties is ignored here: whole objects come back with every property, where the
     * platform loads only the properties named.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = DataStore.get().query(entityName, filters);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored here too; where several objects match, the first one the store
     * returns is given.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = DataStore.get().query(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The stored object of the key, with the properties named (the stand-in loads it whole). */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.get().load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = DataStore.get().query(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The stored objects that meet the filters, in the order asked ("field [desc]", comma separated). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = DataStore.get().query(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            java.util.Comparator<DynamicObject> cmp = null;
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                // Values are compared as strings here, not by type as a database sort would:
                // numbers 9 and 10 sort as "10" before "9", and a null sorts as the text "null".
                java.util.Comparator<DynamicObject> c = java.util.Comparator.comparing(d -> String.valueOf(d.get(parts[0])));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            list.sort(cmp);
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Fills the references of the objects from the keys they hold: each basedata value becomes the stored object. */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
        for (Object o : objects) {
            DynamicObject obj = (DynamicObject) o;
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                if (p instanceof kd.bos.entity.property.BasedataProp) {
                    Object v = obj.get(p.getName());
                    if (v != null && !(v instanceof DynamicObject)) {
                        obj.set(p.getName(), kd.bos.orm.DataStore.get().load(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), v));
                    }
                }
            }
        }
    }
}
