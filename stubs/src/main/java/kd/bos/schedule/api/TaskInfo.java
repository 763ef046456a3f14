/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;
    private final boolean taskEnd;
    private final String status;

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

    public TaskInfo(String id, boolean taskEnd, String status, String data) {
        this(id, taskEnd, status);
        this.data = data;
    }

    /** The task's own data as it last fed it back, in JSON. */
    public String getData() {
        return data;
    }
}
