/*
 * Builds the report for jumping from roles to their permissions. The report's filter selections
 * (roles, apps, entities, permission items, clouds) are turned into filter strings and passed to
 * PermQueryReportUtil to fetch role permission rows. These rows are then joined to a role query
 * that supplies each role's number and localized name, and to a cloud/app dataset that supplies
 * app and cloud columns. The result is handed back sorted and filtered. Each join replaces the
 * dataset, and every step after the first fetch depends on its columns: roleid for the role join,
 * appid for the cloud/app join.
 */
package kd.bos.permission.formplugin.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * @Description 角色给权限的跳转查询
 */

public class RolePermissionListDataRpt extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(RolePermissionListDataRpt.class);
    /**
     * The runtime class name is used as the prefix for the names of the datasets built here, so
     * they can be told apart from other reports' queries.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Final column set and order of the report, selected after the cloud/app join; app and cloud
     * come from that join and take the place of the appid column kept by the first join.
     */
    private static final String[] QUERY_FIELDS = new String[]{"number",
            "name",
            "entity",
            "funcpermitem",
            "app",
            "cloud",
            "ctrlfield",
            "ctrlfieldtype",
            "fieldscheme",
            "fieldschemenum",
            "fieldschemefrom",
            "ctrlmode",
            "propkey",
            "datarulepermitem",
            "datarulenum",
            "datarulename",
            "datarule"
    };

    @Override
    public DataSet query(ReportQueryParam quertParam, Object o) throws Throwable {
        try {
            // The actual filter field keys are read from the role_perm_report configuration rather
            // than hard-coded, so the app, entity, permission item and cloud filters are looked up
            // through this map.
            Map<String, String> fieldNumMap = new HashMap<>(10);
            PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "role_perm_report");
            FilterInfo filterInfo = quertParam.getFilter();
            // Only the role filter uses a fixed key; the other four go through fieldNumMap and
            // depend on it holding those names.
            DynamicObjectCollection roles = filterInfo.getDynamicObjectCollection("selectrole");
            DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
            DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
            DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
            DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
            String roleFilter = PermQueryReportUtil.idListToStr(roles);
            String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
            String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
            String permFilter = PermQueryReportUtil.idListToStr(perms);
            String cloudFilter = PermQueryReportUtil.idListToStr(clouds);

            // appFilter is replaced here, before any query, so both getRolePermDS and
            // getCloudAndAppDs receive the value adjusted from the cloud and app selections.
            appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);
            StringBuilder sql = new StringBuilder();

            DataSet allPermDS = PermQueryReportUtil.getRolePermDS(roleFilter, appFilter, entityFilter, permFilter);
            // The where clause 1!=1 can never match, so this returns a DataSet with no rows
            // instead of null; the report then shows an empty grid and skips the role and cloud
            // queries.
            if (allPermDS.isEmpty()) return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");

            //根据条件过滤角色表中的roleid
            sql.setLength(0);
            // The left join keeps roles that have no translation row for the current language;
            // their name is then null rather than the role being dropped.
            sql.append("select r.fid as roleid,r.fnumber as number,rl.fname as name ")
                    .append("from t_perm_role r ")
                    .append("left join t_perm_role_l rl on (r.fid=rl.fid and rl.flocaleid = ?) ")
                    .append("where 1=1 ");
            PermQueryReportUtil.appendFilters(sql, roleFilter, "r", "fid");
            // Binds the single placeholder in the join condition to the current request language
            // name, e.g. the language of the logged-in user's session.
            Object[] params = new Object[]{RequestContext.get().getLang().name()};
            DataSet roleDS = DB.queryDataSet(algoKey + "_roleFDS", DBRoute.permission, sql.toString(),params);

            // The join on roleid swaps the raw role id for the role's number and name and keeps
            // appid, which the cloud/app join below needs.
            allPermDS = allPermDS.join(roleDS)
                    .on("roleid", "roleid")
                    .select(new String[]{"number",
                            "name",
                            "entity",
                            "funcpermitem",
                            "appid",
                            "ctrlfield",
                            "ctrlfieldtype",
                            "fieldscheme",
                            "fieldschemenum",
                            "fieldschemefrom",
                            "ctrlmode",
                            "propkey",
                            "datarulepermitem",
                            "datarulenum",
                            "datarulename",
                            "datarule"
                    })
                    .finish();

            // The role join can remove every row, for example when no role matches roleFilter, so
            // emptiness is checked a second time with the same empty-result query.
            if (allPermDS.isEmpty()) return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
            //填入app cloud的名称
            DataSet cloudAppRunTimeDataSet = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter,algoKey);

            // Adds the app and cloud columns by matching appid; QUERY_FIELDS decides which columns
            // survive.
            allPermDS =  allPermDS.join(cloudAppRunTimeDataSet)
                    .on("appid", "appid")
                    .select(QUERY_FIELDS)
                    .finish();
            // Rows are sorted by role number, then entity, before the report's own ordering and
            // filtering are applied.
            return PermQueryReportUtil.orderByAndFilterResult(quertParam, allPermDS, new String[]{"number","entity"});

        } catch (Exception e) {
            // The error is logged as a warning and then thrown again, so the report framework
            // still sees the failure.
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }
}
