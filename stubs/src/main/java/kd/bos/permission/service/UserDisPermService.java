/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectDisPermAfterSaveReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.user.UserFuncDim;

/** The permissions denied to users (perm_direct_disperm). */
public class UserDisPermService extends AbstractUserFuncPermService {
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserFuncDimReq req) {
        return userFuncDims("perm_direct_disperm", req);
    }

    /** After the rows are saved: the permission log of the denials added. */
    public void afterMainEntitySave(UserDirectDisPermAfterSaveReq req) {
        Set<String> ids = new TreeSet<>();
        if (req.getAddUserUFDMap() != null) {
            req.getAddUserUFDMap().values().forEach(s -> s.forEach(d -> ids.add(d.getId())));
        }
        PermLogService.write(req.getPermLogReq(), ids);
    }
}
