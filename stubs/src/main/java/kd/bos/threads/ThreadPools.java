/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.threads;

import kd.bos.context.RequestContext;

/** Runs work for the caller; the stand-in runs it at once, in the caller's request context. */
public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String taskName, Runnable runnable) {
        RequestContext context = RequestContext.get();
        RequestContext.set(context);
        runnable.run();
    }

}
