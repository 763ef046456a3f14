/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.factory;

import kd.bos.mvc.form.FormView;

/** The permission services by name (the classes of kd.bos.permission.service). */
public class PermServiceFactory {
    public static Object getService(String name) {
        return FormView.create("kd.bos.permission.service." + name);
    }
}
