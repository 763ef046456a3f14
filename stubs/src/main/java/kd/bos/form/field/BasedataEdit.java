/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
    public String getFieldKey() {
        return getKey();
    }
}
