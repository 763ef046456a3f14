/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.logging;

/** A logger; the stand-in writes to standard error. */
public interface Log {
    void info(String message, Object... args);

    void warn(String message, Throwable t);

    void warn(Throwable t);

    void warn(String message);

    void error(String message, Throwable t);
}
