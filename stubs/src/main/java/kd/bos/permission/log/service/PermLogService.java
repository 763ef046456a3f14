/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.service;

/** The business types of the permission log, named by their keys. */
public class PermLogService {
    public static String getPermLogBusiType(String key) {
        return key;
    }
}
