/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.runmode;

/** The run mode's blacklist of entities of an app: none here. */
public class RunModeServiceHelper {
    public static String getEntityNumFromBlacklist(String appNumber) {
        return System.getProperty("runmode.blacklist." + appNumber, "");
    }
}
