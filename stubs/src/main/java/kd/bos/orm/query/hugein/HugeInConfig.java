/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm.query.hugein;

/** Settings of large "in" lists: set through the system properties security.hugein.enable and security.hugein.threshold. */
public class HugeInConfig {
    public static boolean isEnableOpt() {
        return Boolean.parseBoolean(System.getProperty("security.hugein.enable", "true"));
    }

    public static int inThreshold() {
        return Integer.parseInt(System.getProperty("security.hugein.threshold", "1000"));
    }
}
