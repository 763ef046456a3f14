/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements kd.bos.form.control.events.SearchEnterListener {
    /** The user searches the list's tree. */
    @Override
    public void search(kd.bos.form.control.events.SearchEnterEvent evt) {
    }
}
