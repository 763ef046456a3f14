/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm;

import kd.bos.lang.Lang;

/** Hints for the next query: the language multi-language fields are read in (one language here). */
public class ORMHint {
    private Lang lang;

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
