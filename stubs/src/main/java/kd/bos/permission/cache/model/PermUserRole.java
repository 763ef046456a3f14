/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One t_perm_userrole row: a user holds a role on a dimension member. */
public class PermUserRole {
    private String froleid;
    private Long fuserid;
    private String fdimtype;
    private Long forgid;
    private String fisincludesuborg;
    private Date fstarttime;
    private Date fendtime;

    public String getFroleid() { return froleid; }
    public void setFroleid(String froleid) { this.froleid = froleid; }
    public Long getFuserid() { return fuserid; }
    public void setFuserid(Long fuserid) { this.fuserid = fuserid; }
    public String getFdimtype() { return fdimtype; }
    public void setFdimtype(String fdimtype) { this.fdimtype = fdimtype; }
    public Long getForgid() { return forgid; }
    public void setForgid(Long forgid) { this.forgid = forgid; }
    public String getFisincludesuborg() { return fisincludesuborg; }
    public void setFisincludesuborg(String fisincludesuborg) { this.fisincludesuborg = fisincludesuborg; }
    public Date getFstarttime() { return fstarttime; }
    public void setFstarttime(Date fstarttime) { this.fstarttime = fstarttime; }
    public Date getFendtime() { return fendtime; }
    public void setFendtime(Date fendtime) { this.fendtime = fendtime; }

    private String key() {
        return froleid + "|" + fuserid + "|" + fdimtype + "|" + forgid;
    }

    /**
     * The difference of two reads of the same rows: "del" the rows gone, "add" the rows new, "update" the
     * rows whose include-sub flag or validity changed (each as its new row).
     */
    public static Map<String, Object> logCompareMutiThread(List<PermUserRole> preList, List<PermUserRole> afterList) {
        Map<String, PermUserRole> pre = new LinkedHashMap<>();
        for (PermUserRole r : preList) {
            pre.put(r.key(), r);
        }
        Map<String, PermUserRole> after = new LinkedHashMap<>();
        for (PermUserRole r : afterList) {
            after.put(r.key(), r);
        }
        List<PermUserRole> del = new ArrayList<>();
        List<PermUserRole> add = new ArrayList<>();
        List<PermUserRole> update = new ArrayList<>();
        pre.forEach((k, r) -> {
            if (!after.containsKey(k)) {
                del.add(r);
            }
        });
        after.forEach((k, r) -> {
            PermUserRole old = pre.get(k);
            if (old == null) {
                add.add(r);
            } else if (!Objects.equals(old.fisincludesuborg, r.fisincludesuborg)
                    || !Objects.equals(old.fstarttime, r.fstarttime) || !Objects.equals(old.fendtime, r.fendtime)) {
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
