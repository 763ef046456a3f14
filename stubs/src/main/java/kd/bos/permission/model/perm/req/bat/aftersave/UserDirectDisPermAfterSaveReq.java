/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.UserFuncDim;

/** The user permissions an import added, by user, with the log to write. */
public class UserDirectDisPermAfterSaveReq extends PermOperationReq {
    private Map<Long, Set<UserFuncDim>> addUserUFDMap;

    public Map<Long, Set<UserFuncDim>> getAddUserUFDMap() {
        return addUserUFDMap;
    }

    public void setAddUserUFDMap(Map<Long, Set<UserFuncDim>> addUserUFDMap) {
        this.addUserUFDMap = addUserUFDMap;
    }
}
