/*
 * Stand-in for the permission service's segregation-of-duties helper, which cannot be had here:
 * item names from the store, the rules, opening the SoD lists and forms, and queueing the scan
 * task through the scheduler.
 */
package kd.bos.permission.sod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class SODUtils {
    private static final String SCAN_TASK = "kd.bos.permission.service.sod.PermSodTask";
    private static final String SCAN_TASK_CLICK = "kd.bos.permission.formplugin.sod.PermSodTaskClick";

    /** For each item found, keyed by its key as text: its name and the values of the properties. */
    public static Map<String, Map<String, Object>> getItemNames(String entity, Collection<Object> ids,
                                                                 List<String> properties, boolean addEnableFilter) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", new ArrayList<>(ids));
        if (addEnableFilter) {
            filter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        for (DynamicObject obj : DataStore.get().query(entity, new QFilter[]{filter})) {
            Map<String, Object> values = new HashMap<>();
            for (String property : properties) {
                if (type.getProperty(property) != null) {
                    values.put(property, plain(obj.get(property)));
                }
            }
            values.put("name", type.getProperty("name") == null ? null : plain(obj.get("name")));
            result.put(String.valueOf(obj.getPkValue()), values);
        }
        return result;
    }

    private static Object plain(Object v) {
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("name") ? o.getString("name") : o.getPkValue();
        }
        return v;
    }

    public static ISimpleProperty getPrimaryKeyProp(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getPrimaryKey();
    }

    /** The stored rules by key, in the order given; only the enabled ones where asked. */
    public static Map<Object, DynamicObject> getAllRules(boolean onlyEnabled, boolean withEntries, String orderBy) {
        Map<Object, DynamicObject> rules = new LinkedHashMap<>();
        QFilter[] filters = onlyEnabled ? new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)} : null;
        List<DynamicObject> list = DataStore.get().query("perm_sod_rule", filters);
        if (orderBy != null) {
            list.sort((a, b) -> String.valueOf(a.get(orderBy)).compareTo(String.valueOf(b.get(orderBy))));
        }
        for (DynamicObject rule : list) {
            rules.put(rule.getPkValue(), rule);
        }
        return rules;
    }

    /** Opens the list of an entity in a new tab, with the parameters given. */
    public static void showListForm(IFormView view, String entity, Map<String, Object> customParameters) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParameters != null) {
            p.setCustomParams(customParameters);
        }
        view.showForm(p);
    }

    /** Opens, to view, the object a list row refers to through one of its fields. */
    public static void showView(IFormView view, ListSelectedRow row, String listEntity, String targetEntity,
                                String refProp) {
        DynamicObject obj = DataStore.get().load(listEntity, row.getPrimaryKeyValue());
        Object refPk = obj == null ? null : obj.get(refProp + "_id");
        if (refPk == null || DataStore.get().load(targetEntity, refPk) == null) {
            view.showTipNotification(ResManager.loadKDString("数据不存在。", "SODUtils_1", "bos-permission-sod"));
            return;
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(targetEntity);
        p.setPkId(refPk);
        p.setBillStatus(BillOperationStatus.VIEW);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }

    public static String addPermSodTask(AbstractFormPlugin plugin, long planId) {
        return addPermSodTask(plugin, Set.of(planId));
    }

    /** Queues the scan of the enabled plans among these; a message where none is left to scan. */
    public static String addPermSodTask(AbstractFormPlugin plugin, Set<Long> planIds) {
        List<Long> enabled = new ArrayList<>();
        for (Long planId : planIds) {
            DynamicObject plan = DataStore.get().load("perm_sod_plan", planId);
            if (plan != null && plan.getBoolean("enable")) {
                enabled.add(planId);
            }
        }
        if (enabled.isEmpty()) {
            return ResManager.loadKDString("已为禁用状态的方案，不执行扫描。", "SODUtils_2", "bos-permission-sod");
        }
        JobInfo job = new JobInfo();
        job.setAppId("secm");
        job.setName("PermSodTask");
        job.setTaskClassname(SCAN_TASK);
        job.getParams().put("planIds", enabled);
        JobFormInfo info = new JobFormInfo(job);
        info.setCaption(ResManager.loadKDString("权限风险扫描", "SODUtils_3", "bos-permission-sod"));
        info.setClickClassName(SCAN_TASK_CLICK);
        info.setCloseCallBack(new CloseCallBack(plugin, "permsodtask"));
        IFormView view = plugin.getView();
        if (!Boolean.FALSE.equals(view.getFormShowParameter().getCustomParam("permSodTaskShowMessage"))) {
            view.showSuccessNotification(ResManager.loadKDString("扫描任务已提交。", "SODUtils_4", "bos-permission-sod"));
        }
        JobForm.dispatch(info, view);
        return null;
    }

    /**
     * The scan task's form closed: a report list refreshes itself; another form shows the task's
     * result, which calls back under the close callback given.
     */
    @SuppressWarnings("unchecked")
    public static void taskClosedCallBack(IFormView view, ClosedCallBackEvent event, boolean isReportList,
                                          CloseCallBack closeCallBack) {
        if (!(event.getReturnData() instanceof Map)) {
            return;
        }
        Object taskId = ((Map<String, Object>) event.getReturnData()).get("taskId");
        if (isReportList) {
            ((ListView) view).refresh();
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_sod_resultconfirm");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("task", taskId);
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
    }

    /** Brings the function-permission query's items up to date; the stand-in's items are stored already up to date. */
    public static void permItemUpgrade(boolean force) {
    }
}
