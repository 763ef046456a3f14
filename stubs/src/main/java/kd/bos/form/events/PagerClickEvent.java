/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

import java.util.EventObject;

/** The user turned a list's page. */
public class PagerClickEvent extends EventObject {
    public PagerClickEvent(Object source) {
        super(source);
    }
}
