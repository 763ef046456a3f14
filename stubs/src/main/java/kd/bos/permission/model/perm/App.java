/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

/** An app: its key, number, name and cloud. */
public class App {
    private final String id;
    private final String number;
    private final String name;
    private final String cloudId;

    public App(String id, String number, String name, String cloudId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.cloudId = cloudId;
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

    public String getCloudId() {
        return cloudId;
    }

    /** The app's id (also what its things name as their app). */
    public String getAppId() {
        return id;
    }
}
