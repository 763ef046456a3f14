/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.entity.datamodel.IListModel;

/** A list's view: its selected rows and the filters of its filter controls. */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ControlFilters getControlFilters();
    IListModel getListModel();

    String getBillFormId();
}
