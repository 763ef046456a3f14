/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The row type of an entry. */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
