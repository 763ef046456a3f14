/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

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

    /** A copy of the type sharing its properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** Every field of the entity and of its entries, by key. */
    public java.util.Map<String, IDataEntityProperty> getAllFields() {
        java.util.Map<String, IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                for (IDataEntityProperty ep : ((kd.bos.entity.property.EntryProp) p).getItemType().getProperties()) {
                    fields.put(ep.getName(), ep);
                }
            } else {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
