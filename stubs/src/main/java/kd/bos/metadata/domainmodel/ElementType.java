/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.entity.LocaleString;

/** An element a model type offers: its class and name. */
public class ElementType {
    private final String className;
    private final LocaleString name;

    public ElementType(String className, LocaleString name) {
        this.className = className;
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public LocaleString getName() {
        return name;
    }
}
