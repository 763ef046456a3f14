/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.api;

/** What a business role holds. */
public class BizRoleInfo {
    /** A permission a business role grants: an item on an app's entity. */
    public static class BizRolePerm {
        private final String bizappid;
        private final String entitytypeid;
        private final String permitemid;

        public BizRolePerm(String bizappid, String entitytypeid, String permitemid) {
            this.bizappid = bizappid;
            this.entitytypeid = entitytypeid;
            this.permitemid = permitemid;
        }

        public String getBizappid() {
            return bizappid;
        }

        public String getEntitytypeid() {
            return entitytypeid;
        }
    }
}
