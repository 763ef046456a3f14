/*
 * Handles a click on a scheduled permission task by first querying the task's state. A finished
 * task is cleared, and its info is passed straight to the job's close callback through the main
 * view. An unfinished task gets a modal sch_taskprogress form that carries the app id, the job
 * form info as JSON and the task id. showProgressForm returns early when isExistProgressForm
 * reports an open form, and it records the new form's page id after showing it.
 */
package kd.bos.permission.formplugin.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 权限异步任务（用户直接授权、密钥轮换）的点击处理。
 * <p>
 * 任务未结束时显示任务进度界面；任务结束时清除任务，并把任务结果交给任务的关闭回调。
 *
 */
public class PermTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            // The result reaches the dispatching page as the progress form would hand it over on
            // closing: the task info as JSON under "taskinfo".
            Map<String, Object> result = new HashMap<>(1);
            result.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            IFormView view = getMainView();
            // The callback fires only when the main view is a FormView; for any other view the
            // finished task is cleared and the result never reaches the page.
            if (view instanceof FormView) {
                ((FormView) view).fireClosedCallBack(getJobFormInfo().getCloseCallBack(), result);
            }
        } else {
            showProgressForm();
        }
    }

    private void showProgressForm() {
        if (isExistProgressForm()) {
            return;
        }
        IFormView view = getMainView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        showParameter.getCustomParams().put("sch_clientjobinfo", SerializationUtils.toJsonString(getJobFormInfo()));
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        // The progress form hands the task info to the job's close callback when it closes.
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The page id is read after showForm, so the id kept is the one of the form actually
        // shown.
        setProgressPageId(showParameter.getPageId());
    }
}
