/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.resp.bat;

/** A check's answer: passed or not, the reason, and the records that passed as a JSON list. */
public class PermCheckResp {
    private boolean pass;
    private String resMsg;
    private String passedObjListStr;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getResMsg() {
        return resMsg;
    }

    public void setResMsg(String resMsg) {
        this.resMsg = resMsg;
    }

    public String getPassedObjListStr() {
        return passedObjListStr;
    }

    public void setPassedObjListStr(String passedObjListStr) {
        this.passedObjListStr = passedObjListStr;
    }
}
