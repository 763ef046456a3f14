/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

/** A business object: its key, number, name and app. */
public class Entity extends App {
    private final String id;
    private final String number;
    private final String name;
    private final String appId;

    public Entity(String id, String number, String name, String appId) {
        super(appId, null, null, null);
        this.id = id;
        this.number = number;
        this.name = name;
        this.appId = appId;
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

    public String getAppId() {
        return appId;
    }

    protected Entity() {
        this(null, null, null, null);
    }

    public String getEntityNumber() {
        return number;
    }
}
