/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.report.filter;

import kd.bos.form.container.Container;

/** A report's filter panel: its first item holds the filter fields. */
public class ReportFilter extends Container {

}
