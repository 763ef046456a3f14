/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

/** A task the scheduler runs with the job's parameters. */
public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    private final java.util.List<String> progress = new java.util.ArrayList<>();
    private Map<String, Object> customData;
    private boolean stopped;

    /** How far the task is, in percent, as its progress form shows it. */
    public void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    public void feedbackProgress(int percent, String message, Map<String, Object> data) {
        progress.add(percent + "%" + (message == null ? "" : " " + message));
    }

    /** The data the task hands back to the form that dispatched it. */
    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** The user asked the task to stop. */
    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
