/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A lookup list of an entity, opened modal, to pick one row or several. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** A lookup list of an entity; the F7 selection count is the platform's layout concern. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7ListType) {
        return createShowListForm(entityNumber, isMultiSelect);
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(entityNumber, isMultiSelect);
    }
}
