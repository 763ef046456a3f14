/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

/**
 * The permission service's operation-rule upkeep. The stand-in stores a rule's objects only as
 * they are saved and derives no copies for extension apps, so there is no such data to clear.
 */
public class OperationRuleHelper {
    public static void clearExtAppDirtyData(String operationRuleId) {
    }
}
