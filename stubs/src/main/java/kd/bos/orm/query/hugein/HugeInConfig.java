/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm.query.hugein;

/** Whether large "in" lists are run another way, and from which size: here they run as written. */
public class HugeInConfig {
    public static boolean isEnableOpt() {
        return Boolean.parseBoolean(System.getProperty("orm.hugein.enable", "true"));
    }

    public static int inThreshold() {
        return Integer.parseInt(System.getProperty("orm.hugein.threshold", "1000"));
    }
}
