/*
 * The user list beside a user-group tree: the tree shows the groups of the standard chosen in
 * "usrgrpstd", a click on a node keeps it under focusNodeId in the page cache and reloads the list,
 * whose rows UserDataProvider narrows to the users of the focused group ("chkincludechild" takes
 * in the groups below it). setSearchEvent focuses the first group whose name or number holds the
 * searched text.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.formplugin.plugin.dataprovider.UserDataProvider;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserGroupTemplateTreePlugin extends AbstractListPlugin implements TreeNodeClickListener {
    /**
     * Id that afterCreateNewData and propertyChanged pass to UserGroupService.initTree as the
     * tree's root. afterCreateNewData also stores it under focusNodeId so the first list load
     * starts from it. Its part before the first "-" is not a number, so find never matches it to a
     * group id.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String TREEVIEW = "treeview";
    private static final String FOCUS_NODE_ID = "focusNodeId";
    /**
     * Copied into the page cache only when the caller passed this custom parameter, so an absent
     * parameter leaves no key at all.
     */
    private static final String NEED_CHECK_ADMIN = "need_check_admin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getControl(TREEVIEW);
        tree.addTreeNodeClickListener(this);
        Search search = this.getControl("searchap");
        if (search != null) {
            // getUsrGrpStd runs inside the lambda, so each Enter searches the standard selected at
            // that moment, not the one selected when the listener was registered.
            search.addEnterListener(k -> setSearchEvent(k, tree, getUsrGrpStd()));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object needCheckAdmin = this.getView().getFormShowParameter().getCustomParam(NEED_CHECK_ADMIN);
        if (needCheckAdmin != null) {
            this.getPageCache().put(NEED_CHECK_ADMIN, String.valueOf(needCheckAdmin));
        }
        ComboEdit comboEdit = this.getControl("usrgrpstd");
        comboEdit.setComboItems(UserGroupService.getAllUsrGrpStd());
        // The default standard is set between beginInit and endInit, so the property change is not
        // handled and the tree is built once, by the next line, rather than twice.
        this.getModel().beginInit();
        this.getModel().setValue("usrgrpstd", String.valueOf(PermHelperConst.NOTCLASSIFY_STDID));
        this.getModel().endInit();
        UserGroupService.initTree(this.getControl(TREEVIEW), ID_ROOTNODE, PermHelperConst.NOTCLASSIFY_STDID);
        this.getPageCache().put(FOCUS_NODE_ID, ID_ROOTNODE);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider gets the page cache and the tree instead of a fixed group, so each refresh
        // reads whatever node was last stored under focusNodeId.
        args.setListDataProvider(new UserDataProvider(this.getPageCache(), this.getView(), this.getModel(),
                this.getControl(TREEVIEW)));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        this.getPageCache().put(FOCUS_NODE_ID, String.valueOf(e.getNodeId()));
        refreshList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("usrgrpstd".equals(name)) {
            TreeView tree = this.getControl(TREEVIEW);
            UserGroupService.initTree(tree, ID_ROOTNODE, getUsrGrpStd());
            // After the rebuild, the root of the new tree is clicked so the focus leaves a node
            // that belonged to the previous standard.
            tree.treeNodeClick("", ID_ROOTNODE);
        } else if ("chkincludechild".equals(name)) {
            refreshList();
        }
    }

    private Long getUsrGrpStd() {
        Object usrGrpStd = this.getModel().getValue("usrgrpstd");
        // For example, null or "" gives NOTCLASSIFY_STDID and "12" gives 12L. A value that is not
        // a whole number makes Long.valueOf throw NumberFormatException.
        return usrGrpStd == null || String.valueOf(usrGrpStd).isEmpty()
                ? PermHelperConst.NOTCLASSIFY_STDID : Long.valueOf(String.valueOf(usrGrpStd));
    }

    private void refreshList() {
        BillList billList = this.getControl("billlistap");
        // Rows picked under the previous group are unselected before the list reloads for the new
        // one.
        billList.clearSelection();
        billList.refresh();
    }

    /** Focuses the first group of the standard whose name or number holds the searched text. */
    public static void setSearchEvent(SearchEnterEvent e, TreeView tree, Long usrGrpStd) {
        String text = e.getText();
        // Blank or whitespace-only text returns without moving the focus.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        // The trimmed text is matched against name or number, but only within the given standard.
        // For example, " hr " becomes "%hr%".
        QFilter filter = new QFilter("usrgrpstd", "=", usrGrpStd)
                .and(new QFilter("name", "like", "%" + text.trim() + "%").or("number", "like", "%" + text.trim() + "%"));
        // Ordered by number, so the matching group with the lowest number that is also in the tree
        // wins.
        List<DynamicObject> groups = QueryServiceHelper.query("bos_usrgrp", "id", new QFilter[]{filter}, "number");
        for (DynamicObject group : groups) {
            // Matching groups that have no node in the tree are skipped. The loop stops at the
            // first one that has a node.
            TreeNode node = find(tree, String.valueOf(group.getLong("id")));
            if (node != null) {
                tree.focusNode(node);
                tree.treeNodeClick(node.getParentid(), node.getId());
                return;
            }
        }
    }

    /**
     * Searches the roots in order and returns the first hit, or null when no root holds the group.
     */
    private static TreeNode find(TreeView tree, String groupId) {
        for (TreeNode root : tree.getRoots()) {
            TreeNode node = find(root, groupId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    private static TreeNode find(TreeNode node, String groupId) {
        // Only the part of the node id before the first "-" is compared. For example, a node id
        // "123-4" matches group "123", and an id without "-" is compared whole.
        if (node.getId() != null && node.getId().split("-")[0].equals(groupId)) {
            return node;
        }
        // A node whose children are null is treated as a leaf.
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = find(child, groupId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
