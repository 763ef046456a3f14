/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/** A base-data controller: the platform asks it for the conditions of an entity's lists as they open. */
public interface IBasedataController {
    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e);
}
