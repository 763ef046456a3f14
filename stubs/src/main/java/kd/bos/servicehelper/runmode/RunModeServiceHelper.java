/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.runmode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.orm.query.QFilter;

/** The run mode's blacklist of entities of an app: none here. */
public class RunModeServiceHelper {
    /** The entity numbers of the app hidden in this run mode, comma separated. */
    public static String getEntityNumFromBlacklist(String appNumber) {
        return System.getProperty("runmode.blacklist.entities." + appNumber, "");
    }

    /** The cloud ids hidden in this run mode, comma separated. */
    public static String getCloudIdsFromBlackList() {
        return System.getProperty("runmode.blacklist.clouds", "");
    }

    /** The filters with one more that leaves out the clouds of the black list. */
    public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String field) {
        return withBlacklist(filters, field, getCloudIdsFromBlackList());
    }

    /** The filters given, with one more leaving out the apps hidden in this run mode where there are any. */
    public static kd.bos.orm.query.QFilter[] getAppIdBlacklistFilters(kd.bos.orm.query.QFilter[] filters, String field) {
        return withBlacklist(filters, field, getAppIdFromBlacklist());
    }

    private static QFilter[] withBlacklist(QFilter[] filters, String field, String list) {
        List<String> ids = new ArrayList<>();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(s.trim().replace("'", ""));
            }
        }
        if (ids.isEmpty()) {
            return filters;
        }
        QFilter[] result = Arrays.copyOf(filters, filters.length + 1);
        result[filters.length] = new QFilter(field, "not in", ids);
        return result;
    }

    /** The app ids hidden in this run mode, comma separated or as an SQL list ('a','b'): the setting runmode.blacklist.apps. */
    public static String getAppIdFromBlacklist() {
        return System.getProperty("runmode.blacklist.apps", "");
    }

    /** The entity design ids hidden in this run mode, as an SQL list: the setting runmode.blacklist.entityids. */
    public static String getEntityIdFromBlacklist() {
        return System.getProperty("runmode.blacklist.entityids", "");
    }

    /** The filters given, with one more leaving out the entities hidden in this run mode where there are any. */
    public static kd.bos.orm.query.QFilter[] getEntityIdBlacklistFilters(kd.bos.orm.query.QFilter[] filters, String field) {
        return withBlacklist(filters, field, getEntityIdFromBlacklist());
    }
}
