/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.usrgrprule;

/** One value of a rule's group field: the field, the type of its values and the value. */
public class GrpRefInfo {
    private final String grpRefFieldKey;
    private final String grpRefBdType;
    private final String grpRefValue;

    public GrpRefInfo(String grpRefFieldKey, String grpRefBdType, String grpRefValue) {
        this.grpRefFieldKey = grpRefFieldKey;
        this.grpRefBdType = grpRefBdType;
        this.grpRefValue = grpRefValue;
    }

    public String getGrpRefFieldKey() {
        return grpRefFieldKey;
    }

    public String getGrpRefBdType() {
        return grpRefBdType;
    }

    public String getGrpRefValue() {
        return grpRefValue;
    }
}
