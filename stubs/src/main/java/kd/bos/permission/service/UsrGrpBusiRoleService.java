/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.imp.UsrGrpBusiRoleImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpBusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;

/** Business roles assigned to user groups, from the stored assignments (perm_usrgrpbusirole). */
public class UsrGrpBusiRoleService {
    /** The stored assignments the request asks for, keyed as it asks. */
    public static Map<String, UsrGrpBusiRole> getUsrGrpBusiRoleMap(GetUsrGrpBusiRoleReq req) {
        List<QFilter> filters = new ArrayList<>();
        if (req.getIdSet() != null) {
            filters.add(new QFilter("id", "in", new ArrayList<>(req.getIdSet())));
        }
        if (req.getUsrGrpIdSet() != null) {
            filters.add(new QFilter("usergroup", "in", new ArrayList<>(req.getUsrGrpIdSet())));
        }
        if (req.getBusiRoleIdSet() != null) {
            List<Long> roleIds = new ArrayList<>();
            req.getBusiRoleIdSet().forEach(id -> roleIds.add(Long.valueOf(id)));
            filters.add(new QFilter("bizrole", "in", roleIds));
        }
        if (req.getUsrGrpNumSet() != null) {
            filters.add(new QFilter("usergroup.number", "in", new ArrayList<>(req.getUsrGrpNumSet())));
        }
        if (req.getBusiRoleNumSet() != null) {
            filters.add(new QFilter("bizrole.number", "in", new ArrayList<>(req.getBusiRoleNumSet())));
        }
        Map<String, UsrGrpBusiRole> map = new LinkedHashMap<>();
        for (DynamicObject o : DataStore.get().query("perm_usrgrpbusirole", filters.toArray(new QFilter[0]))) {
            DynamicObject grp = o.getDynamicObject("usergroup");
            DynamicObject role = o.getDynamicObject("bizrole");
            UsrGrpBusiRole r = new UsrGrpBusiRole(o.getLong("id"), grp == null ? null : grp.getLong("id"),
                    grp == null ? null : grp.getString("number"), role == null ? null : role.getLong("id"),
                    role == null ? null : role.getString("number"));
            String key = req.getKeyType() == 1 ? r.getUsrGrpNumber() + "|" + r.getBusiRoleNumber()
                    : r.getUsrGrpId() + "|" + r.getBusiRoleId();
            map.put(key, r);
        }
        return map;
    }

    /**
     * Checks the rows of an import: the group and the business role must be given and stored, a
     * new row must not assign what is already assigned, and no row may repeat an earlier one.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        Map<String, Object> params = req.getCheckNeedParamMap();
        Map<String, ?> roles = (Map<String, ?>) params.getOrDefault("busiRoleNumBusiRoleMap", new HashMap<>());
        Map<String, ?> groups = (Map<String, ?>) params.getOrDefault("usrGrpNumMap", new HashMap<>());
        Map<String, ?> assigned = (Map<String, ?>) params.getOrDefault("usrGrpBusiRoleMap", new HashMap<>());
        PermCheckResp resp = new PermCheckResp();
        Map<String, Integer> seen = new HashMap<>();
        for (Object o : req.getNeedCheckBeanList()) {
            UsrGrpBusiRoleImportBean bean = (UsrGrpBusiRoleImportBean) o;
            int row = bean.getLineNum();
            String grp = bean.getUsrGrpNumber();
            String role = bean.getBusiRoleNum();
            ImportChecks.known(resp, row, grp, groups, ResManager.loadKDString("用户组", "UsrGrpBusiRoleService_0",
                    "bos-permission-business"));
            ImportChecks.known(resp, row, role, roles, ResManager.loadKDString("业务角色", "UsrGrpBusiRoleService_1",
                    "bos-permission-business"));
            String key = grp + "|" + role;
            if (req.getEnumsImportType() == EnumsImportType.NEW && assigned.containsKey(key)) {
                resp.fail(row, String.format(ResManager.loadKDString("用户组“%1$s”已分配业务角色“%2$s”。",
                        "UsrGrpBusiRoleService_2", "bos-permission-business"), grp, role));
            }
            ImportChecks.unique(resp, row, key, seen);
            if (!resp.getFailedErrorMap().containsKey(row)) {
                resp.pass(row, bean);
            }
        }
        return resp;
    }

    /** After the rows are saved: their permission log. */
    public void afterMainEntitySave(UsrGrpBusiRoleAfterSaveReq req) {
        PermLogService.write(req.getPermLogReq(), req.getMainIdSet());
    }
}
