/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.FormRuntime;

/** The current session's open views. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : FormRuntime.getView(pageId);
    }
}
