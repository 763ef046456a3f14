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

    /** A lookup list; the control type (0 for plain base data) does not change the list here. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int ctrlType) {
        return createShowListForm(entityNumber, isMultiSelect);
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int ctrlType, boolean lookUp) {
        ListShowParameter p = createShowListForm(entityNumber, isMultiSelect);
        p.setLookUp(lookUp);
        return p;
    }
}
