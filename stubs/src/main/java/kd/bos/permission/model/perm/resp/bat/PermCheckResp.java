/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.resp.bat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The check of an import batch: the rows that passed (their beans) and the errors of those that failed, by row. */
public class PermCheckResp {
    private final Map<Integer, Object> passedMap = new LinkedHashMap<>();
    private final Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>();

    /** The passed rows' beans by row, as the caller's bean type. */
    @SuppressWarnings("rawtypes")
    public Map getPassedMap() {
        return passedMap;
    }

    public Map<Integer, List<String>> getFailedErrorMap() {
        return failedErrorMap;
    }

    public void pass(int row, Object bean) {
        passedMap.put(row, bean);
    }

    public void fail(int row, String error) {
        failedErrorMap.computeIfAbsent(row, k -> new java.util.ArrayList<>()).add(error);
    }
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
