/*
 * Stand-in for the form platform's scheduler, which cannot be had here: a dispatched job runs its
 * task class at once with the job's parameters; when it ends, its progress form shows how it ended
 * and what it hands back, the dispatching form hears the job form close with the task's id, and a
 * click on the task reaches the job's click class.
 */
package kd.bos.schedule.form;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public class JobForm {
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<String, Object[]> TASKS = new LinkedHashMap<>();

    /** Runs the job's task and returns the task's id. */
    public static synchronized String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = "task" + IDS.incrementAndGet();
        AbstractTask task = FormView.create(jobFormInfo.getJobInfo().getTaskClassname());
        // the job's parameters travel to the task as JSON, as they do to the scheduler's servers
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(jobFormInfo.getJobInfo().getParams()));
        params.put("taskId", taskId);
        String status = "COMPLETED";
        try {
            task.execute(RequestContext.get(), params);
        } catch (RuntimeException e) {
            status = "FAILED: " + e.getMessage();
        }
        String data = task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData());
        TASKS.put(taskId, new Object[]{jobFormInfo, view, status, data});
        // the progress form shows how the task ended and what it hands back to the page
        FormRuntime.log("task " + status + (data == null ? "" : " " + data));
        if (jobFormInfo.getCloseCallBack() != null && view instanceof FormView) {
            Map<String, Object> result = new HashMap<>();
            result.put("taskId", taskId);
            result.put("status", status);
            result.put("taskinfo", JSON.toJSONString(queryTask(taskId)));
            ((FormView) view).fireClosedCallBack(jobFormInfo.getCloseCallBack(), result);
        }
        return taskId;
    }

    public static synchronized TaskInfo queryTask(String taskId) {
        Object[] task = TASKS.get(taskId);
        if (task == null) {
            return null;
        }
        TaskInfo info = new TaskInfo(taskId, true, (String) task[2]);
        info.setData((String) task[3]);
        return info;
    }

    /** The id of the last task dispatched, or null. */
    public static synchronized String lastTaskId() {
        String last = null;
        for (String id : TASKS.keySet()) {
            last = id;
        }
        return last;
    }

    /** The user clicks a task in the task list: its job's click class handles it. */
    public static void clickTask(String taskId) {
        Object[] task;
        synchronized (JobForm.class) {
            task = TASKS.get(taskId);
        }
        if (task == null) {
            throw new IllegalArgumentException("no task " + taskId);
        }
        JobFormInfo info = (JobFormInfo) task[0];
        IFormView view = (IFormView) task[1];
        AbstractTaskClick click = FormView.create(info.getClickClassName());
        click.init(taskId, info, view, view.getParentView());
        ClickEventArgs e = new ClickEventArgs();
        click.click(e);
        if (e.isClearTask()) {
            synchronized (JobForm.class) {
                TASKS.remove(taskId);
            }
        }
    }

    public static synchronized void reset() {
        TASKS.clear();
    }
}
