/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    public DynamicSimpleProperty() {
    }

    /** A simple property of this name holding values of the type, starting at the default. */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        setName(name);
        this.defaultValue = defaultValue;
    }

    private Object defaultValue;

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
