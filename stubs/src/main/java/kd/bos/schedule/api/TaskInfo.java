/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;
    private final boolean taskEnd;
    private final String status;

    @com.alibaba.fastjson.annotation.JSONCreator(parameterNames = {"id", "taskEnd", "status"})
    public TaskInfo(String id, boolean taskEnd, String status) {
        this.id = id;
        this.taskEnd = taskEnd;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public String getStatus() {
        return status;
    }

    private String data;

    /** What the task fed back at its end (its custom data as JSON). */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
