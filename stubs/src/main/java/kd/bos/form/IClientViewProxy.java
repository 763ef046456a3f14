/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;
import java.util.Map;
import kd.bos.form.control.AbstractGrid;

/** The actions a page sends to the client. */
public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);
    AbstractGrid.GridState getEntryState(String key);
}
