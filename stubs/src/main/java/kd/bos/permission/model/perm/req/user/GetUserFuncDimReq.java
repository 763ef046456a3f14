/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.user;

import java.util.Set;

/**
 * Asks for the stored function permissions of users: those of these keys, or those meeting the
 * sets given (a null set does not restrict). The answer is keyed by "user|entity|item|type|object".
 */
public class GetUserFuncDimReq {
    private Integer keyType;
    private Set<String> mainIdSet;
    private Set<Long> userIdSet;
    private Set<String> userNumSet;
    private Set<String> appIdSet;
    private Set<String> appNumSet;
    private Set<String> entNumSet;
    private Set<String> permItemIdSet;
    private Set<String> permItemNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    public GetUserFuncDimReq() {
    }

    public GetUserFuncDimReq(Integer keyType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumSet,
                             Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet,
                             Set<String> permItemNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.keyType = keyType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
        this.appIdSet = appIdSet;
        this.appNumSet = appNumSet;
        this.entNumSet = entNumSet;
        this.permItemIdSet = permItemIdSet;
        this.permItemNumSet = permItemNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public Set<String> getUserNumSet() {
        return userNumSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public Set<String> getAppNumSet() {
        return appNumSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public Set<String> getDimNumSet() {
        return dimNumSet;
    }
}
