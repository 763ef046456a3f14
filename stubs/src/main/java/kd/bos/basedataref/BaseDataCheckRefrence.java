/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.basedataref;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

/** Whether stored data refers to a base data object. */
public class BaseDataCheckRefrence {
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, Object pk) {
        String by = findReference(type.getName(), pk, List.of());
        return new BaseDataCheckRefrenceResult(by != null, by);
    }

    /** The first entity whose stored objects refer to the object, or null. */
    public static String findReference(String entity, Object pk, List<String> ignoredEntities) {
        for (String name : DataStore.get().getEntities()) {
            if (ignoredEntities.contains(name)) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            for (DynamicObject obj : DataStore.get().loadAll(name)) {
                if (refers(obj, entity, pk)) {
                    return type.getDisplayName().getLocaleValue();
                }
            }
        }
        return null;
    }

    private static boolean refers(DynamicObject obj, String entity, Object pk) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof MulBasedataProp) {
                if (entity.equals(((MulBasedataProp) p).getBaseEntityId())) {
                    for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                        if (same(row.getRaw("fbasedataid"), pk)) {
                            return true;
                        }
                    }
                }
            } else if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (refers(row, entity, pk)) {
                        return true;
                    }
                }
            } else if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())
                    && same(obj.getRaw(p.getName()), pk)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object raw, Object pk) {
        if (raw instanceof DynamicObject) {
            raw = ((DynamicObject) raw).getPkValue();
        }
        return raw != null && pk != null && raw.toString().equals(pk.toString());
    }
}
