/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A permission item, and where it applies: the app and business object numbers. */
public class PermItem {
    private final String id;
    private final String number;
    private final String name;
    private final String appNumber;
    private final String entityNumber;

    public PermItem(String id, String number, String name, String appNumber, String entityNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.appNumber = appNumber;
        this.entityNumber = entityNumber;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPermItemNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PermItem)) {
            return false;
        }
        PermItem p = (PermItem) o;
        return Objects.equals(id, p.id) && Objects.equals(appNumber, p.appNumber) && Objects.equals(entityNumber, p.entityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, appNumber, entityNumber);
    }
}
