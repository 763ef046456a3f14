/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

import java.util.EventObject;

/** The user turned a list's page. */
public class PagerClickEvent extends EventObject {

    public PagerClickEvent(Object source) {
        this(source, 0);
    }
    private static final long serialVersionUID = 1L;
    private final int pageIndex;

    public PagerClickEvent(Object source, int pageIndex) {
        super(source);
        this.pageIndex = pageIndex;
    }
}
