/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

/** An object of a dimension (an organisation, ...): its key, number, name and control type (entity). */
public class Dim {
    private final Long dimId;
    private final String dimNumber;
    private final String dimName;
    private final String dimType;

    public Dim(Long dimId, String dimNumber, String dimName, String dimType) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public String getDimType() {
        return dimType;
    }
}
