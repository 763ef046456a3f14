/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One t_perm_usrgrprole row: a user group holds a role on a dimension member. */
public class UgRoleDim {
    private String roleId;
    private Long usrGrpId;
    private String dimType;
    private Long dimId;
    private Boolean includeSub;
    private Date startTime;
    private Date endTime;

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public Long getUsrGrpId() { return usrGrpId; }
    public void setUsrGrpId(Long usrGrpId) { this.usrGrpId = usrGrpId; }
    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public Boolean getIncludeSub() { return includeSub; }
    public void setIncludeSub(Boolean includeSub) { this.includeSub = includeSub; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }

    private String key() {
        return roleId + "|" + usrGrpId + "|" + dimType + "|" + dimId;
    }

    /** The difference of two reads of the same rows: "del" the rows gone, "add" the rows new, "update" the rows changed. */
    public static Map<String, Object> logCompareMutiThread(List<UgRoleDim> preList, List<UgRoleDim> afterList) {
        Map<String, UgRoleDim> pre = new LinkedHashMap<>();
        for (UgRoleDim r : preList) {
            pre.put(r.key(), r);
        }
        Map<String, UgRoleDim> after = new LinkedHashMap<>();
        for (UgRoleDim r : afterList) {
            after.put(r.key(), r);
        }
        List<UgRoleDim> del = new ArrayList<>();
        List<UgRoleDim> add = new ArrayList<>();
        List<UgRoleDim> update = new ArrayList<>();
        pre.forEach((k, r) -> {
            if (!after.containsKey(k)) {
                del.add(r);
            }
        });
        after.forEach((k, r) -> {
            UgRoleDim old = pre.get(k);
            if (old == null) {
                add.add(r);
            } else if (!Objects.equals(old.includeSub, r.includeSub) || !Objects.equals(old.startTime, r.startTime)
                    || !Objects.equals(old.endTime, r.endTime)) {
                update.add(r);
            }
        });
        Map<String, Object> diff = new HashMap<>();
        if (!del.isEmpty() || !add.isEmpty() || !update.isEmpty()) {
            diff.put("del", del);
            diff.put("add", add);
            diff.put("update", update);
        }
        return diff;
    }
}
