/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

/** A business type of the permission log: its key and description. */
public class PermLogBusiType {
    private String busiType;
    private String busiTypeDesc;

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getBusiTypeDesc() {
        return busiTypeDesc;
    }

    public void setBusiTypeDesc(String busiTypeDesc) {
        this.busiTypeDesc = busiTypeDesc;
    }
}
