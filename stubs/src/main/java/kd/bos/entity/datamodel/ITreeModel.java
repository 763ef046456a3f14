/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel;

/** The model of a tree list's tree: the entity its nodes come from. */
public interface ITreeModel {
    String getGroupEntityId();
}
