/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tree list's node is refreshed: its children are read again. */
public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    private transient java.util.List<kd.bos.entity.tree.TreeNode> childNodes;

    /** The node's children, where a plug-in supplies them. */
    public void setChildNodes(java.util.List<kd.bos.entity.tree.TreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}
