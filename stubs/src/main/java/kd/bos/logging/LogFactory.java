/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            private void write(String level, String message, Throwable t) {
                System.err.println(level + " " + owner.getSimpleName() + ": " + message + (t == null ? "" : " " + t));
            }

            @Override
            public void info(String message, Object... args) {
                String text = message;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                write("INFO", text, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", message, t);
            }

            @Override
            public void warn(Throwable t) {
                write("WARN", "", t);
            }

            @Override
            public void warn(String message) {
                write("WARN", message, null);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message, t);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        };
    }
}
