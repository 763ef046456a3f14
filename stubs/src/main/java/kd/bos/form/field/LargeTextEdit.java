/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

/** A large text field; its whole text is kept in the tag field "key_tag". */
public class LargeTextEdit extends TextEdit {
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
