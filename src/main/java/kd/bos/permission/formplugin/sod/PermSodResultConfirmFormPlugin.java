/*
 * Shows the scan outcome of one task and hands the task back to the opener. On creation it sums
 * ftotal over the task's rows in t_perm_sodreport with a parameterised query and puts the result
 * into the total field. The showreport operation returns the "task" parameter to the parent view.
 */
package kd.bos.permission.formplugin.sod;

import java.util.EventObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 查看扫描结果后处理类
 * 
 */

public class PermSodResultConfirmFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        queryRiskTotal();
    }

    private void queryRiskTotal() {
        String taskId = (String)this.getView().getFormShowParameter().getCustomParam("task");
        // Without a task parameter, the total stays at its default.
        if (taskId != null) {
            String sql = "select sum(ftotal) total from t_perm_sodreport where ftaskid = ?";
            DB.query(DBRoute.permission, sql, new Object[] {taskId}, resultSet -> {
                // The aggregate returns a single row. With no matching reports the sum is SQL
                // NULL, which getInt reads as 0.
                if (resultSet.next()) {
                    getModel().setValue("total", resultSet.getInt("total"));
                }
                return 0;
            });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String operateKey = event.getOperateKey();
        // 回传参数taskId给父页面
        if ("showreport".equals(operateKey)) {
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParam("task"));
        }
    }
}
