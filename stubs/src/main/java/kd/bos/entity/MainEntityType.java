/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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
}
