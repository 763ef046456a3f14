/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** A reference to a base data object: held as the object, or as its key until it is read. */
public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : s.matches("-?\\d+") ? Long.valueOf(s) : s;
    }
}
