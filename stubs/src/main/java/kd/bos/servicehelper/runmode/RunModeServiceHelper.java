/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.runmode;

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
}
