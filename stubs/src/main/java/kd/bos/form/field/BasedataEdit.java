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
    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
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
        BeforeF7SelectEvent e = beforeF7Select(lsp);
        if (!e.isCancel()) {
            lsp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            getView().showForm(lsp);
        }
    }

    private final java.util.List<kd.bos.form.field.events.BeforeF7SelectListener> f7Listeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.field.events.BeforeQuickAddNewListener> quickAddListeners = new java.util.ArrayList<>();
    private kd.bos.orm.query.QFilter qFilter;

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener listener) {
        quickAddListeners.add(listener);
    }

    /** The filter of the lookup list. */
    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    /** The lookup list about to open: the listeners may filter it or cancel it. */
    public kd.bos.form.field.events.BeforeF7SelectEvent beforeF7Select(kd.bos.form.FormShowParameter parameter) {
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(this, parameter);
        for (kd.bos.form.field.events.BeforeF7SelectListener l : new java.util.ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }
    public String getFieldKey() {
        return getKey();
    }
}
