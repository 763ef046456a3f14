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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user clicks the field: the lookup list of the referenced entity opens, its current values selected. */
    @Override
    public void click() {
        super.click();
        IDataEntityProperty prop = getView().getModel().getDataEntity().getDynamicObjectType().getProperty(getKey());
        if (!(prop instanceof BasedataProp) && !(prop instanceof MulBasedataProp)) {
            return;
        }
        String entity = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId()
                : ((BasedataProp) prop).getBaseEntityId();
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, prop instanceof MulBasedataProp);
        Object value = getView().getModel().getValue(getKey());
        List<Object> selected = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                selected.add(row.get("fbasedataid_id"));
            }
        } else if (value instanceof DynamicObject) {
            selected.add(((DynamicObject) value).getPkValue());
        }
        p.setSelectedRows(selected.toArray());
        BeforeF7SelectEvent e = beforeF7Select(p);
        if (e.isCancel()) {
            return;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        if (qFilter != null) {
            p.getListFilterParameter().getQFilters().add(qFilter);
        }
        p.setCloseCallBack(new CloseCallBack((String) null, getKey()));
        getView().showForm(p);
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

    /** The lookup list closed: the rows it returned become the field's value. */
    public void closedF7(Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        Object[] pks = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
        boolean multi = getView().getModel().getDataEntity().getDynamicObjectType().getProperty(getKey()) instanceof MulBasedataProp;
        getView().getModel().setValue(getKey(), multi ? pks : pks.length == 0 ? null : pks[0]);
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, (ListSelectedRowCollection) returnData);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7Listeners)) {
            l.afterF7Select(e);
        }
    }

    private final List<AfterF7SelectListener> afterF7Listeners = new ArrayList<>();

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7Listeners.add(listener);
    }
}
