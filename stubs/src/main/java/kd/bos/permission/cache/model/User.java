/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

/** A user as the permission service sees one: name, main department and position. */
public class User {
    private Long fid;
    private String fnumber;
    private String ftruename;
    private String fusername;
    private Long dpId;
    private String position;

    public User() {
    }

    public Long getId() {
        return fid;
    }

    public void setId(Long id) {
        this.fid = id;
    }

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }

    public Long getDpId() {
        return dpId;
    }

    public void setDpId(Long dpId) {
        this.dpId = dpId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getFid() {
        return fid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public String getFusername() {
        return fusername;
    }

    public String getNumber() {
        return fnumber;
    }

    public String getName() {
        return ftruename;
    }

    private String femail;

    public User(Long fid, String fnumber, String ftruename, String fusername, String femail) {
        this.fid = fid;
        this.fnumber = fnumber;
        this.ftruename = ftruename;
        this.fusername = fusername;
        this.femail = femail;
    }

    public String getFemail() {
        return femail;
    }
}
