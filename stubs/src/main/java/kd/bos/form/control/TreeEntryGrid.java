/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** A tree-shaped entry grid over the rows of its entry. */
public class TreeEntryGrid extends AbstractGrid {
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }
}
