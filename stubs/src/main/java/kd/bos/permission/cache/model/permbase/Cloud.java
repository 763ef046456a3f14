/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model.permbase;

public class Cloud {
    private final String cloudId;
    private final String cloudNumber;

    public Cloud(String cloudId, String cloudNumber) {
        this.cloudId = cloudId;
        this.cloudNumber = cloudNumber;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }
}
