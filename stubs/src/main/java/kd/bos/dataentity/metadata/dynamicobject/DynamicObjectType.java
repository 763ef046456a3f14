/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a dynamic object: its name and properties, the first simple "id" being the key. */
public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection col = new DataEntityPropertyCollection();
        col.addAll(properties.values());
        return col;
    }

    /** The property of the name, matched ignoring case where no property has it exactly. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p == null && name != null) {
            for (Map.Entry<String, IDataEntityProperty> e : properties.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    p = e.getValue();
                }
            }
        }
        return (DynamicProperty) p;
    }

    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty id = properties.get("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty) id : null;
    }

    public DynamicObjectType() {
        this(null);
    }
}
