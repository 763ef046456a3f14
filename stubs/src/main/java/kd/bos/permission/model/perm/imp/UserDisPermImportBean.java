/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.imp;

/** A row of a user disabled-permission import: the same cells as a direct permission's. */
public class UserDisPermImportBean extends UserDirectPermImportBean {
}
