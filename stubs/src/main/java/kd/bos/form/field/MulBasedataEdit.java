/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

/** A multi-select base-data field's edit control. */
public class MulBasedataEdit extends BasedataEdit {
    private boolean isOrgBaseAdmin;

    /** The lookup lists the organisations an administrator may work on. */
    public void setIsOrgBaseAdmin(boolean isOrgBaseAdmin) {
        this.isOrgBaseAdmin = isOrgBaseAdmin;
    }
}
