/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

/** The view's client side: the state of its grids and the actions sent to it. */
public interface IClientViewProxy {
    AbstractGrid.GridState getEntryState(String key);

    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);
}
