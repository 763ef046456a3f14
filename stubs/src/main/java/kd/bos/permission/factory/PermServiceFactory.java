/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.factory;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.permission.service.user.UserHandOverService;

/** The permission services, by name. */
public class PermServiceFactory {
    private static final Map<String, Supplier<Object>> SERVICES = Map.of("UserHandOverService", UserHandOverService::new);

    public static Object getService(String name) {
        Supplier<Object> service = SERVICES.get(name);
        if (service == null) {
            throw new IllegalArgumentException("no permission service " + name);
        }
        return service.get();
    }
}
