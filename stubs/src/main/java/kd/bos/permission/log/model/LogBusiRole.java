/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A business role as a permission log shows it. */
public class LogBusiRole {
    private final String bizRoleId;
    private final String bizRoleNumber;
    private final String bizRoleName;

    public LogBusiRole(String bizRoleId, String bizRoleNumber, String bizRoleName) {
        this.bizRoleId = bizRoleId;
        this.bizRoleNumber = bizRoleNumber;
        this.bizRoleName = bizRoleName;
    }

    public String getBizRoleId() {
        return bizRoleId;
    }

    public String getBizRoleNumber() {
        return bizRoleNumber;
    }

    /** The roles in one list and not the other: those taken away and those given. */
    public static List<LogBusiRole> logCompare(List<LogBusiRole> pre, List<LogBusiRole> after) {
        List<LogBusiRole> diff = new ArrayList<>();
        List<LogBusiRole> before = pre == null ? new ArrayList<>() : pre;
        List<LogBusiRole> now = after == null ? new ArrayList<>() : after;
        before.stream().filter(r -> !now.contains(r)).forEach(diff::add);
        now.stream().filter(r -> !before.contains(r)).forEach(diff::add);
        return diff;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogBusiRole && Objects.equals(bizRoleId, ((LogBusiRole) o).bizRoleId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(bizRoleId);
    }
}
