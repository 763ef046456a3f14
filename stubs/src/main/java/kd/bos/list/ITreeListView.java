/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import kd.bos.form.control.TreeView;

/** The view of a tree list: a list with its tree. */
public interface ITreeListView extends IListView {
    TreeView getTreeView();
}
