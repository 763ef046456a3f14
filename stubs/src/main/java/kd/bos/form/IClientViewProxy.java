/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;
import java.util.Map;
import kd.bos.form.control.AbstractGrid;

/** What a view sends to the client: actions and control method calls. */
public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);
    AbstractGrid.GridState getEntryState(String key);
}
