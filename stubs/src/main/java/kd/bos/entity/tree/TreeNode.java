/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree control: its parent, id, text, whether it has children, its data and children. */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isParent;
    private Object data;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text, boolean isParent, Object data) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isParent() {
        return isParent;
    }

    public Object getData() {
        return data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** The node of this id at most the given levels down from this one, or null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (id != null && id.equals(nodeId)) {
            return this;
        }
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : new ArrayList<>(children)) {
            TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
