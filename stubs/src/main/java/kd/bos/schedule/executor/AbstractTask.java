/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** A task the scheduler runs with the job's parameters. */
public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    private int progress;
    private String progressDesc;
    private Map<String, Object> customData;
    private volatile boolean stopRequested;

    /** Tells the job form how far the task is; the stand-in keeps the last report. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
    }

    /** Hands the job form the task's own data; the stand-in keeps the last one, read when the task ends. */
    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data == null ? null : new HashMap<>(data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public boolean isStop() {
        return stopRequested;
    }

    /** Ends the task at the user's request. */
    public void stop() {
        throw new IllegalStateException("the task was stopped");
    }
}
