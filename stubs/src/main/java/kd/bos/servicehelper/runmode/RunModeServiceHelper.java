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

    /** The filters with one more that leaves out the apps of the black list (security.runmode.blacklist.apps). */
    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String field) {
        return withBlacklist(filters, field, System.getProperty("security.runmode.blacklist.apps", ""));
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
}
