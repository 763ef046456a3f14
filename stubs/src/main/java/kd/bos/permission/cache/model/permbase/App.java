/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model.permbase;

public class App {
    private final String appId;
    private final String appNumber;
    private final String appName;

    public App(String appId, String appNumber, String appName) {
        this.appId = appId;
        this.appNumber = appNumber;
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getAppName() {
        return appName;
    }
}
