/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.runmode;

/** The run mode's blacklist of an app's entities, from the setting runmode.blacklist.<appNumber> ('a','b'). */
public class RunModeServiceHelper {
    public static String getEntityNumFromBlacklist(String appNumber) {
        return System.getProperty("runmode.blacklist." + appNumber, "");
    }
}
