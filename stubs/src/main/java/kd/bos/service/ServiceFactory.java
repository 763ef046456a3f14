/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.product.ProductSettingService;

/** The platform's services; the product settings' form black lists come from security.blacklist.forms[.appId]. */
public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ProductSettingService.class) {
            return (T) new ProductSettingService() {
                @Override
                public List<String> getFormBlackList() {
                    return list(System.getProperty("security.blacklist.forms", ""));
                }

                @Override
                public List<String> getFormBlackListByAppId(String appId) {
                    return list(System.getProperty("security.blacklist.forms." + appId, ""));
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName() + " here");
    }

    private static List<String> list(String value) {
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }
}
