/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.constant;

/** Limits of the permission service. */
public class PermHelperConst {
    /** The most roles a user may hold on one dimension type, and the most users a role may have on one. */
    public static final int ONEDIM_USERROLE_MAXNUM = 10000;
    public static final int CONST_100000 = 100000;
}
