/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.resource;

/** Resource texts: the stand-in holds the one language the code is written in. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String getKDString(String text, String resourceId, Object... args) {
        return loadKDString(text, resourceId, "", args);
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new kd.bos.dataentity.entity.LocaleString(loadKDString(text, resourceId, systemType));
    }
}
