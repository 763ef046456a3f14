/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.constant;

/** Constants of the permission service. */
public class PermHelperConst {
    /** The user-group standard of groups not classified otherwise. */
    public static final Long NOTCLASSIFY_STDID = 1404221671421785088L;
    /** The type of an ordinary user group. */
    public static final Long NORMAL_USERGROUPTYPE_ID = 1L;
    /** The most rows a permission list shows. */
    public static final Long CONST_100000 = 100000L;
    /** The most roles a user may hold on one dimension type, and the most users a role may have on one. */
    public static final int ONEDIM_USERROLE_MAXNUM = 10000;

    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
