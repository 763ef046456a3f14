/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.resource;

/** Resource texts: the stand-in holds the one language the code is written in. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** A text known only by its resource id: the stand-in has no resource files, so the id and the arguments. */
    public static String getKDString(String resourceId, String systemType, Object... args) {
        StringBuilder sb = new StringBuilder(resourceId);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new kd.bos.dataentity.entity.LocaleString(loadKDString(text, resourceId, systemType));
    }
}
