/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A field of an entity; the subclasses turn values into their stored form. */
public class FieldProp extends DynamicSimpleProperty {
}
