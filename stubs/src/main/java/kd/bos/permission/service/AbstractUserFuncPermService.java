/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.UserFuncDim;

/**
 * The function permissions of users by dimension, stored in an entity (user, bizapp, entitytype,
 * permitem, dimtype, dimid): the direct ones and the disabled ones, checked on import the same way.
 */
public abstract class AbstractUserFuncPermService {
    /** The stored rows the request asks for, by "user|entity|item|type|object". */
    static Map<String, UserFuncDim> userFuncDims(String entity, GetUserFuncDimReq req) {
        List<QFilter> filters = new ArrayList<>();
        add(filters, "id", req.getMainIdSet());
        add(filters, "user", req.getUserIdSet());
        add(filters, "user.number", req.getUserNumSet());
        add(filters, "bizapp", req.getAppIdSet());
        add(filters, "bizapp.number", req.getAppNumSet());
        add(filters, "entitytype.number", req.getEntNumSet());
        add(filters, "dimtype", req.getDimTypeSet());
        add(filters, "dimid", req.getDimIdSet());
        add(filters, "dimid.number", req.getDimNumSet());
        Map<String, UserFuncDim> map = new LinkedHashMap<>();
        for (DynamicObject o : DataStore.get().query(entity, filters.toArray(new QFilter[0]))) {
            DynamicObject user = o.getDynamicObject("user");
            DynamicObject ent = o.getDynamicObject("entitytype");
            UserFuncDim d = new UserFuncDim(o.getString("id"), user == null ? null : user.getLong("id"),
                    user == null ? null : user.getString("number"), o.getString("bizapp"),
                    ent == null ? null : ent.getString("number"), o.getString("permitem"), o.getString("dimtype"),
                    o.getLong("dimid"));
            map.put(d.getKey(), d);
        }
        return map;
    }

    private static void add(List<QFilter> filters, String field, Set<?> values) {
        if (values != null) {
            filters.add(new QFilter(field, "in", new ArrayList<>(values)));
        }
    }

    private static String text(String text, String id) {
        return ResManager.loadKDString(text, id, "bos-permission-business");
    }

    /**
     * Checks the rows of an import: the user, the dimension (of the import's type) and its object,
     * the app, the business object and the permission item must be given and stored; the user and
     * the object within the administrator's charge, the app too where the administrator's apps are
     * named; the business object in the app and controlled in the dimension type, the item one of
     * its items; a new row must not repeat a stored one, nor an earlier row.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        Map<String, Object> p = req.getCheckNeedParamMap();
        Map<String, ?> users = (Map<String, ?>) p.getOrDefault("userNumMap", new HashMap<>());
        Map<String, ?> ctrlTypes = (Map<String, ?>) p.getOrDefault("bigPermCtrlTypeMap", new HashMap<>());
        Map<String, Map<String, Set<Dim>>> dims = (Map<String, Map<String, Set<Dim>>>) p.getOrDefault("dimTypeDimNumDimMap", new HashMap<>());
        Map<String, GetHasPermPermCtrlObjResp> chargedDims = (Map<String, GetHasPermPermCtrlObjResp>) p.getOrDefault(
                "dimTypeAdminHasPermPermCtrlObjMap", new HashMap<>());
        Map<String, GetHasPermUserResp> chargedUsers = (Map<String, GetHasPermUserResp>) p.getOrDefault(
                "dimTypeAdminHasPermUserMap", new HashMap<>());
        Map<String, ?> apps = p.get("appMap") == null ? new HashMap<>() : (Map<String, ?>) p.get("appMap");
        Map<String, ?> ents = p.get("entMap") == null ? new HashMap<>() : (Map<String, ?>) p.get("entMap");
        Map<String, String> ctrlDims = p.get("formCtrlTypeMap") == null ? new HashMap<>() : (Map<String, String>) p.get("formCtrlTypeMap");
        Map<String, Set<PermItem>> itemsByNum = p.get("permItemMap") == null ? new HashMap<>() : (Map<String, Set<PermItem>>) p.get("permItemMap");
        Map<String, PermItem> itemsById = p.get("permItemExistMap") == null ? new HashMap<>() : (Map<String, PermItem>) p.get("permItemExistMap");
        Map<String, Set<String>> appEnts = (Map<String, Set<String>>) p.getOrDefault("appNumEntNumSetMap", new HashMap<>());
        Map<String, Set<String>> entItems = (Map<String, Set<String>>) p.getOrDefault("entNumPermItemNumSetMap", new HashMap<>());
        Set<String> chargedApps = (Set<String>) p.get("adminChargeAppSet");
        Map<String, ?> stored = (Map<String, ?>) p.getOrDefault("userFuncDimMap", p.getOrDefault("userDisFuncDimMap", new HashMap<>()));
        String importDimType = (String) p.get("PERM_IMPORT_DIMTYPE");
        PermCheckResp resp = new PermCheckResp();
        Map<String, Integer> seen = new HashMap<>();
        for (Object o : req.getNeedCheckBeanList()) {
            UserDirectPermImportBean bean = (UserDirectPermImportBean) o;
            int row = bean.getLineNum();
            boolean userOk = ImportChecks.known(resp, row, bean.getUserNumber(), users, text("用户", "UserFuncPerm_0"));
            boolean typeOk = ImportChecks.known(resp, row, bean.getDimTypeBig(), ctrlTypes, text("维度类型", "UserFuncPerm_1"));
            if (typeOk && importDimType != null && !importDimType.equals(bean.getDimTypeBig())) {
                resp.fail(row, String.format(text("“维度类型”须为“%1$s”。", "UserFuncPerm_2"), importDimType));
                typeOk = false;
            }
            boolean dimOk = typeOk && ImportChecks.known(resp, row, bean.getDimNum(),
                    dims.getOrDefault(bean.getDimType(), new HashMap<>()), text("维度", "UserFuncPerm_3"));
            Long dimId = dimOk ? dims.get(bean.getDimType()).get(bean.getDimNum()).iterator().next().getDimId() : null;
            GetHasPermPermCtrlObjResp chargeDim = chargedDims.get(bean.getDimType());
            if (dimOk && (chargeDim == null || !chargeDim.isAllObj() && !chargeDim.getObjIdSet().contains(dimId))) {
                resp.fail(row, String.format(text("维度“%1$s”不在当前管理员的管辖范围内。", "UserFuncPerm_4"), bean.getDimNum()));
            }
            GetHasPermUserResp chargeUser = chargedUsers.get(bean.getDimType());
            if (userOk && typeOk && (chargeUser == null || !chargeUser.isAllUser()
                    && !chargeUser.getUserNumSet().contains(bean.getUserNumber()))) {
                resp.fail(row, String.format(text("用户“%1$s”不在当前管理员的管辖范围内。", "UserFuncPerm_5"), bean.getUserNumber()));
            }
            boolean appOk = ImportChecks.known(resp, row, bean.getAppNumber(), apps, text("应用", "UserFuncPerm_6"));
            boolean entOk = ImportChecks.known(resp, row, bean.getEntityNumber(), ents, text("业务对象", "UserFuncPerm_7"));
            if (appOk && chargedApps != null && !chargedApps.isEmpty()) {
                Object app = ((Set<?>) apps.get(bean.getAppNumber())).iterator().next();
                if (!chargedApps.contains(((kd.bos.permission.model.perm.App) app).getId())) {
                    resp.fail(row, String.format(text("应用“%1$s”不在当前管理员的管辖范围内。", "UserFuncPerm_8"), bean.getAppNumber()));
                }
            }
            if (appOk && entOk && !appEnts.getOrDefault(bean.getAppNumber(), Set.of()).contains(bean.getEntityNumber())) {
                resp.fail(row, String.format(text("业务对象“%1$s”不属于应用“%2$s”。", "UserFuncPerm_9"), bean.getEntityNumber(),
                        bean.getAppNumber()));
            }
            if (entOk && typeOk && !bean.getDimTypeBig().equals(ctrlDims.get(bean.getEntityNumber()))) {
                resp.fail(row, String.format(text("业务对象“%1$s”不按“%2$s”控制权限。", "UserFuncPerm_10"), bean.getEntityNumber(),
                        bean.getDimTypeBig()));
            }
            PermItem item = null;
            if (bean.getPermItemId() != null && !bean.getPermItemId().isEmpty()) {
                item = itemsById.get(bean.getPermItemId());
            } else if (ImportChecks.known(resp, row, bean.getPermItemNumber(), itemsByNum, text("权限项", "UserFuncPerm_11"))) {
                item = itemsByNum.get(bean.getPermItemNumber()).iterator().next();
            }
            if (item == null && bean.getPermItemId() != null && !bean.getPermItemId().isEmpty()) {
                resp.fail(row, String.format(text("权限项“%1$s”不存在。", "UserFuncPerm_12"), bean.getPermItemId()));
            }
            if (item != null && entOk && !entItems.getOrDefault(bean.getEntityNumber(), Set.of()).contains(item.getNumber())) {
                resp.fail(row, String.format(text("权限项“%1$s”不属于业务对象“%2$s”。", "UserFuncPerm_13"), item.getNumber(),
                        bean.getEntityNumber()));
            }
            if (userOk && dimOk && entOk && item != null) {
                String key = bean.getUserNumber() + "|" + bean.getEntityNumber() + "|" + item.getId() + "|" + bean.getDimType()
                        + "|" + dimId;
                if (req.getEnumsImportType() == EnumsImportType.NEW && stored.containsKey(key)) {
                    resp.fail(row, text("该权限已分配，不能重复导入。", "UserFuncPerm_14"));
                }
                ImportChecks.unique(resp, row, key, seen);
            }
            if (!resp.getFailedErrorMap().containsKey(row)) {
                resp.pass(row, bean);
            }
        }
        return resp;
    }
}
