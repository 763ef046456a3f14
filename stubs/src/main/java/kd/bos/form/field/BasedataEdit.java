/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    public String getFieldKey() {
        return getKey();
    }
    private final java.util.List<kd.bos.form.field.events.BeforeF7SelectListener> f7Listeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.field.events.BeforeQuickAddNewListener> quickAddListeners = new java.util.ArrayList<>();
    private kd.bos.orm.query.QFilter qFilter;

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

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

    @Override
    public void click() {
        super.click();
        if (f7Listeners.isEmpty()) {
            return;
        }
        IDataEntityProperty prop = getView().getModel().getDataEntity().getDynamicObjectType().getProperty(getKey());
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId()
                : ((BasedataProp) prop).getBaseEntityId());
        lsp.setLookUp(true);
        lsp.setMultiSelect(this instanceof MulBasedataEdit);
        lsp.setCloseCallBack(new CloseCallBack(BasedataEdit.class.getName(), getKey()));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            getView().showForm(lsp);
        }
    }

    /** The lookup list closed: the rows it returned become the value. */
    public void setF7Returned(Object data) {
        if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        Object[] pks = ((ListSelectedRowCollection) data).getPrimaryKeyValues();
        getView().getModel().setValue(getKey(), this instanceof MulBasedataEdit ? pks : pks[0]);
    }
}
