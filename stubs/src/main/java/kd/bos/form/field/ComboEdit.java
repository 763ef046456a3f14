/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.field.ComboItem;

/** A combo field's edit control: the items offered. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
