/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** The edit of a field naming the entity of a multi-type reference: the entities offered. */
public class ItemClassTypeEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
