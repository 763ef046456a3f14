/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;

/** A report form's plug-in: the report's own events besides the form's. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> list) {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** Whether the query may run; false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
                                     NumberFormatProvider numberFormatProvider) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    /** The model was filled from a saved filter scheme. */
    public void afterSetModelValue(DynamicObject scheme) {
    }
}
