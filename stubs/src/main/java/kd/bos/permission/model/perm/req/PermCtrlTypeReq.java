/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/** Asks for permission control types: by ids, enable states, numbers, entities and names (null for any). */
public class PermCtrlTypeReq {
    private final Set<String> ids;
    private final Set<String> enables;
    private final Set<String> numbers;
    private final Set<String> entityNums;
    private final Set<String> names;

    public PermCtrlTypeReq(Set<String> ids, Set<String> enables, Set<String> numbers, Set<String> entityNums, Set<String> names) {
        this.ids = ids;
        this.enables = enables;
        this.numbers = numbers;
        this.entityNums = entityNums;
        this.names = names;
    }

    public Set<String> getIds() {
        return ids;
    }

    public Set<String> getEnables() {
        return enables;
    }

    public Set<String> getNumbers() {
        return numbers;
    }

    public Set<String> getEntityNums() {
        return entityNums;
    }

    public Set<String> getNames() {
        return names;
    }
}
