/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.user;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.user.handover.GetUserHandOverReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserHandOver;

/** The compare types of a user's hand-over, offered in data rules. */
public class UserHandOverService {
    public static ValueMapItem getCompareType_curUserHandOverAnd() {
        return new ValueMapItem("perm_curuserhandoverand", new LocaleString(
                ResManager.loadKDString("当前用户及其交接人", "UserHandOverService_0", "bos-permission-service")));
    }

    public static ValueMapItem getCompareType_nonCurUserHandOverAnd() {
        return new ValueMapItem("perm_noncuruserhandoverand", new LocaleString(
                ResManager.loadKDString("非当前用户及其交接人", "UserHandOverService_1", "bos-permission-service")));
    }
    private static final String ENTITY = "user_handover";

    /**
     * Checks a hand-over: users handing over and a user taking over are needed; a user cannot hand
     * over to themselves, and with the from-user limit only existing users may hand over. The
     * records of the users that pass are handed back.
     */
    public PermCheckResp beforeSaveCheck(UserHandOverBeforeSaveCheckReq req) {
        PermCheckResp resp = new PermCheckResp();
        String[] fromUsers = req.getFromUser() == null ? new String[0] : req.getFromUser();
        if (fromUsers.length == 0) {
            resp.setResMsg("Choose the users who hand over.");
            return resp;
        }
        if (StringUtils.isBlank(req.getToUser())) {
            resp.setResMsg("Choose the user who takes over.");
            return resp;
        }
        Long toUserId = Long.valueOf(req.getToUser());
        List<UserHandOver> passed = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        String[] sorted = fromUsers.clone();
        Arrays.sort(sorted);
        for (String fromUser : sorted) {
            Long fromUserId = Long.valueOf(fromUser);
            if (fromUserId.equals(toUserId)) {
                refused.add(fromUser + " cannot hand over to themselves");
            } else if (Boolean.TRUE.equals(req.getFromUerLimit()) && DataStore.get().load("bos_user", fromUserId) == null) {
                refused.add(fromUser + " is no user");
            } else {
                UserHandOver one = new UserHandOver();
                one.setFromUserId(fromUserId);
                one.setToUserId(toUserId);
                one.setCreatorId(RequestContext.get().getCurrUserId());
                one.setCreateTime(new Date());
                passed.add(one);
            }
        }
        resp.setPass(!passed.isEmpty());
        resp.setResMsg(String.join("; ", refused));
        resp.setPassedObjListStr(SerializationUtils.toJsonString(passed));
        return resp;
    }

    /** The hand-over records of the bills asked for, by the given key ("fid": the bill's id). */
    public static Map<Long, Set<UserHandOver>> getUserHandOverMap(GetUserHandOverReq req, String keyField) {
        Map<Long, Set<UserHandOver>> map = new HashMap<>();
        for (String mainId : req.getMainIdSet()) {
            DynamicObject dyn = DataStore.get().load(ENTITY, mainId);
            if (dyn == null) {
                continue;
            }
            UserHandOver one = new UserHandOver();
            one.setId(dyn.getLong("id"));
            one.setFromUserId(dyn.getLong("bd_from_id"));
            one.setToUserId(dyn.getLong("bd_to_id"));
            Long key = "fid".equals(keyField) ? one.getId() : one.getFromUserId();
            map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(one);
        }
        return map;
    }

    /** The users that may hand over: those meeting the custom filters, among the given ones where given. */
    public static Set<Long> getFromUserIdF7Range(List<QFilter> customFilters, Set<Long> userIds) {
        Set<Long> range = new LinkedHashSet<>();
        for (DynamicObject user : DataStore.get().query("bos_user", customFilters.toArray(new QFilter[0]))) {
            Long id = user.getLong("id");
            if (userIds == null || userIds.contains(id)) {
                range.add(id);
            }
        }
        return range;
    }

    /** The filter on the from-user field that keeps to that range; none where nothing limits it. */
    public static List<QFilter> getFromUserQfilter(List<QFilter> customFilters, Set<Long> userIds, String field) {
        List<QFilter> filters = new ArrayList<>();
        if ((customFilters == null || customFilters.isEmpty()) && userIds == null) {
            return filters;
        }
        filters.add(new QFilter(field, "in", getFromUserIdF7Range(customFilters == null ? new ArrayList<>() : customFilters, userIds)));
        return filters;
    }
}
