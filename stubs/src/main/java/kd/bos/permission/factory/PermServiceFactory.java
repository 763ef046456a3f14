/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.factory;

import kd.bos.mvc.form.FormView;
import java.util.Map;
import java.util.function.Supplier;
import kd.bos.permission.service.user.UserHandOverService;

/** The permission services by name (the classes of kd.bos.permission.service). */
public class PermServiceFactory {

    public static Object getService(String name) {
        Supplier<Object> service = SERVICES.get(name);
        return service != null ? service.get() : FormView.create("kd.bos.permission.service." + name);
    }
    private static final Map<String, Supplier<Object>> SERVICES = Map.of("UserHandOverService", UserHandOverService::new);
}
