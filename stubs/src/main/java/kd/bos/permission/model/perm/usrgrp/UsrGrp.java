/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.usrgrp;

/** A user group: its key, number and name. */
public class UsrGrp {
    private final Long id;
    private final String number;
    private final String name;

    public UsrGrp(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getUserGroupId() {
        return id;
    }
}
