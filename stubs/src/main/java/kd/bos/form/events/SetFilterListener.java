/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

/** Gives the filter of a list control's rows. */
public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
