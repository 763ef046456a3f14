/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.factory;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.mvc.form.FormView;
import kd.bos.permission.service.user.UserHandOverService;

/** The permission services by name: those named here, else the classes of kd.bos.permission.service. */
public class PermServiceFactory {
    private static final Map<String, Supplier<Object>> SERVICES = Map.of("UserHandOverService", UserHandOverService::new);

    public static Object getService(String name) {
        Supplier<Object> service = SERVICES.get(name);
        return service != null ? service.get() : FormView.create("kd.bos.permission.service." + name);
    }
}
