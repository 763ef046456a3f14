/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

/** The languages of the platform. */
public enum Lang {
    zh_CN, zh_TW, en_US, vi_VN, AF, th_TH;

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
