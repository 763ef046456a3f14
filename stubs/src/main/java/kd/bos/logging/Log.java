/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.logging;

/** A logger: lines go to the JVM's own logging. */
public interface Log {

    void info(String msg);

    void debug(String msg);

    void warn(String msg);
    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void debug(String msg, Object... args);

    void warn(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(Throwable t);
}
