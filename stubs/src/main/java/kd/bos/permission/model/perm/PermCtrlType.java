/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/** A permission control type (perm_ctrltype): a dimension such as DIM_ORG over its business object. */
public class PermCtrlType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String bizobjectid;

    public PermCtrlType(String id, String number, String name, String bizobjectid) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.bizobjectid = bizobjectid;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getBizobjectid() {
        return bizobjectid;
    }
}
