/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/** The columns a list is about to show; plug-ins may hide some or add their own. */
public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<ListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<ListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    /** The columns, as the caller names their type. */
    @SuppressWarnings("unchecked")
    public <T extends IListColumn> List<T> getListColumns() {
        return (List<T>) listColumns;
    }
}
