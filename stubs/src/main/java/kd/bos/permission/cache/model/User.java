/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

/** A user as the permission service knows them: id, number, true name and e-mail. */
public class User {
    private final Long fid;
    private final String fnumber;
    private final String ftruename;
    private final String femail;

    public User(Long fid, String fnumber, String ftruename, String femail) {
        this.fid = fid;
        this.fnumber = fnumber;
        this.ftruename = ftruename;
        this.femail = femail;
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

    public String getFemail() {
        return femail;
    }
}
