/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** The lookup list a filter grid opened for a condition's values closed. */
public class FilterGridF7CloseCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;

    public FilterGridF7CloseCallBackEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
