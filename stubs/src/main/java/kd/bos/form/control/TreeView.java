/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree control; its state holds the node the user focused. */
public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }
    }

    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** Adds a node with its children: at the top, or under its parent where that is shown. */
    public void addNode(TreeNode node) {
        TreeNode parent = find(node.getParentid());
        if (parent == null) {
            roots.removeIf(r -> r.getId().equals(node.getId()));
            roots.add(node);
        } else if (parent.getChildren() == null || parent.getChildren().stream().noneMatch(c -> c.getId().equals(node.getId()))) {
            parent.addChild(node);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addNode(node);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.setFocusNodeId(null);
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node.getId());
    }

    /** Opens a node: where it has no children yet, the query listeners load them. */
    public void expand(String nodeId) {
        TreeNode node = find(nodeId);
        if (node != null && (node.getChildren() == null || node.getChildren().isEmpty())) {
            for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
                l.queryTreeNodeChildren(new TreeNodeEvent(this, node.getParentid(), nodeId));
            }
        }
    }

    /** The user clicks a node: it takes the focus and the click listeners hear it. */
    public void treeNodeClick(String nodeId) {
        TreeNode node = find(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("The tree " + getKey() + " shows no node " + nodeId);
        }
        treeState.setFocusNodeId(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
    }

    /** The node of this id shown in the tree, or null. */
    public TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }
}
