/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.imp.ComRoleImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;

/** The common roles (perm_role) and their function permissions. */
public class ComRoleService {
    private static String text(String text, String id) {
        return ResManager.loadKDString(text, id, "bos-permission-business");
    }

    /**
     * Checks the roles of an import. A new role needs a number and a name neither stored yet; an
     * overriding one must be stored and changeable by the user. The app, user types, creating
     * administrator group (one of the user's), use scope, enable value, role group and dimension
     * type must be known; each assigned administrator group stored; each function permission's
     * app, business object and item stored, the object in the app and controlled in the
     * dimension, the item one of its items, the app within the administrator's charge.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        Map<String, Object> p = req.getCheckNeedParamMap();
        Map<String, ?> byNumber = orEmpty(p.get("roleNumberComRoleMap"));
        Map<String, ?> byName = orEmpty(p.get("roleNameComRoleMap"));
        Map<String, Boolean> canModify = orEmpty(p.get("roleNumCanModifyRoleMap"));
        Map<String, AppInfo> apps = orEmpty(p.get("allAppInfo"));
        Map<Long, String> userTypes = orEmpty(p.get("bosUserTypeMap"));
        Map<String, Set<AdmGroup>> myGroups = orEmpty(p.get("admGrpMapOfUser"));
        Map<String, ?> assignable = orEmpty(p.get("numAdmGroupMap"));
        Map<String, String> useScopes = orEmpty(p.get("useScopeMap"));
        Map<String, String> enables = orEmpty(p.get("enableMap"));
        Map<String, Set<ComRoleGroup>> roleGroups = orEmpty(p.get("roleGroupMap"));
        Map<String, ?> ctrlTypes = orEmpty(p.get("bigPermCtrlTypeMap"));
        Map<String, Boolean> appExists = orEmpty(p.get("appNumExistMap"));
        Map<String, Boolean> entExists = orEmpty(p.get("entNumExistMap"));
        Map<String, Boolean> itemExists = orEmpty(p.get("permItemNumExistMap"));
        Map<String, PermItem> itemsById = orEmpty(p.get("permItemExistMap"));
        Map<String, Set<String>> appEnts = orEmpty(p.get("appNumEntNumSetMap"));
        Map<String, Set<String>> entItems = orEmpty(p.get("entNumPermItemNumSetMap"));
        Set<String> chargedApps = (Set<String>) p.get("adminChargeAppSet");
        PermCheckResp resp = new PermCheckResp();
        for (Object o : req.getNeedCheckBeanMap().values()) {
            ComRoleImportBean bean = (ComRoleImportBean) o;
            int row = bean.getLineNum();
            boolean isNew = req.getEnumsImportType() == EnumsImportType.NEW || !byNumber.containsKey(bean.getNumber());
            if (isEmpty(bean.getNumber())) {
                resp.fail(row, text("“编码”不能为空。", "ComRoleService_0"));
            } else if (isNew && req.getEnumsImportType() == EnumsImportType.NEW && byNumber.containsKey(bean.getNumber())) {
                resp.fail(row, String.format(text("编码“%1$s”已存在。", "ComRoleService_1"), bean.getNumber()));
            } else if (isNew && req.getEnumsImportType() == EnumsImportType.OVERRIDE) {
                resp.fail(row, String.format(text("编码“%1$s”的角色不存在，不能覆盖。", "ComRoleService_2"), bean.getNumber()));
            } else if (!isNew && !Boolean.TRUE.equals(canModify.get(bean.getNumber()))) {
                resp.fail(row, String.format(text("无权修改角色“%1$s”。", "ComRoleService_3"), bean.getNumber()));
            }
            if (isNew && isEmpty(bean.getName())) {
                resp.fail(row, text("“名称”不能为空。", "ComRoleService_4"));
            } else if (isNew && byName.containsKey(bean.getName())) {
                resp.fail(row, String.format(text("名称“%1$s”已存在。", "ComRoleService_5"), bean.getName()));
            }
            if (!isEmpty(bean.getBizDomainNumber())) {
                bean.setBizDomainId(apps.values().stream().filter(a -> bean.getBizDomainNumber().equals(a.getNumber()))
                        .map(AppInfo::getId).findFirst().orElse(null));
                if (bean.getBizDomainId() == null) {
                    resp.fail(row, String.format(text("应用“%1$s”不存在。", "ComRoleService_6"), bean.getBizDomainNumber()));
                }
            }
            if (!isEmpty(bean.getUserType())) {
                List<String> ids = new ArrayList<>();
                for (String name : bean.getUserType().split(",")) {
                    Long id = userTypes.entrySet().stream().filter(e -> name.equals(e.getValue())).map(Map.Entry::getKey)
                            .findFirst().orElse(null);
                    if (id == null) {
                        resp.fail(row, String.format(text("用户类型“%1$s”不存在。", "ComRoleService_7"), name));
                    } else {
                        ids.add(String.valueOf(id));
                    }
                }
                bean.setUserType(String.join(",", ids));
            }
            if (!isEmpty(bean.getCreateAdminGrpName())) {
                Set<AdmGroup> mine = myGroups.get(bean.getCreateAdminGrpName());
                if (mine == null) {
                    resp.fail(row, String.format(text("所属管理员组“%1$s”不是当前用户所在的管理员组。", "ComRoleService_8"),
                            bean.getCreateAdminGrpName()));
                } else {
                    bean.setCreateAdminGrp(mine.iterator().next().getId());
                }
            }
            known(resp, row, bean.getUseScope(), useScopes, text("使用范围", "ComRoleService_9"));
            known(resp, row, bean.getEnable(), enables, text("使用状态", "ComRoleService_10"));
            if (!isEmpty(bean.getGroupNum())) {
                if (ImportChecks.known(resp, row, bean.getGroupNum(), roleGroups, text("角色分组", "ComRoleService_11"))) {
                    bean.setGroupId(roleGroups.get(bean.getGroupNum()).iterator().next().getId());
                }
            }
            if (!isEmpty(bean.getDimTypeId())) {
                ImportChecks.known(resp, row, bean.getDimTypeId(), ctrlTypes, text("维度类型", "ComRoleService_12"));
            }
            if (bean.getComRoleAdminGrpList() != null) {
                for (ComRoleAdminGrp g : bean.getComRoleAdminGrpList()) {
                    ImportChecks.known(resp, g.getLineNum(), g.getAdminGroupNumber(), assignable,
                            text("管理员组", "ComRoleService_13"));
                }
            }
            if (bean.getFuncPermList() != null) {
                for (ComRoleFuncPerm f : bean.getFuncPermList()) {
                    checkFuncPerm(resp, f, appExists, entExists, itemExists, itemsById, appEnts, entItems, chargedApps, apps);
                }
            }
            if (!resp.getFailedErrorMap().containsKey(row)) {
                bean.setOperationTypeEnum(isNew ? OperationTypeEnum.ADD : null);
                resp.pass(row, bean);
            }
        }
        return resp;
    }

    private static void checkFuncPerm(PermCheckResp resp, ComRoleFuncPerm f, Map<String, Boolean> appExists,
                                      Map<String, Boolean> entExists, Map<String, Boolean> itemExists,
                                      Map<String, PermItem> itemsById, Map<String, Set<String>> appEnts,
                                      Map<String, Set<String>> entItems, Set<String> chargedApps, Map<String, AppInfo> apps) {
        int row = f.getLineNum();
        boolean appOk = exists(resp, row, f.getAppNumber(), appExists, text("应用", "ComRoleService_14"));
        boolean entOk = exists(resp, row, f.getEntityNumber(), entExists, text("业务对象", "ComRoleService_15"));
        String itemNumber = f.getPermItemNumber();
        if (!isEmpty(f.getPermItemId())) {
            PermItem item = itemsById.get(f.getPermItemId());
            itemNumber = item == null ? null : item.getNumber();
            if (item == null) {
                resp.fail(row, String.format(text("权限项“%1$s”不存在。", "ComRoleService_16"), f.getPermItemId()));
            }
        } else if (!exists(resp, row, itemNumber, itemExists, text("权限项", "ComRoleService_17"))) {
            itemNumber = null;
        }
        if (appOk && entOk && !appEnts.getOrDefault(f.getAppNumber(), Set.of()).contains(f.getEntityNumber())) {
            resp.fail(row, String.format(text("业务对象“%1$s”不属于应用“%2$s”或不按该维度控制权限。", "ComRoleService_18"),
                    f.getEntityNumber(), f.getAppNumber()));
        }
        if (entOk && itemNumber != null && !entItems.getOrDefault(f.getEntityNumber(), Set.of()).contains(itemNumber)) {
            resp.fail(row, String.format(text("权限项“%1$s”不属于业务对象“%2$s”。", "ComRoleService_19"), itemNumber,
                    f.getEntityNumber()));
        }
        if (appOk && chargedApps != null && !chargedApps.isEmpty() && apps.values().stream()
                .noneMatch(a -> f.getAppNumber().equals(a.getNumber()) && chargedApps.contains(a.getId()))) {
            resp.fail(row, String.format(text("应用“%1$s”不在当前管理员的管辖范围内。", "ComRoleService_20"), f.getAppNumber()));
        }
    }

    private static boolean exists(PermCheckResp resp, int row, String number, Map<String, Boolean> exists, String label) {
        Map<String, Boolean> stored = new HashMap<>();
        exists.forEach((k, v) -> {
            if (Boolean.TRUE.equals(v)) {
                stored.put(k, v);
            }
        });
        return ImportChecks.known(resp, row, number, stored, label);
    }

    /** A cell holding one of the values of a drop-down (given by name). */
    private static void known(PermCheckResp resp, int row, String value, Map<String, String> valuesByName, String label) {
        if (!isEmpty(value) && !valuesByName.containsValue(value)) {
            resp.fail(row, String.format(text("%1$s“%2$s”不存在。", "ComRoleService_21"), label, value));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> orEmpty(Object map) {
        return map == null ? new HashMap<>() : (Map<K, V>) map;
    }
}
