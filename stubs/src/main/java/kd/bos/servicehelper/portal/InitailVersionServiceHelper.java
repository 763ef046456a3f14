/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.portal;

/** The product's initial version: the setting security.initialVersion (a number, 0 where unset). */
public class InitailVersionServiceHelper {
    public static boolean isInitailVersion(int version) {
        return Integer.parseInt(System.getProperty("security.initialVersion", "0")) == version;
    }
}
