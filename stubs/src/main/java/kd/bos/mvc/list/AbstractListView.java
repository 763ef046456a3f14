/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;

/** A list page: the text it asks the user to confirm a delete with. */
public abstract class AbstractListView extends FormView implements IListView {
    private String confirmDeleteMsg;

    protected AbstractListView(FormMetadata meta, FormShowParameter showParameter, FormView parent) {
        super(meta, showParameter, parent);
    }

    public void setConfirmDeleteMsg(String confirmDeleteMsg) {
        this.confirmDeleteMsg = confirmDeleteMsg;
    }
}
