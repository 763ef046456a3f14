/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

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
}
