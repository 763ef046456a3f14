/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /** The property holding the number, or null. */
    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }

    /** The property holding the name, or null. */
    public String getNameProperty() {
        return getProperty("name") == null ? null : "name";
    }
}
