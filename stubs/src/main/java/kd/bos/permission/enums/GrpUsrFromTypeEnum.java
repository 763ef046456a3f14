/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

/** How a user came into a user group. */
public enum GrpUsrFromTypeEnum {
    HAND_ADD("1", "手工添加"), UG_HAND_SYNC("2", "用户组分类手动同步"), EVENT_SYNC("3", "事件同步"), TIME_SYNC("4", "定时同步");

    private final String value;
    private final String desc;

    GrpUsrFromTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
