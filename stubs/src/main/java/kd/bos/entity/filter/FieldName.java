/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

/** A field path of an entity and its caption. */
public class FieldName {
    private final String fieldName;
    private final LocaleString fieldCaption;

    public FieldName(String fieldName, LocaleString fieldCaption) {
        this.fieldName = fieldName;
        this.fieldCaption = fieldCaption;
    }

    public LocaleString getFieldCaption() {
        return fieldCaption;
    }
}
