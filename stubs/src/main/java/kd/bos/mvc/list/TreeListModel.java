/*
 * Stand-in for the form platform's tree-list model, which cannot be had here: the tree of a tree
 * list, read from the stored groups its entity names, through the filter and order the plug-ins
 * set when a node is refreshed.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final String groupEntityId;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(String groupEntityId) {
        this.groupEntityId = groupEntityId;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public void setQueryParas(Map<String, Object> queryParas) {
        this.queryParas = queryParas;
    }

    /** A refresh starts from no filter and no order. */
    void reset() {
        treeFilter.clear();
        queryParas = new HashMap<>();
    }

    /** The stored groups the tree shows: those the filter lets through, in the order asked. */
    List<DynamicObject> queryGroups() {
        Object order = queryParas == null ? null : queryParas.get("order");
        return DataStore.get().queryRows(groupEntityId, "id,number,name,parent,longnumber", treeFilter.toArray(new QFilter[0]),
                order == null ? null : order.toString(), -1, false);
    }

    private kd.bos.entity.tree.TreeNode root;
    private Object currentNodeId;

    /** The root a plug-in builds its tree under. */
    @Override
    public kd.bos.entity.tree.TreeNode createRootNode() {
        kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode("", "root", kd.bos.dataentity.resource.ResManager
                .loadKDString("全部", "TreeListModel_0", "bos-mvc"), true);
        node.setIsOpened(true);
        return node;
    }

    @Override
    public kd.bos.entity.tree.TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(kd.bos.entity.tree.TreeNode root) {
        this.root = root;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }
}
