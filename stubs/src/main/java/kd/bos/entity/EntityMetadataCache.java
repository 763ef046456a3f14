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

    /**
     * The entity of a design id (t_meta_mainentityinfo), or of a form id where no entity has that
     * design id; a fault where there is none.
     */
    public static MainEntityType getDataEntityTypeById(String entityId) {
        String number = kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fid from t_meta_mainentityinfo where fdentityid = ?",
                new Object[]{entityId}, rs -> rs.next() ? rs.getString(1) : null);
        MainEntityType type = getDataEntityType(number == null ? entityId : number);
        if (type == null) {
            throw new IllegalStateException("no metadata for the entity of id " + entityId);
        }
        return type;
    }

    /** The entity's operations from its metadata: key, type and name ({"zh_CN": name}). */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entityNumber) {
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        FormMetadata meta = FormMetadata.get(entityNumber);
        Object ops = meta == null ? null : meta.getValue("operations");
        if (ops instanceof java.util.Map) {
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) ops).entrySet()) {
                java.util.Map<?, ?> op = (java.util.Map<?, ?>) e.getValue();
                java.util.Map<String, Object> info = new java.util.HashMap<>();
                info.put("key", String.valueOf(e.getKey()));
                info.put("type", op.get("type"));
                info.put("name", java.util.Map.of("zh_CN", op.get("name") == null ? String.valueOf(e.getKey()) : op.get("name")));
                list.add(info);
            }
        }
        return list;
    }
}
