/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.util;

/** The platform's configuration: the stand-in reads it from the system properties. */
public class ConfigurationUtil {
    public static String getString(String key) {
        return System.getProperty(key);
    }
}
