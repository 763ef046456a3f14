/*
 * Drives the detail list of one risk report, opened with the custom parameters "group" (the report
 * key) and "text" (the report number). setFilter restricts the rows to that group.
 * afterCreateNewData appends the number to the title and copies the report's run status into the
 * runstatus field. Clicks on the rule name open the referenced rule instead of the detail bill.
 * Row data comes from PermSodReportDetailListDataProvider, which is installed before the list is
 * built.
 */
package kd.bos.permission.formplugin.sod;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.sod.SODUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险报告详情列表插件
 *
 */
public class PermSodReportDetailListPlugin extends AbstractSodTreeListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new PermSodReportDetailListDataProvider());
    }

    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        // When the list entity type is requested, the multi-basedata type of the ctrltype field is
        // rewritten through IsoDimHelper.
        IsoDimHelper.reWriteMultiBasedataType(args, "ctrltype", null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String title = (String)formShowParameter.getCustomParam("text");
        if (title != null) {
            // For example, caption "Report details" and number "RPT-001" give the title "Report
            // details-RPT-001".
            this.getView().setFormTitle(new LocaleString(formShowParameter.getCaption() + "-" + title));
        }
        // 设置报告运行结果
        Control runStatus = this.getControl("runstatus");
        // The run status is looked up only when the layout has a runstatus control. A report that
        // is not found leaves the field unchanged.
        if (runStatus != null) {
            Object reportId = formShowParameter.getCustomParam("group");
            DynamicObject reportObj = QueryServiceHelper.queryOne("perm_sod_report", "runstatus",
                new QFilter[] { new QFilter("id", "=", reportId) });
            if (reportObj != null) {
                this.getModel().setValue("runstatus", reportObj.get("runstatus"));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置过滤条件，根据传递的报告主键过滤group
        Object reportId = getView().getFormShowParameter().getCustomParam("group");
        if (reportId != null) {
            // Without a group parameter no filter is added, and the list shows the details of
            // every report.
            e.getQFilters().add(new QFilter("group", "=", reportId));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认跳转行为
        args.setCancel(true);
        // Default navigation is cancelled for every column. Only rule_name opens a form; other
        // hyperlink columns do nothing.
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        String fieldName = args.getFieldName();
        if ("rule_name".equals(fieldName)) {
            SODUtils.showView(this.getView(), currentRow, "perm_sod_reportdetail", "perm_sod_rule", "rule");
        }
    }
}
