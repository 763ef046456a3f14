/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

/** The field holding the entity a multi-type reference points at (its control type). */
public class ItemClassTypeProp extends TextProp {
    private boolean editable;

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private MainEntityType itemType;

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    private final java.util.Map<String, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> itemTypes = new java.util.LinkedHashMap<>();

    private final java.util.List<String> baseEntityIds = new java.util.ArrayList<>();

    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    /** The entity types the reference may point at, by entity. */
    public java.util.Map<String, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> getItemTypes() {
        return itemTypes;
    }

    public java.util.List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }
}
