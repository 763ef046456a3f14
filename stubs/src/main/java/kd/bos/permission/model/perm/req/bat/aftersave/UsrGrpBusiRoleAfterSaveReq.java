/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

/** The user-group business roles an import saved, with the log to write. */
public class UsrGrpBusiRoleAfterSaveReq extends PermOperationReq {
}
