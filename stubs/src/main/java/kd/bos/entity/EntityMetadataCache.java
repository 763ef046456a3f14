/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.metadata.FormMetadata;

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
}
