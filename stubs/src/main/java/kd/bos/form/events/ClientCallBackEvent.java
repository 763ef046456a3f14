/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

import java.util.EventObject;

/** The client calls back a name the plug-in asked for. */
public class ClientCallBackEvent extends EventObject {
    private final String name;
    private final Object params;

    public ClientCallBackEvent(Object source, String name, Object params) {
        super(source);
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Object getParams() {
        return params;
    }
}
