/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.logging;

/** A logger: the stand-in writes warnings and errors to standard error. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void warn(String message, Throwable t) {
        System.err.println("WARN " + name + ": " + message + (t == null ? "" : " " + t));
    }

    public void error(String message, Throwable t) {
        System.err.println("ERROR " + name + ": " + message + (t == null ? "" : " " + t));
    }

    public void warn(Throwable t) {
        System.err.println("WARN " + name + ": " + t);
    }

    /** A warning whose "{}" take the arguments in turn; a last Throwable argument is shown after it. */
    public void warn(String format, Object... args) {
        StringBuilder sb = new StringBuilder(format);
        for (Object a : args) {
            int at = sb.indexOf("{}");
            if (at < 0) {
                sb.append(' ').append(a);
            } else {
                sb.replace(at, at + 2, String.valueOf(a));
            }
        }
        System.err.println("WARN " + name + ": " + sb);
    }
}
