/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.admingroup;

/** An administrator group. */
public class AdmGrp {
    private Long id;
    private String number;
    private Long adminSchemeId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAdminSchemeId(Long adminSchemeId) {
        this.adminSchemeId = adminSchemeId;
    }
}
