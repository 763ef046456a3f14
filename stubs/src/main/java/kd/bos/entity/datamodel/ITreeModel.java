/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/** The model of a tree list's tree: its root and the node the list shows the rows of. */
public interface ITreeModel {

    TreeNode createRootNode();

    TreeNode getRoot();

    void setRoot(TreeNode root);


    void setCurrentNodeId(Object nodeId);
}
