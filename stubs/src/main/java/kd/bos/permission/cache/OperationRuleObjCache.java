/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

/** A permission cache; the stand-in answers from the tables and keeps nothing here. */
public class OperationRuleObjCache {
    public static void removeAllCache() {
    }
}
