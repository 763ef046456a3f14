/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree control: its nodes, the focused node, the checked and expanded nodes. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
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
        for (TreeNode n : nodes) {
            TreeNode parent = find(n.getParentid());
            if (parent != null && parent != n) {
                parent.addChild(n);
            } else {
                roots.add(n);
            }
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.focusNode = null;
        treeState.checkedNodes.clear();
        treeState.expandedNodes.clear();
    }

    /** Opens a node: where it is shown without children yet, the query listeners load them. */
    public void expand(String nodeId) {
        treeState.expandedNodes.add(nodeId);
        TreeNode n = find(nodeId);
        if (n != null) {
            n.setIsOpened(true);
        }
        if (n != null && (n.getChildren() == null || n.getChildren().isEmpty())) {
            queryChildren(n.getParentid(), nodeId);
        }
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new LinkedHashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodes.removeIf(m -> nodeIds.contains(String.valueOf(m.get("id"))));
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    /** The node of the id anywhere in the tree, or null. */
    public TreeNode find(String nodeId) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(nodeId);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /** The user clicks a node: it takes the focus and the click listeners hear it. */
    public void clickNode(String nodeId) {
        TreeNode n = find(nodeId);
        focusNode(n != null ? n : new TreeNode(null, nodeId, nodeId));
        TreeNodeEvent e = new TreeNodeEvent(this, n == null ? null : n.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).refilter();
        }
    }

    /** The user expands a node: the query listeners fill its children, where none are loaded yet. */
    public void expandNode(String nodeId) {
        if (find(nodeId) != null) {
            expand(nodeId);
            return;
        }
        treeState.expandedNodes.add(nodeId);
        queryChildren(null, nodeId);
    }

    /** The user ticks a node. */
    public void checkNode(String nodeId) {
        TreeNode n = find(nodeId);
        treeState.check(n != null ? n : new TreeNode(null, nodeId, nodeId));
    }

    /** The state the client reports: the focused node, the checked and the expanded nodes. */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private final List<Map<String, Object>> checkedNodes = new ArrayList<>();
        private final Set<String> expandedNodes = new LinkedHashSet<>();

        void check(TreeNode n) {
            for (Map<String, Object> m : checkedNodes) {
                if (n.getId().equals(m.get("id"))) {
                    return;
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", n.getId());
            m.put("parentid", n.getParentid());
            m.put("text", n.getText());
            checkedNodes.add(m);
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return checkedNodes;
        }

        /** The nodes the user selected: those ticked. */
        public List<String> getSelectedNodeId() {
            return getCheckedNodeIds();
        }

        /** The nodes the user selected (those ticked): id, parent id and text of each. */
        public List<Map<String, Object>> getSelectedNodes() {
            return getCheckedNodes();
        }

        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> m : checkedNodes) {
                ids.add(String.valueOf(m.get("id")));
            }
            return ids;
        }
    }

    /** The client clicks the node: as the user's click of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        clickNode(nodeId);
    }

    /** The user clicks a node. */
    public void click(String nodeId) {
        clickNode(nodeId);
    }

    private void queryChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** The client asks for a node's children: as the user's expanding of it. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expandNode(nodeId);
    }
}
