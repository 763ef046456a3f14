/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {
    String getKey();

}
