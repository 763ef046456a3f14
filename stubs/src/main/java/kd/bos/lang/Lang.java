/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.lang;

/** The languages of the platform. */
public enum Lang {
    zh_CN, zh_TW, en_US
}
