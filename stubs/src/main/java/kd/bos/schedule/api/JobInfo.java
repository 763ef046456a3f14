/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

/** A job: the task class the scheduler runs, and its parameters. */
public class JobInfo {
    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    private kd.bos.lang.Lang runByLang;
    private JobType jobType;
    private long runByUserId;
    private long runByOrgId;
    private String number;
    private kd.bos.dataentity.entity.LocaleString lName;

    public void setRunByLang(kd.bos.lang.Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setlName(kd.bos.dataentity.entity.LocaleString lName) {
        this.lName = lName;
    }
}
