/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree control, with its children. */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isParent;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, false, null);
    }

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

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** The node of this id in this subtree, searched at most depth levels down. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean isOpened;

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text, isParent, null);
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }
}
