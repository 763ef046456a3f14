/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.constant;

/** The permission service's limits. */
public class PermHelperConst {
    public static final int CONST_100000 = 100000;
}
