/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }

    /** A click about to happen; the listener may cancel it. */
    default void beforeClick(BeforeClickEvent evt) {
    }
}
