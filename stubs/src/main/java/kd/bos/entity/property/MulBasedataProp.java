/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** A multi-select reference: an entry whose rows hold the referenced object in "fbasedataid". */
public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** A value given for the field (rows, objects or keys, as a collection, an array or a comma list) as its rows. */
    public List<DynamicObject> toRows(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Iterable) {
            ((Iterable<?>) value).forEach(items::add);
        } else if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value != null && !value.toString().trim().isEmpty()) {
            items.addAll(Arrays.asList(value.toString().split(",")));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == getItemType()) {
                rows.add((DynamicObject) item);
            } else {
                DynamicObject row = new DynamicObject(getItemType());
                row.set("fbasedataid", item instanceof String ? ((String) item).trim() : item);
                rows.add(row);
            }
        }
        return rows;
    }
}
