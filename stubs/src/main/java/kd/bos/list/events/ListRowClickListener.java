/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list.events;

/** Hears the clicks on a list's rows. */
public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}
