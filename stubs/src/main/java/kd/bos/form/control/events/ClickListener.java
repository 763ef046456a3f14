/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }

    /** The control is about to be clicked; cancelling the event stops the click. */
    default void beforeClick(BeforeClickEvent evt) {
    }
}
