/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.lang;

/** The languages of the platform. */
public enum Lang {

    zh_CN, en_US, zh_TW, vi_VN, AF, th_TH;

    /** The Java locale of the language. */
    public java.util.Locale getLocale() {
        return java.util.Locale.forLanguageTag(name().replace('_', '-'));
    }

    /** The current user's language: the setting kd.lang, else zh_CN. */
    public static Lang get() {
        return Lang.valueOf(System.getProperty("kd.lang", "zh_CN"));
    }
}
