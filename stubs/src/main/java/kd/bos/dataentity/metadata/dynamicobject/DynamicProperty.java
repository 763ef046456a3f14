/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of a dynamic type: its name, display name and the value a new object holds. */
public abstract class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    private Object defaultValue;

    /** The value a new object starts with: the one the metadata gives, else none. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Turns a value given from outside (a file, a text field, a query) into the stored form. */
    public Object convert(Object value) {
        return value;
    }

    /** The stand-in stores each field in the column "f" + its name. */
    @Override
    public String getAlias() {
        return "f" + name;
    }
}
