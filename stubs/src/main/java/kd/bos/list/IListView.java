/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.entity.filter.ControlFilters;

/** A list page. */
public interface IListView extends IFormView {
    IListModel getListModel();

    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    ControlFilters getControlFilters();
}
