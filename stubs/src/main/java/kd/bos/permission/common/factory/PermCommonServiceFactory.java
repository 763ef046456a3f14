/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.common.factory;

import kd.bos.permission.common.service.PermCommonService;

public class PermCommonServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == PermCommonService.class) {
            return (T) new PermCommonService();
        }
        throw new IllegalArgumentException("no permission service " + type.getName());
    }
}
