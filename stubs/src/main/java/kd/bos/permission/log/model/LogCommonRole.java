/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.Objects;

/** A common role of a business role, as a permission log shows it: its id and whether it is enabled ("1"). */
public class LogCommonRole {
    private final String roleId;
    private final String enable;

    public LogCommonRole(String roleId, String enable) {
        this.roleId = roleId;
        this.enable = enable;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getEnable() {
        return enable;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogCommonRole && Objects.equals(roleId, ((LogCommonRole) o).roleId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(roleId);
    }
}
