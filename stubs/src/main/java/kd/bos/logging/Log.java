/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.logging;

/** A logger: lines go to the JVM's own logging. */
public interface Log {
    void info(String message);

    void debug(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    void debug(String format, Object... args);

    void warn(String format, Object... args);
}
