/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.report;

/** A report column of a date field. */
public class DateTimeReportColumn extends ReportColumn {
}
