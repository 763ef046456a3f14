/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Opens a report, a linked query with the query it runs at once. */
public class ReportShowParameter extends FormShowParameter {
    private boolean linkQuery;
    private ReportQueryParam queryParam;

    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
