/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.metadata;

/** The type of a data entity. */
public interface IDataEntityType {
    String getName();
}
