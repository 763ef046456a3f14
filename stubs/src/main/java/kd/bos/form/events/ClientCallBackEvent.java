/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

import java.util.EventObject;

/** The client calls the page back under a name the page gave it. */
public class ClientCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        this(source, name, null);
    }

    public String getName() {
        return name;
    }
    private final Object params;

    public ClientCallBackEvent(Object source, String name, Object params) {
        super(source);
        this.name = name;
        this.params = params;
    }
}
