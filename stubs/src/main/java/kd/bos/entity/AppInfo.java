/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.FormMetadata;

public class AppInfo {
    private String id;
    private String number;
    private LocaleString name;
    private String homeNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getHomeNum() {
        return homeNum;
    }

    public void setHomeNum(String homeNum) {
        this.homeNum = homeNum;
    }

    /** The cloud the app belongs to: as set, else its metadata's "cloud". */
    public String getCloudId() {
        if (cloudId != null) {
            return cloudId;
        }
        kd.bos.metadata.FormMetadata meta = kd.bos.metadata.FormMetadata.get("app_" + getId());
        return meta == null ? null : (String) meta.getValue("cloud");
    }

    private String cloudId;
    private String appId;

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    /** The original app's id (its own for an app that extends none). */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The number of the app's cloud. */
    public String getCloudNum() {
        CloudInfo cloud = cloudId == null ? null : CloudMetadataCache.getAllCloudInfo().get(cloudId);
        return cloud == null ? null : cloud.getNumber();
    }

    /** An app every user may use: "allUserApp" in its metadata. */
    public boolean isAllUserApp() {
        FormMetadata meta = FormMetadata.get("app_" + id);
        return meta != null && Boolean.TRUE.equals(meta.getValue("allUserApp"));
    }
}
