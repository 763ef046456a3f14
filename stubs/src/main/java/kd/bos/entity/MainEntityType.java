/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;
import kd.bos.dataentity.metadata.IDataEntityProperty;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/** The type of an entity, as its metadata describes it. */
public class MainEntityType extends DynamicObjectType implements Cloneable {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity's fields by key, those of its entries too. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                for (kd.bos.dataentity.metadata.IDataEntityProperty e : ((kd.bos.entity.property.EntryProp) p).getItemType().getProperties()) {
                    fields.put(e.getName(), e);
                }
            } else {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** A field of the entity or of one of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                collect(((EntryProp) p).getItemType(), fields);
            } else if (!"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
    }

    /** A copy of the type sharing its properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
