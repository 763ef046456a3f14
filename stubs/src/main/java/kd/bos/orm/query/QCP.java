/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm.query;

/** The compare operators of a QFilter. */
public class QCP {
    public static final String equals = "=";
}
