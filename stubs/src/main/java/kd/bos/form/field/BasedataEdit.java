/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user opens the field's lookup: the list of its entity, narrowed by the listeners. */
    @Override
    public void click() {
        super.click();
        IDataEntityProperty p = getView().getModel().getDataEntity().getDynamicObjectType().getProperty(getKey());
        if (!(p instanceof BasedataProp)) {
            return;
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(((BasedataProp) p).getBaseEntityId(), false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            lsp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            getView().showForm(lsp);
        }
    }
}
