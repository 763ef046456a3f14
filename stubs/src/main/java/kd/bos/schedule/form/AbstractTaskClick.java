/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/** Handles the user's click on a task in the task list. */
public abstract class AbstractTaskClick {
    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private IFormView parentView;
    private String progressPageId;

    void init(String taskId, JobFormInfo jobFormInfo, IFormView mainView, IFormView parentView) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public abstract void click(ClickEventArgs e);

    public boolean release() {
        return false;
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public TaskInfo queryTask() {
        return JobForm.queryTask(taskId);
    }

    public boolean isExistProgressForm() {
        return progressPageId != null && mainView.getView(progressPageId) != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
