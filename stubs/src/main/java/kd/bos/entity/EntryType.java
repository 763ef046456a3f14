/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entry's rows. */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
