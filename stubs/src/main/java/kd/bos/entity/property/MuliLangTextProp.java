/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    /** A multi-language field starts as an empty text. */
    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue("");
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof OrmLocaleValue) {
            return value;
        }
        return new OrmLocaleValue(value == null ? "" : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString());
    }
}
