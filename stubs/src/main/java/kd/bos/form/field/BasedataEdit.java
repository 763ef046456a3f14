/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
    private final java.util.List<kd.bos.form.field.events.BeforeF7SelectListener> beforeF7SelectListeners = new java.util.ArrayList<>();

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The lookup list of the field is about to open: the listeners hear it; false where one cancelled it. */
    public boolean fireBeforeF7Select(kd.bos.form.FormShowParameter parameter) {
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(this, parameter);
        for (kd.bos.form.field.events.BeforeF7SelectListener l : new java.util.ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        return !e.isCancel();
    }
}
