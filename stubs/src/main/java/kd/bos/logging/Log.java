/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.logging;

/** A logger of the platform. */
public interface Log {
    void warn(String msg, Throwable t);

    void error(String msg, Throwable t);
}
