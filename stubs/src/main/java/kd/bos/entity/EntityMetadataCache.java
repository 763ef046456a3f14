/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.metadata.FormMetadata;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadataCache {
    /** The entity's type from its metadata, or null where the entity has none. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        FormMetadata meta = FormMetadata.get(entityNumber);
        if (meta == null) {
            return null;
        }
        FormMetadata entity = FormMetadata.get(meta.getEntityId());
        return (entity == null ? meta : entity).getDataType();
    }

    /** The permission items of the entity (t_perm_functionperm). */
    public static java.util.Set<String> getPermissionItems(String entityNumber) {
        java.util.Set<String> items = new java.util.LinkedHashSet<>();
        kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "select fpermitemid from t_perm_functionperm where fentitytypeid = ?",
                new Object[]{entityNumber}, rs -> {
                    while (rs.next()) {
                        items.add(rs.getString(1));
                    }
                    return null;
                });
        return items;
    }

    /** The entity type of a form, by the form's id. */
    public static MainEntityType getDataEntityTypeById(String formId) {
        return getDataEntityType(formId);
    }

    /** The operations of an entity, each as its key, name and type. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        List<Map<String, Object>> list = new ArrayList<>();
        FormMetadata meta = FormMetadata.get(entityNumber);
        Object ops = meta == null ? null : meta.getValue("operations");
        if (ops instanceof Map) {
            ((Map<?, ?>) ops).forEach((k, v) -> {
                Map<String, Object> op = new LinkedHashMap<>();
                op.put("key", k);
                op.put("name", ((Map<?, ?>) v).get("name"));
                op.put("type", ((Map<?, ?>) v).get("type"));
                list.add(op);
            });
        }
        return list;
    }
}
