/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** The user clicked a row of a list: the rows selected after the click, and the row clicked where known. */
public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient ListSelectedRowCollection listSelectedRowCollection;
    private final transient ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows, ListSelectedRow current) {
        super(source);
        this.listSelectedRowCollection = rows;
        this.currentListSelectedRow = current;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) {
        this(source, rows, null);
    }
}
