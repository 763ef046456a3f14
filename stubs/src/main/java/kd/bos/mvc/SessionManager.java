/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc;

import kd.bos.form.IFormView;

/** The user's session: its open pages by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with that id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return FormRuntime.getView(pageId);
    }
}
