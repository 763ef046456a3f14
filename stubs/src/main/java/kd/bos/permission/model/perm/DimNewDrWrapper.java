/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.ArrayList;
import java.util.List;

/** A user's new-style data rules: those on permission items and those on base-data properties. */
public class DimNewDrWrapper {
    private final List<DimNewDrPerm> drList = new ArrayList<>();
    private final List<DimNewDrPrPerm> drPrList = new ArrayList<>();

    public List<DimNewDrPerm> getDrList() {
        return drList;
    }

    public List<DimNewDrPrPerm> getDrPrList() {
        return drPrList;
    }
}
