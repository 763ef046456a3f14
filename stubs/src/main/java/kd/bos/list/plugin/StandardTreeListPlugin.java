/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

/** A tree list plug-in that builds its own tree and turns a node into the list's filter. */
public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    /** The tree is built when the list opens. */
    public void initializeTree(EventObject e) {
    }

    /** The user picked a node: the filter of the rows it shows. */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }
}
