/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** An import into a form begins. */
public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
