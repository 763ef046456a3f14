/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

/** An entry grid whose rows form a tree (id, pid). */
public class TreeEntryGrid extends EntryGrid {
}
