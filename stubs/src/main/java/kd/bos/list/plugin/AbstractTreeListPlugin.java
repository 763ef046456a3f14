/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements kd.bos.form.control.events.SearchEnterListener {
    /** The user searches the list's tree. */
    @Override
    public void search(kd.bos.form.control.events.SearchEnterEvent evt) {
    }
    /** A node of the list's tree is refreshed; the tree model's filter and order then read its children. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** The model of the list's tree. */
    public ITreeModel getTreeModel() {
        return getView() instanceof ListView ? ((ListView) getView()).getTreeModel() : null;
    }
}
