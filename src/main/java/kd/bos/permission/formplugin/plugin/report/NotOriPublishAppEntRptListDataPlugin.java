/*
 * Builds the rows of a report on app entries together with the cloud and app that their menus sit
 * in. query turns the cloudfilter selection into a set of cloud ids and asks
 * NotOriPublishAppFormAuthorizeUtil for matching rows as string maps. It copies each map into a
 * sixteen-column data set and hands that set to PermQueryReportUtil for ordering and filtering.
 */
package kd.bos.permission.formplugin.plugin.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.NotOriPublishAppFormAuthorizeUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * @description: 应用入口及其菜单所在云、应用的报表数据
 */
public class NotOriPublishAppEntRptListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * The class name serves as the Algo key, so every instance of this plugin computes under the
     * same key.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {

        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");

        // With no clouds selected, an empty set is passed on; the util decides what that selects.
        Set<String> cloudIdSet = CollectionUtils.isEmpty(clouds) ? new HashSet(1) :
                clouds.stream().map(x -> x.getString("id")).collect(Collectors.toSet());

        Algo algo = Algo.create(algoKey);
        //定义参与本次计算的字段集合
        List<Field> permFields = new ArrayList<Field>(16);
        permFields.add(new Field("cloudid", DataType.StringType)); //云ID
        permFields.add(new Field("cloudnumber", DataType.StringType)); //云编码
        permFields.add(new Field("cloudname", DataType.StringType)); //云名称
        permFields.add(new Field("appid", DataType.StringType)); //应用ID
        permFields.add(new Field("appnumber", DataType.StringType)); //应用编码
        permFields.add(new Field("appname", DataType.StringType)); //应用名称
        permFields.add(new Field("entid", DataType.StringType));  //入口ID
        permFields.add(new Field("entnum", DataType.StringType)); //入口编码
        permFields.add(new Field("entname", DataType.StringType)); //入口名称
        permFields.add(new Field("menucloudid", DataType.StringType));  //云ID
        permFields.add(new Field("menucloudnumber", DataType.StringType)); //云编码
        permFields.add(new Field("menucloudname", DataType.StringType)); //云名称
        permFields.add(new Field("menuappid", DataType.StringType));  //应用ID
        permFields.add(new Field("menuappnumber", DataType.StringType)); //应用编码
        permFields.add(new Field("menuappname", DataType.StringType)); //应用名称
        permFields.add(new Field("menuname", DataType.StringType)); //菜单名称
        // The field order here is the column order, so each appended array must list its values in
        // the same order.
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));

        //创建空的DataSetBuilder
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        List<Map<String, String>> list = NotOriPublishAppFormAuthorizeUtil.getList(cloudIdSet);

        // No rows yields an empty data set that still carries the sixteen-column schema, and the
        // ordering step is skipped.
        if (null == list || list.isEmpty()) {
            return builder.build();
        }
        //遍历
        for (Map<String, String> one : list) {
            // Map keys are camel-case while column names are lower-case; a key missing from the
            // map becomes a null cell.
            String cloudId = one.get("cloudId");
            String cloudNumber = one.get("cloudNumber");
            String cloudName = one.get("cloudName");
            String appId = one.get("appId");
            String appNumber = one.get("appNumber");
            String appName = one.get("appName");
            String entId = one.get("entId");
            String entNum = one.get("entNum");
            String entName = one.get("entName");

            String menuCloudId = one.get("menuCloudId");
            String menuCloudNumber = one.get("menuCloudNumber");
            String menuCloudName = one.get("menuCloudName");
            String menuAppId = one.get("menuAppId");
            String menuAppNumber = one.get("menuAppNumber");
            String menuAppName = one.get("menuAppName");

            String menuName = one.get("menuName");

            // Sixteen values, matching rowMeta position by position: the entry's columns first,
            // then the menu's cloud and app, then the menu name.
            builder.append(new Object[]{cloudId, cloudNumber, cloudName, appId, appNumber,
                    appName, entId, entNum, entName, menuCloudId, menuCloudNumber, menuCloudName, menuAppId, menuAppNumber, menuAppName, menuName});
        }
        // The built set is closed when the block exits, after orderByAndFilterResult has returned
        // its result.
        try (DataSet dataSet = builder.build()) {
            // cloudnumber and appnumber are passed as the ordering columns, along with the
            // report's query param.
            return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, dataSet, new String[]{"cloudnumber", "appnumber"});
        }
    }
}
