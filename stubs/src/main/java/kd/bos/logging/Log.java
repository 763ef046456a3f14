/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.logging;

/** A logger of the platform. */
public interface Log {
    void warn(String msg, Throwable t);

    void error(String msg, Throwable t);

    /** Warns with "{}" in the message replaced by the arguments in turn; a last Throwable argument is the cause. */
    default void warn(String msg, Object... args) {
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        String text = msg;
        for (Object arg : args) {
            if (arg != t && text.contains("{}")) {
                text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
            }
        }
        warn(text, t);
    }
}
