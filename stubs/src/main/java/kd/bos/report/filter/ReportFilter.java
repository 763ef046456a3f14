/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.report.filter;

import kd.bos.form.container.Container;

/** The filter panel of a report. */
public class ReportFilter extends Container {

}
