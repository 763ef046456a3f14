/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm.query;

/** The value of an "is empty" condition. */
public class QEmptyValue {
}
