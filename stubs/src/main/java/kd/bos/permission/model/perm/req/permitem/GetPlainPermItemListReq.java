/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.permitem;

import java.util.Set;

/** Asks for the permission items of the business objects controlled in a dimension type, one per app and object. */
public class GetPlainPermItemListReq {
    private String dimType;
    private boolean returnByField;
    private Set<String> returnFieldSet;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public void setReturnByField(boolean returnByField) {
        this.returnByField = returnByField;
    }

    public void setReturnFieldSet(Set<String> returnFieldSet) {
        this.returnFieldSet = returnFieldSet;
    }
}
