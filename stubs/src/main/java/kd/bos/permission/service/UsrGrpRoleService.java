/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.imp.UsrGrpComRoleImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;

/** The common roles of user groups by dimension (perm_usrgrprole). */
public class UsrGrpRoleService {
    /** The control types (business objects) of the stored user-group-role rows of the keys asked. */
    public static Set<String> getDimTypeSet(GetUsrGrpRoleDimReq req) {
        Set<String> dimTypes = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", new ArrayList<>(req.getMainIdSet()));
        for (DynamicObject row : DataStore.get().query("perm_usrgrprole", new QFilter[]{filter})) {
            dimTypes.add(row.getString("dimtype"));
        }
        return dimTypes;
    }

    /** The stored assignments the request asks for, by "group|role|type|object". */
    public static Map<String, UsrGrpRoleDim> getUsrGrpRoleDimMap(GetUsrGrpRoleDimReq req) {
        List<QFilter> filters = new ArrayList<>();
        add(filters, "id", req.getMainIdSet());
        add(filters, "usrgrpid", req.getUsrGrpIdSet());
        add(filters, "usrgrpid.number", req.getUsrGrpNumSet());
        add(filters, "role", req.getRoleIdSet());
        add(filters, "role.number", req.getRoleNumSet());
        add(filters, "dimtype", req.getDimTypeSet());
        add(filters, "dimid", req.getDimIdSet());
        add(filters, "dimid.number", req.getDimNumSet());
        Map<String, UsrGrpRoleDim> map = new LinkedHashMap<>();
        for (DynamicObject o : DataStore.get().query("perm_usrgrprole", filters.toArray(new QFilter[0]))) {
            UsrGrpRoleDim r = new UsrGrpRoleDim(o.getLong("id"), o.getLong("usrgrpid"), o.getString("role"),
                    o.getString("dimtype"), o.getLong("dimid"));
            map.put(r.getKey(), r);
        }
        return map;
    }

    private static void add(List<QFilter> filters, String field, Set<?> values) {
        if (values != null) {
            filters.add(new QFilter(field, "in", new ArrayList<>(values)));
        }
    }

    /**
     * Checks the rows of an import: the group, the role, the dimension type and the dimension
     * object must be given and stored, the object within the administrator's charge, the start
     * not after the end; a new row must not assign what is already assigned, nor repeat a row.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        Map<String, Object> params = req.getCheckNeedParamMap();
        Map<String, Set<ComRole>> roles = (Map<String, Set<ComRole>>) params.getOrDefault("roleNumberComRoleMap", new HashMap<>());
        Map<String, Set<UsrGrp>> groups = (Map<String, Set<UsrGrp>>) params.getOrDefault("usrGrpNumMap", new HashMap<>());
        Map<String, ?> ctrlTypes = (Map<String, ?>) params.getOrDefault("bigPermCtrlTypeMap", new HashMap<>());
        Map<String, Map<String, Set<Dim>>> dims = (Map<String, Map<String, Set<Dim>>>) params.getOrDefault(
                "dimTypeDimNumDimMap", new HashMap<>());
        Map<String, GetHasPermPermCtrlObjResp> charged = (Map<String, GetHasPermPermCtrlObjResp>) params.getOrDefault(
                "dimTypeAdminHasPermPermCtrlObjMap", new HashMap<>());
        Map<String, ?> assigned = (Map<String, ?>) params.getOrDefault("usrGrpRoleDimMap", new HashMap<>());
        PermCheckResp resp = new PermCheckResp();
        Map<String, Integer> seen = new HashMap<>();
        for (Object o : req.getNeedCheckBeanList()) {
            UsrGrpComRoleImportBean bean = (UsrGrpComRoleImportBean) o;
            int row = bean.getLineNum();
            boolean grpOk = ImportChecks.known(resp, row, bean.getUsrGrpNumber(), groups,
                    ResManager.loadKDString("用户组", "UsrGrpRoleService_0", "bos-permission-business"));
            boolean roleOk = ImportChecks.known(resp, row, bean.getRoleNum(), roles,
                    ResManager.loadKDString("通用角色", "UsrGrpRoleService_1", "bos-permission-business"));
            boolean typeOk = ImportChecks.known(resp, row, bean.getDimTypeBig(), ctrlTypes,
                    ResManager.loadKDString("维度类型", "UsrGrpRoleService_2", "bos-permission-business"));
            boolean dimOk = typeOk && ImportChecks.known(resp, row, bean.getDimNum(),
                    dims.getOrDefault(bean.getDimType(), new HashMap<>()),
                    ResManager.loadKDString("维度", "UsrGrpRoleService_3", "bos-permission-business"));
            Long dimId = dimOk ? dims.get(bean.getDimType()).get(bean.getDimNum()).iterator().next().getDimId() : null;
            GetHasPermPermCtrlObjResp charge = charged.get(bean.getDimType());
            if (dimOk && (charge == null || !charge.isAllObj() && !charge.getObjIdSet().contains(dimId))) {
                resp.fail(row, String.format(ResManager.loadKDString("维度“%1$s”不在当前管理员的管辖范围内。",
                        "UsrGrpRoleService_4", "bos-permission-business"), bean.getDimNum()));
            }
            Date start = bean.getStartTime();
            Date end = bean.getEndTime();
            if (start != null && end != null && start.after(end)) {
                resp.fail(row, ResManager.loadKDString("“生效时间”不能晚于“失效时间”。", "UsrGrpRoleService_5",
                        "bos-permission-business"));
            }
            if (grpOk && roleOk && dimOk) {
                String key = groups.get(bean.getUsrGrpNumber()).iterator().next().getUserGroupId() + "|"
                        + roles.get(bean.getRoleNum()).iterator().next().getId() + "|" + bean.getDimType() + "|" + dimId;
                if (req.getEnumsImportType() == EnumsImportType.NEW && assigned.containsKey(key)) {
                    resp.fail(row, String.format(ResManager.loadKDString("用户组“%1$s”已在维度“%2$s”分配角色“%3$s”。",
                            "UsrGrpRoleService_6", "bos-permission-business"), bean.getUsrGrpNumber(), bean.getDimNum(),
                            bean.getRoleNum()));
                }
                ImportChecks.unique(resp, row, key, seen);
            }
            if (!resp.getFailedErrorMap().containsKey(row)) {
                resp.pass(row, bean);
            }
        }
        return resp;
    }

    /** After the rows are saved: their permission log. */
    public void afterMainEntitySave(UsrGrpComRoleAfterSaveReq req) {
        PermLogService.write(req.getPermLogReq(), req.getMainIdSet());
    }
}
