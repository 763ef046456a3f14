/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/**
 * Which control types to read; a null set does not restrict: enable values ("1"), isolate values
 * ("1"), numbers, business objects to leave out, business objects to keep.
 */
public class PermCtrlTypeReq {
    private final Set<String> enableSet;
    private final Set<String> isolateSet;
    private final Set<String> numberSet;
    private final Set<String> excludeBizObjIdSet;
    private final Set<String> bizObjIdSet;

    public PermCtrlTypeReq(Set<String> enableSet, Set<String> isolateSet, Set<String> numberSet,
                           Set<String> excludeBizObjIdSet, Set<String> bizObjIdSet) {
        this.enableSet = enableSet;
        this.isolateSet = isolateSet;
        this.numberSet = numberSet;
        this.excludeBizObjIdSet = excludeBizObjIdSet;
        this.bizObjIdSet = bizObjIdSet;
    }

    public Set<String> getEnableSet() {
        return enableSet;
    }

    public Set<String> getIsolateSet() {
        return isolateSet;
    }

    public Set<String> getNumberSet() {
        return numberSet;
    }

    public Set<String> getExcludeBizObjIdSet() {
        return excludeBizObjIdSet;
    }

    public Set<String> getBizObjIdSet() {
        return bizObjIdSet;
    }
}
