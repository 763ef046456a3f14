/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;
import kd.bos.mvc.FormRuntime;

/** The permission caches: values kept by type and key. */
public class CacheMrg {
    public static synchronized void clearAllCache() {
        CACHE.clear();
        cleared("all permission caches");
    }

    public static void clearHasEnableOldAdmin() {
        cleared("old administrator mode flag");
    }

    private static final java.util.Map<String, java.util.Map<String, String>> CACHE = new java.util.HashMap<>();

    public static String getType4UserRoleDim() {
        return "userroledim";
    }

    public static String getType4UserDirectFunPermService() {
        return "userdirectfunpermservice";
    }

    public static String getType4CommRoleFunPermService() {
        return "commrolefunpermservice";
    }

    public static String getType4UserHasPermItems() {
        return "userhaspermitems";
    }

    public static synchronized String getCache(String type, String key) {
        java.util.Map<String, String> values = CACHE.get(type);
        return values == null ? null : values.get(key);
    }

    public static synchronized void clearCache(String type) {
        CACHE.remove(type);
    }

    public static synchronized void clearCache(String type, String key) {
        java.util.Map<String, String> values = CACHE.get(type);
        if (values != null) {
            values.remove(key);
        }
    }

    public static String getType4OperationRule() {
        return "operationrule";
    }

    public static String getType4OperationRuleObj() {
        return "operationruleobj";
    }

    public static void clearAllLocalCache() {
        cleared("local permission caches");
    }

    public static void clearType4EditingPermUserId() {
        cleared("users editing permissions");
    }

    private static void cleared(String what) {
        FormRuntime.log("cache cleared: " + what);
    }

    public static synchronized void putCache(String type, String key, String value) {
        CACHE.computeIfAbsent(type, k -> new java.util.HashMap<>()).put(key, value);
    }

    public static String getType4UserDirectFunPerm() {
        return "userdirectfunperm";
    }
}
