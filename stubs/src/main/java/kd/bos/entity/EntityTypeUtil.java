/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FieldName;

/** Helpers of entity types. */
public class EntityTypeUtil {
    /** The field of the path in the entity, with its caption; null where the entity has no such field. */
    public static FieldName getORMFieldName(String fieldName, MainEntityType type) {
        IDataEntityProperty p = type == null ? null : type.getProperty(fieldName.split("\\.")[0]);
        return p == null ? null : new FieldName(fieldName, p.getDisplayName());
    }
}
