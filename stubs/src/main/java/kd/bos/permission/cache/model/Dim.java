/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

/** A dimension member: its id, number and name. */
public class Dim {
    private Long dimId;
    private String dimNumber;
    private String dimName;

    public Dim(Long dimId, String dimNumber, String dimName) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
    }

    public Long getDimId() { return dimId; }
    public String getDimNumber() { return dimNumber; }
    public String getDimName() { return dimName; }
}
