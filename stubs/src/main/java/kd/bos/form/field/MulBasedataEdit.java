/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

/** The edit of a multi-select reference field. */
public class MulBasedataEdit extends BasedataEdit {
}
