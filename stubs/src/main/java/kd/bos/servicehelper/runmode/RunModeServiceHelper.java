/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.runmode;

/** The run mode's black list of an app: the system property security.runmode.blacklist.<appNumber>, as 'a','b'. */
public class RunModeServiceHelper {
    public static String getEntityNumFromBlacklist(String appNumber) {
        return System.getProperty("security.runmode.blacklist." + appNumber, "");
    }
}
