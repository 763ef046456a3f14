/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.util;

import kd.bos.permission.service.PermissionServiceImpl;

public class PermissionServiceImplFactory {
    public static Object getImpl(String type) {
        return new PermissionServiceImpl();
    }
}
