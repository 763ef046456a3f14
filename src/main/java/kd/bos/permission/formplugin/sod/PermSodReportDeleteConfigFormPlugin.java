/*
 * Edits the two expiry settings of the perm_sod_report bill parameter and then starts a one-off
 * cleanup. afterCreateNewData copies the stored values into the form fields. After a successful
 * save operation, afterDoOperation writes the fields back through save(). Only when that write
 * succeeds is PermSodReportDeleteTask run once on the thread pool, with the current request
 * context and an empty parameter map.
 */
package kd.bos.permission.formplugin.sod;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.param.ParameterWriter;
import kd.bos.permission.service.sod.PermSodReportDeleteTask;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;

public class PermSodReportDeleteConfigFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null parameter leaves the field at its form default instead of overwriting it with
        // null.
        Object sodReportExpire = SystemParamServiceHelper.getBillParameter("perm_sod_report", "sodreportexpire");
        if (sodReportExpire != null) {
            this.getModel().setValue("sodreportexpire", sodReportExpire);
        }
        Object sodReportPlanExpire = SystemParamServiceHelper.getBillParameter("perm_sod_report", "sodreportplanexpire");
        if (sodReportPlanExpire != null) {
            this.getModel().setValue("sodreportplanexpire", sodReportPlanExpire);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        OperationResult operationResult = event.getOperationResult();
        // A missing or failed operation result skips both the parameter write and the cleanup
        // task.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = event.getOperateKey();
        // Because of the short-circuit &&, save() runs only for the "save" key, and the task is
        // submitted only if save() returned true.
        if (Objects.equals("save", operateKey) && save()) {
            // The task runs asynchronously under a fixed task name. The request context is carried
            // along, so RequestContext.get() inside the lambda returns the caller's context.
            ThreadPools.executeOnceIncludeRequestContext("PermSodReportDeleteConfigFormPlugin.PermSodReportDeleteTask", () -> {
                PermSodReportDeleteTask deleteTask = new PermSodReportDeleteTask();
                Map<String, Object> params = new HashMap<>(4);
                deleteTask.execute(RequestContext.get(), params);
            });
        }
    }

    /**
     * Both expiry values are written as one parameter map. Any exception is shown to the user and
     * reported as false, so no cleanup starts.
     */
    private boolean save() {
        try {
            Map<String, Object> params = new HashMap<>(4);
            params.put("sodreportexpire", this.getModel().getValue("sodreportexpire"));
            params.put("sodreportplanexpire", this.getModel().getValue("sodreportplanexpire"));
            ParameterWriter.saveBillParameter("perm_sod_report", params);
            return true;
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }
}
