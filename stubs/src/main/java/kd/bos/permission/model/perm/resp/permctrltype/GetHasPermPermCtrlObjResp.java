/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.HashSet;
import java.util.Set;

/** The objects of a control type a user holds: all of them, or those listed. */
public class GetHasPermPermCtrlObjResp {
    private boolean allObj;
    private Set<Long> objIdSet = new HashSet<>();

    public boolean isAllObj() {
        return allObj;
    }

    public void setAllObj(boolean allObj) {
        this.allObj = allObj;
    }

    public Set<Long> getObjIdSet() {
        return objIdSet;
    }
}
