/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.constant;

/** The permission service's limits. */
public class PermHelperConst {
    public static final int CONST_100000 = 100000;
    /** The type of ordinary user groups (bos_usrgrp.usergrouptypeid). */
    public static final String NORMAL_USERGROUPTYPE_ID = "1";
}
