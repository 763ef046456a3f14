/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

/** A field whose value names an entity type; the items of its companion field are of that type. */
public class ItemClassTypeProp extends TextProp {
    private MainEntityType itemType;

    public MainEntityType getItemType() {
        return itemType;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }
}
