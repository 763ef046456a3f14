/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.product.ProductSettingService;

/**
 * The platform's services. The product settings come from settings: product.form.blacklist and
 * product.form.blacklist.<appId>, comma separated.
 */
public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ProductSettingService.class) {
            return (T) new ProductSettingService() {
                @Override
                public List<String> getFormBlackList() {
                    return list("product.form.blacklist");
                }

                @Override
                public List<String> getFormBlackListByAppId(String appId) {
                    return list("product.form.blacklist." + appId);
                }
            };
        }
        throw new IllegalArgumentException("no service " + serviceClass.getName());
    }

    private static List<String> list(String key) {
        List<String> list = new ArrayList<>();
        for (String s : System.getProperty(key, "").split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }
}
