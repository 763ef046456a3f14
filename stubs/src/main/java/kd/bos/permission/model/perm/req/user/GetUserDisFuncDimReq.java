/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.user;

import java.util.Set;
import java.util.HashSet;

/** Asks for the stored disabled function permissions of users, as GetUserFuncDimReq does. */
public class GetUserDisFuncDimReq extends GetUserFuncDimReq {
    private int returnType;

    public GetUserDisFuncDimReq() {
    }

    public GetUserDisFuncDimReq(Integer keyType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumSet,
                                Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet,
                                Set<String> permItemNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> dimNumSet) {
        super(keyType, mainIdSet, userIdSet, userNumSet, appIdSet, appNumSet, entNumSet, permItemIdSet, permItemNumSet,
                dimTypeSet, dimIdSet, dimNumSet);
    }

    public void setReturnType(int returnType) {
        this.returnType = returnType;
    }

    private Set<String> mainIdSet = new HashSet<>();

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }
}
