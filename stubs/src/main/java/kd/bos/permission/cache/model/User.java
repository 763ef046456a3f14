/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

/** A user's details as the permission cache keeps them: key, number, name, user name and e-mail; or a main job. */
public class User {
    private final Long fid;
    private final String fnumber;
    private final String ftruename;
    private final String fusername;

    public User(Long id, String number, String name) {
        this(id, number, name, null);
    }

    public User(Long fid, String fnumber, String ftruename, String fusername) {
        this(fid, fnumber, ftruename, fusername, null);
    }

    public Long getId() {
        return fid;
    }

    public String getNumber() {
        return fnumber;
    }

    public String getName() {
        return ftruename;
    }

    public Long getFid() {
        return fid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public String getFtruename() {
        return ftruename;
    }

    public String getFusername() {
        return fusername;
    }
    private String position;
    private Long dpId;

    /** A user's main job: position and department. */
    public User(Long id, String position, Long dpId) {
        this(id, null, null, null);
        this.position = position;
        this.dpId = dpId;
    }

    public String getPosition() {
        return position;
    }

    public Long getDpId() {
        return dpId;
    }
    private final String femail;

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
