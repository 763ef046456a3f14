/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

import kd.bos.dataentity.resource.ResManager;

/** Where a field permission scheme takes its fields from: whole field types (1) or single fields (2). */
public enum EnumsFpsFieldFrom {
    FIELD_TYPE(1, "字段类型"), FIELD_DETAIL(2, "字段明细");

    private final int code;
    private final String desc;

    EnumsFpsFieldFrom(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** The description of the code; the code itself where it is none of these. */
    public static String getDesc(Integer code) {
        for (EnumsFpsFieldFrom f : values()) {
            if (code != null && f.code == code) {
                return ResManager.loadKDString(f.desc, "EnumsFpsFieldFrom_" + f.code, "bos-permission-cache");
            }
        }
        return String.valueOf(code);
    }
}
