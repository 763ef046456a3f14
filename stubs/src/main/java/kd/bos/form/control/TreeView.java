/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree: its nodes, the focused, selected and checked ones, and its click listeners. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private TreeNode focus;

    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        if (parent != null && parent != node) {
            if (parent.getChildren() == null || !parent.getChildren().contains(node)) {
                parent.addChild(node);
            }
        } else {
            roots.removeIf(r -> r.getId() != null && r.getId().equals(node.getId()));
            roots.add(node);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addNode(node);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
        selected.clear();
        focus = null;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode getNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public void expand(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public void checkNodes(List<String> nodeIds) {
        checked.addAll(nodeIds);
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
        selected.removeAll(nodeIds);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks a node: it becomes the selected node, then as treeNodeClick. */
    public void click(String nodeId) {
        TreeNode node = getNode(nodeId);
        selected.clear();
        selected.add(nodeId);
        treeNodeClick(node == null ? "" : node.getParentid(), nodeId);
    }

    /** A click on a node: it becomes the focused node and the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = getNode(nodeId);
        focus = node != null ? node : new TreeNode(parentId, nodeId, null);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The user ticks nodes: they become the checked and selected nodes. */
    public void select(List<String> nodeIds) {
        selected.clear();
        selected.addAll(nodeIds);
        checked.addAll(nodeIds);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** What the user has focused, selected and checked. */
    public class TreeState {
        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        public Map<String, Object> getFocusNode() {
            return focus == null ? null : describe(focus);
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return describe(selected);
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return describe(checked);
        }

        private List<Map<String, Object>> describe(Set<String> ids) {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : ids) {
                TreeNode node = getNode(id);
                nodes.add(node == null ? Map.of("id", id) : describe(node));
            }
            return nodes;
        }

        private Map<String, Object> describe(TreeNode node) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", node.getId());
            map.put("parentid", node.getParentid());
            map.put("text", node.getText());
            return map;
        }
    }
}
