/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.constant;

public class PermHelperConst {
    /** The most rows a permission list shows. */
    public static final Long CONST_100000 = 100000L;
    /** The type of ordinary user groups (bos_usrgrp.usergrouptypeid). */
    public static final String NORMAL_USERGROUPTYPE_ID = "1";

    /** The most roles a user may hold on one dimension type, and the most users a role may have on one. */
    public static final int ONEDIM_USERROLE_MAXNUM = 10000;

    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
