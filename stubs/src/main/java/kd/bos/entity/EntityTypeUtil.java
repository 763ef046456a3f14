/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FieldName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/** Helpers of entity types. */
public class EntityTypeUtil {
    /** The field of the path in the entity, with its caption; null where the entity has no such field. */
    public static FieldName getORMFieldName(String fieldName, MainEntityType type) {
        IDataEntityProperty p = type == null ? null : type.getProperty(fieldName.split("\\.")[0]);
        return p == null ? null : new FieldName(fieldName, p.getDisplayName());
    }
    /**
     * A filter column (fieldName, caption) for each header field of the entity but its key;
     * multi-select references only where asked for.
     */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : parameter.getEntityType().getProperties()) {
            if ("id".equals(p.getName()) || p instanceof MulBasedataProp && !parameter.isNeedMulBasedataField()
                    || p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                continue;
            }
            Map<String, Object> column = new HashMap<>();
            column.put("fieldName", p.getName());
            column.put("caption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            columns.add(column);
        }
        return columns;
    }
}
