/*
 * Builds the rows of a report on app entries that are published but have no menu. query turns the
 * cloudfilter selection into cloud ids and fetches matching rows as string maps from
 * PublishNoMenuAuthorizeUtil. It copies them into a fifteen-column data set and passes that set to
 * PermQueryReportUtil for ordering and filtering.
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
import kd.bos.permission.cache.util.PublishNoMenuAuthorizeUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * @description: 已发布但无菜单的应用入口报表数据
 */
public class PublishNoMenuAppEntRptListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * The key is the class name, so Algo work from every instance of this plugin shares one key.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {

        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");

        // An empty selection becomes an empty id set; the util decides what an empty set returns.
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
        // Unlike the other columns, this name keeps capital letters, so anything that refers to
        // this column must use publishNoMenuCloudId exactly.
        permFields.add(new Field("publishNoMenuCloudId", DataType.StringType));  //云ID
        permFields.add(new Field("publishnomenucloudnumber", DataType.StringType)); //云编码
        permFields.add(new Field("publishnomenucloudname", DataType.StringType)); //云名称
        permFields.add(new Field("publishnomenuappid", DataType.StringType));  //应用ID
        permFields.add(new Field("publishnomenuappnumber", DataType.StringType)); //应用编码
        permFields.add(new Field("publishnomenuappname", DataType.StringType)); //应用名称

        // Column order is fixed here and must match the order of each appended row.
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));

        //创建空的DataSetBuilder
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        List<Map<String, String>> list = PublishNoMenuAuthorizeUtil.getList(cloudIdSet);

        // Returns an empty fifteen-column data set when nothing matches, without going through the
        // ordering step.
        if (null == list || list.isEmpty()) {
            return builder.build();
        }
        //遍历
        for (Map<String, String> one : list) {
            String cloudId = one.get("cloudId");
            String cloudNumber = one.get("cloudNumber");
            String cloudName = one.get("cloudName");
            String appId = one.get("appId");
            String appNumber = one.get("appNumber");
            String appName = one.get("appName");
            String entId = one.get("entId");
            String entNum = one.get("entNum");
            String entName = one.get("entName");

            // The publishNoMenu keys feed the last six columns; any key absent from the map yields
            // a null cell.
            String publishNoMenuCloudId = one.get("publishNoMenuCloudId");
            String publishNoMenuCloudNumber = one.get("publishNoMenuCloudNumber");
            String publishNoMenuCloudName = one.get("publishNoMenuCloudName");
            String publishNoMenuAppId = one.get("publishNoMenuAppId");
            String publishNoMenuAppNumber = one.get("publishNoMenuAppNumber");
            String publishNoMenuAppName = one.get("publishNoMenuAppName");

            // Fifteen values in rowMeta order: nine entry columns, then six publishNoMenu columns.
            builder.append(new Object[]{cloudId, cloudNumber, cloudName, appId, appNumber,
                    appName, entId, entNum, entName, publishNoMenuCloudId, publishNoMenuCloudNumber, publishNoMenuCloudName, publishNoMenuAppId, publishNoMenuAppNumber, publishNoMenuAppName});
        }
        // Try-with-resources closes the intermediate set once the result has been produced from
        // it, with cloudnumber and appnumber given as the ordering columns.
        try (DataSet dataSet = builder.build()) {
            return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, dataSet, new String[]{"cloudnumber", "appnumber"});
        }
    }
}
