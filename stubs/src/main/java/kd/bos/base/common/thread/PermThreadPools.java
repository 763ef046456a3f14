/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.base.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** The permission service's thread pool: work runs on a pool thread with the caller's request context. */
public class PermThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "perm-pool");
        t.setDaemon(true);
        return t;
    });

    public static <T> Future<T> submit(Callable<T> task, PermTaskType type) {
        RequestContext context = RequestContext.get();
        return POOL.submit(() -> {
            RequestContext.set(context);
            return task.call();
        });
    }
}
