/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Date;

/**
 * One assignment being edited on a multi-dimension assignment form: a dimension member paired with
 * a user, a user group or a role, and what is to become of it when saved.
 */
public class DimUserEdit {
    public enum DataStatus { NONE, INSERT, UPDATE, DELETE }

    private Long dimId;
    private String dimType;
    private Long userId;
    private Long usrGrpId;
    private String roleId;
    private Boolean includeSub;
    private Date startTime;
    private Date endTime;
    private DataStatus dataStatus;

    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getUsrGrpId() { return usrGrpId; }
    public void setUsrGrpId(Long usrGrpId) { this.usrGrpId = usrGrpId; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public Boolean getIncludeSub() { return includeSub; }
    public void setIncludeSub(Boolean includeSub) { this.includeSub = includeSub; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public DataStatus getDataStatus() { return dataStatus; }
    public void setDataStatus(DataStatus dataStatus) { this.dataStatus = dataStatus; }
}
