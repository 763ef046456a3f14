/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

/** A multi-select reference field: its lookup list returns several rows. */
public class MulBasedataEdit extends BasedataEdit {

}
