/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.ListSelectedRow;

/** Opens the list of an entity; a lookup list returns the rows the user picks. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    private boolean f7ClickByFilter;

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    private final List<String> custPlugins = new ArrayList<>();

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** The keys of the rows the list opens with selected. */
    public void setSelectedRows(Object[] selectedRows) {
        listSelectedRowCollection.clear();
        for (Object pk : selectedRows) {
            listSelectedRowCollection.add(new ListSelectedRow(pk));
        }
    }

    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    /** The rows shown selected when the list opens. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }
}
