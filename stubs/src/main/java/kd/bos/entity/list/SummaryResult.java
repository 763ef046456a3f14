/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.list;

/** A summary row of a list (totals of its columns). */
public class SummaryResult {
}
