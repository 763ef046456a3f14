/*
 * Stand-in for the permission service's SoD report clean-up task, which cannot be had here. It
 * reads the perm_sod_report bill parameters: sodreportexpire, the days a report is kept, and
 * sodreportplanexpire, the number of newest reports kept for each plan (0 or blank keeps all). The
 * reports past either are deleted through their delete operation, which removes their details.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PermSodReportDeleteTask extends AbstractTask {
    private static final long DAY = 24L * 3600 * 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        int expireDays = number(SystemParamServiceHelper.getBillParameter("perm_sod_report", "sodreportexpire"));
        int keepPerPlan = number(SystemParamServiceHelper.getBillParameter("perm_sod_report", "sodreportplanexpire"));
        List<DynamicObject> reports = DataStore.get().loadAll("perm_sod_report");
        reports.sort((a, b) -> Long.compare(b.getLong("id"), a.getLong("id")));
        Date oldest = new Date(System.currentTimeMillis() - expireDays * DAY);
        Map<Object, Integer> kept = new HashMap<>();
        List<DynamicObject> expired = new ArrayList<>();
        for (DynamicObject report : reports) {
            Date created = report.getDate("createtime");
            int count = kept.merge(report.get("plan_id"), 1, Integer::sum);
            if (expireDays > 0 && created != null && created.before(oldest) || keepPerPlan > 0 && count > keepPerPlan) {
                expired.add(report);
            }
        }
        if (!expired.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", "perm_sod_report", expired.toArray(new DynamicObject[0]),
                    OperateOption.create());
        }
    }

    private static int number(Object value) {
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }
}
