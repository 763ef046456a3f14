/*
 * Drives the cloud filter of a report. On the first query it fills the cloudfilter field and
 * filter with a fixed set of cloud records. On later queries it rebuilds the filter from whatever
 * the field holds. initDefaultQueryParam records in the page cache whether this is the first
 * query, and beforeQuery reads that flag, so the flag must be set before the query runs.
 */
package kd.bos.permission.formplugin.plugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 应用入口报表表单插件，首次打开时按默认云过滤
 */
public class NotOriPublishAppEntReportFormPlugin extends AbstractReportFormPlugin {

    // 首次打开时默认过滤的云ID
    private static Object[] cloudDynArr = new Object[]{"83bfebc800000bac", "0QLCSO6KKZC9", "83bfebc8000008ac"};

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);
        // Every column event is switched to sortable and filterable after the superclass has run.
        for (SortAndFilterEvent e : list) {
            e.setSort(true);
            e.setFilter(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cloudfilter control is assumed to be a BasedataEdit and is handed to
        // PermQueryReportUtil to set up its selection.
        BasedataEdit cloudF7 = (BasedataEdit) this.getControl("cloudfilter");
        PermQueryReportUtil.setCloudFilterForStdBlackList(cloudF7);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String initPage = this.getPageCache().get("initPage");

        if (StringUtils.isNotEmpty(initPage) && Objects.equals("1", initPage)) {
            FilterInfo filter = queryParam.getFilter();
            FilterItemInfo filterItem = filter.getFilterItem("cloudfilter");

            // A cloudfilter item already in the query is kept; the fixed clouds are loaded and
            // added only when no such item exists.
            if (null == filterItem) {
                DynamicObjectCollection cloudDynCol = new DynamicObjectCollection();
                DynamicObject cloudDynObj = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
                DynamicObject[] load = BusinessDataServiceHelper.load(cloudDynArr, cloudDynObj.getDynamicObjectType());

                cloudDynCol.addAll(new ArrayList(Arrays.asList(load)));
                filter.addFilterItem("cloudfilter", cloudDynCol);
            }
            // The field is set to the fixed ids even when the filter already had an item, so the
            // next query reads these clouds from the model.
            this.getModel().setValue("cloudfilter", cloudDynArr);
            this.getView().updateView("cloudfilter");
        } else {
            Object value = this.getModel().getValue("cloudfilter");

            if (null != value) {
                // The query's filter is replaced by a new one holding only cloudfilter, which
                // drops any other items of the incoming filter; when the field is empty, the
                // incoming filter stays.
                FilterInfo filter = new FilterInfo();
                // The field's rows hold the chosen clouds in fbasedataid; the filter carries the clouds themselves.
                DynamicObjectCollection doc = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).stream().map(row -> row.getDynamicObject("fbasedataid")).filter(Objects::nonNull).forEach(doc::add);
                filter.addFilterItem("cloudfilter", doc);
                queryParam.setFilter(filter);
            }
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        String initPage = this.getPageCache().get("initPage");

        // The first call finds the cache key empty and stores 1; every later call stores 0, so
        // only the first query applies the defaults.
        if (StringUtils.isEmpty(initPage)) {
            this.getPageCache().put("initPage", "1");
        } else {
            this.getPageCache().put("initPage", "0");
        }
    }
}
