/*
 * Stand-in for the permission service's SoD scan task, which cannot be had here. For each plan it
 * checks each of the plan's rules on the users its user condition admits: a user who holds the
 * rule's main item and one of its mutex items is a risk. The stand-in knows the holdings of roles
 * (t_perm_userrole); a rule on another entity type finds no risk. Each plan gets a report with its
 * details, saved through their save operations (the report's row is in t_perm_sodreport).
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PermSodTask extends AbstractTask {
    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        String taskId = (String) map.get("taskId");
        for (Object planId : (List<Object>) map.get("planIds")) {
            DynamicObject plan = DataStore.get().load("perm_sod_plan", planId);
            if (plan != null) {
                scan(plan, taskId);
            }
        }
    }

    private void scan(DynamicObject plan, String taskId) {
        List<DynamicObject> users = DataStore.get().query("bos_user", filters(plan.getString("userfilter_tag")));
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject ruleRow : plan.getDynamicObjectCollection("entryentity")) {
            DynamicObject rule = ruleRow.getDynamicObject("rule");
            DynamicObject group = rule == null ? null : rule.getDynamicObject("group");
            if (group == null || !"perm_role".equals(group.getString("entitytype"))) {
                continue;
            }
            for (DynamicObject user : users) {
                Set<String> roles = roles(user.getPkValue());
                if (!roles.contains(rule.getString("mainitem"))) {
                    continue;
                }
                for (DynamicObject mutex : rule.getDynamicObjectCollection("entryentity")) {
                    if (roles.contains(mutex.getString("mutexitem"))) {
                        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("perm_sod_reportdetail");
                        detail.set("rule", rule.getPkValue());
                        detail.set("user", user.getPkValue());
                        detail.set("mainitem", rule.getString("mainitem"));
                        detail.set("mutexitem", mutex.getString("mutexitem"));
                        details.add(detail);
                    }
                }
            }
        }
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("perm_sod_report");
        report.set("plan", plan.getPkValue());
        report.set("task", taskId);
        report.set("runstatus", "1");
        report.set("total", details.size());
        report.set("createtime", new java.util.Date());
        OperationServiceHelper.executeOperate("save", "perm_sod_report", new DynamicObject[]{report}, OperateOption.create());
        for (DynamicObject detail : details) {
            detail.set("group", report.getPkValue());
        }
        if (!details.isEmpty()) {
            OperationServiceHelper.executeOperate("save", "perm_sod_reportdetail", details.toArray(new DynamicObject[0]),
                    OperateOption.create());
        }
    }

    /** The conditions of a filter grid, as the plan stores them. */
    private static QFilter[] filters(String condition) {
        if (StringUtils.isBlank(condition)) {
            return null;
        }
        FilterCondition fc = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        List<QFilter> filters = new ArrayList<>();
        for (SimpleFilterRow row : fc.getFilterRow()) {
            String cp = row.getCompareType() == null ? "=" : row.getCompareType();
            Object value = "in".equals(cp) || "not in".equals(cp) ? row.getValue()
                    : row.getValue().isEmpty() ? null : row.getValue().get(0);
            filters.add(new QFilter(row.getFieldName(), cp, value));
        }
        return filters.toArray(new QFilter[0]);
    }

    private static Set<String> roles(Object userId) {
        return DB.query(DBRoute.permission, "select froleid from t_perm_userrole where fuserid = ?", new Object[]{userId},
                rs -> {
                    Set<String> roles = new HashSet<>();
                    while (rs.next()) {
                        roles.add(rs.getString(1));
                    }
                    return roles;
                });
    }
}
