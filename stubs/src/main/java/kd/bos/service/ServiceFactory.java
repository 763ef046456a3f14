/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.permission.service.scheme.EncryptSchemeService;

/** The platform's services by name. */
public class ServiceFactory {
    private static final Map<String, Supplier<Object>> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("EncryptSchemeService", EncryptSchemeService::new);
    }

    public static Object getService(String name) {
        Supplier<Object> service = SERVICES.get(name);
        if (service == null) {
            throw new IllegalArgumentException("no service " + name);
        }
        return service.get();
    }
}
