/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.runmode;

/** The run mode's blacklists (settings runmode.blacklist.entities.<app>, runmode.blacklist.clouds). */
public class RunModeServiceHelper {
    /** The entity numbers of the app hidden in this run mode, comma separated. */
    public static String getEntityNumFromBlacklist(String appNumber) {
        return System.getProperty("runmode.blacklist.entities." + appNumber, "");
    }

    /** The cloud ids hidden in this run mode, comma separated. */
    public static String getCloudIdsFromBlackList() {
        return System.getProperty("runmode.blacklist.clouds", "");
    }

    /** The app ids hidden in this run mode, as an SQL list ('a','b'): the setting runmode.blacklist.apps. */
    public static String getAppIdFromBlacklist() {
        return System.getProperty("runmode.blacklist.apps", "");
    }

    /** The entity design ids hidden in this run mode, as an SQL list: the setting runmode.blacklist.entityids. */
    public static String getEntityIdFromBlacklist() {
        return System.getProperty("runmode.blacklist.entityids", "");
    }

    /** The filters given, with one more leaving out the apps hidden in this run mode where there are any. */
    public static kd.bos.orm.query.QFilter[] getAppIdBlacklistFilters(kd.bos.orm.query.QFilter[] filters, String field) {
        return withNotIn(filters, field, getAppIdFromBlacklist());
    }

    /** The filters given, with one more leaving out the entities hidden in this run mode where there are any. */
    public static kd.bos.orm.query.QFilter[] getEntityIdBlacklistFilters(kd.bos.orm.query.QFilter[] filters, String field) {
        return withNotIn(filters, field, getEntityIdFromBlacklist());
    }

    private static kd.bos.orm.query.QFilter[] withNotIn(kd.bos.orm.query.QFilter[] filters, String field, String sqlList) {
        java.util.Set<String> ids = kd.bos.permission.cache.util.StrUtil.extractQuotedItemsToSet(sqlList);
        if (ids.isEmpty()) {
            return filters;
        }
        kd.bos.orm.query.QFilter[] out = java.util.Arrays.copyOf(filters, filters.length + 1);
        out[filters.length] = new kd.bos.orm.query.QFilter(field, "not in", ids);
        return out;
    }
}
