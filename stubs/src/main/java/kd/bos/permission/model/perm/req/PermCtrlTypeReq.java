/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/** Which control types to read: by their system-tree-filter flags, and the other conditions where given. */
public class PermCtrlTypeReq {
    private final Set<String> sysTreeFilters;
    private final Set<String> bizObjectIds;
    private final Set<String> ids;
    private final Set<String> numbers;
    private final Set<String> enables;

    public PermCtrlTypeReq(Set<String> sysTreeFilters, Set<String> bizObjectIds, Set<String> ids, Set<String> numbers,
            Set<String> enables) {
        this.sysTreeFilters = sysTreeFilters;
        this.bizObjectIds = bizObjectIds;
        this.ids = ids;
        this.numbers = numbers;
        this.enables = enables;
    }

    public Set<String> getSysTreeFilters() { return sysTreeFilters; }
    public Set<String> getBizObjectIds() { return bizObjectIds; }
    public Set<String> getIds() { return ids; }
    public Set<String> getNumbers() { return numbers; }
    public Set<String> getEnables() { return enables; }
}
