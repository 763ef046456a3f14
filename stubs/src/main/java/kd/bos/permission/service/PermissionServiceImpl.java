/* Stand-in for the permission service, which cannot be had here: the one implementation the factory hands out. */
package kd.bos.permission.service;

import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionServiceImpl extends AbstractPermissionServiceImpl {
    /** The apps the user manages: a full-function user or a super administrator ("10") is not limited. */
    public AdminAppResult getAdminApps(long userId, boolean includeExtApps) {
        boolean unlimited = PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10");
        return new AdminAppResult(!unlimited, PermissionServiceHelper.getAdminChargeApps(userId));
    }

    /** The organisations the administrator has in charge: all for a top-level one, else those of his groups (perm_admingroup_org). */
    public kd.bos.permission.api.HasPermOrgResult getAdminChargeOrgAndBizUnit(long userId) {
        if (kd.bos.servicehelper.permission.PermissionServiceHelper.isAdminUser(userId, "10")) {
            return new kd.bos.permission.api.HasPermOrgResult(true, null);
        }
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.servicehelper.QueryServiceHelper.query("perm_admingroup_org", "org",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)})) {
            orgs.add(o.getLong("org"));
        }
        return new kd.bos.permission.api.HasPermOrgResult(false, orgs);
    }

    /**
     * Splits the selected rows by whether the administrator has the organisation of the field in
     * charge: {rows in charge (null where none), rows out of charge (null where none)}; the rows out
     * of charge are named to the user.
     */
    public int[][] checkAdminChargeOrgsAndHint(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view, Object option,
            String orgField, int[] rows, long userId, String opName) {
        kd.bos.permission.api.HasPermOrgResult charge = getAdminChargeOrgAndBizUnit(userId);
        java.util.List<Integer> in = new java.util.ArrayList<>();
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int row : rows) {
            Object v = model.getValue(orgField, row);
            Object orgId = v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v;
            boolean inCharge = charge.hasAllOrgPerm() || orgId != null && charge.getHasPermOrgs().contains(Long.valueOf(String.valueOf(orgId)));
            (inCharge ? in : out).add(row);
        }
        if (!out.isEmpty()) {
            view.showTipNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "第%1$s行的组织不在您的管理范围内，不能%2$s。", "PermissionServiceImpl_0", "bos-permission-service"),
                    out.stream().map(r -> String.valueOf(r + 1)).collect(java.util.stream.Collectors.joining(",")), opName));
        }
        return new int[][]{in.isEmpty() ? null : in.stream().mapToInt(Integer::intValue).toArray(),
                out.isEmpty() ? null : out.stream().mapToInt(Integer::intValue).toArray()};
    }
}
