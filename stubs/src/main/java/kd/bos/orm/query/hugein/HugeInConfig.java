/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm.query.hugein;

/** How the ORM runs an "in" of many values: settings orm.hugein.enable (default true), orm.hugein.threshold (default 1000). */
public class HugeInConfig {
    public static boolean isEnableOpt() {
        return Boolean.parseBoolean(System.getProperty("orm.hugein.enable", "true"));
    }

    public static int inThreshold() {
        return Integer.parseInt(System.getProperty("orm.hugein.threshold", "1000"));
    }
}
