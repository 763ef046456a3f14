/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

import java.util.EventObject;

/** A form is about to close; a plug-in may keep it open. */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
    private boolean checkDataChange = true;

    public boolean isCheckDataChange() {
        return checkDataChange;
    }
}
