/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/** A row of an import was put into the form's model; a plug-in may refuse it with messages. */
public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public void addCancelMessage(int rowIndex, int columnIndex, String message) {
        cancelMessages.add("[" + rowIndex + "," + columnIndex + "] " + message);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
