/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.constant;

/** The permission service's limits. */
public class PermHelperConst {
    public static final int CONST_100000 = 100000;

    /** The most roles a user may hold on one dimension type, and the most users a role may have on one. */
    public static final int ONEDIM_USERROLE_MAXNUM = 10000;
}
