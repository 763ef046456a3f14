/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.constant;

public class PermHelperConst {
    /** The most rows a permission list shows. */
    public static final Long CONST_100000 = 100000L;

    /** The most users one role may be assigned to in one dimension before the list asks for the expanded view. */
    public static final int ONEDIM_USERROLE_MAXNUM = 5000;

    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
