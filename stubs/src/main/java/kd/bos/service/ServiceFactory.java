/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import kd.bos.product.ProductSettingService;

/** The platform's services by interface. */
public class ServiceFactory {
    /** The product settings service: the blacklisted forms are settings (product.blacklist.forms, product.blacklist.forms.<app>). */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ProductSettingService.class) {
            return (T) new ProductSettingService() {
                public List<String> getFormBlackList() {
                    return csv(System.getProperty("product.blacklist.forms", ""));
                }

                public List<String> getFormBlackListByAppId(String appId) {
                    return csv(System.getProperty("product.blacklist.forms." + appId, ""));
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    private static List<String> csv(String value) {
        List<String> out = new ArrayList<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The platform's services by name. */
    public static Object getService(String name) {
        if ("EncryptSchemeService".equals(name)) {
            return new kd.bos.permission.service.scheme.EncryptSchemeService();
        }
        throw new IllegalArgumentException("no service " + name);
    }
}
