/*
 * Builds the SQL fragments, DataSets and F7 list filters behind the permission query reports.
 * Selected rows are turned into quoted IN-lists such as "('a','b')", and "('')" marks an empty
 * selection that appendFilters skips. getRolePermDS full-joins a role's function permissions with
 * its data rules, then unions in property-level data rules and field-permission rows so that every
 * row has the same fifteen string columns. When report rows are packaged, dataRuleHandle and
 * fieldPermDataHandle turn stored rule JSON and field keys into readable text. The class keeps no
 * mutable state; its only fields are a logger and constants.
 */
package kd.bos.permission.formplugin.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsFieldPermCtrlMode;
import kd.bos.permission.enums.EnumsFpsFieldFrom;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import kd.bos.permission.service.user.UserHandOverService;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.sdk.annotation.SdkInternal;

/**
 * 用于处理权限报表查询的工具类
 */
@SdkInternal
public class PermQueryReportUtil {

    /**
     * Logger used only by dataRuleHandle, which logs rule-parsing and metadata failures and then
     * leaves the row unchanged.
     */
    private static final Log logger = LogFactory.getLog(PermQueryReportUtil.class);

    /**
     * Holds seven entries that pair index by index with FIELD_NAME. getFuncAndDataRuleDs passes
     * both arrays to addFields so that function and data-rule rows get the same trailing columns
     * as field-permission rows.
     */
    private static final String[] VALUE = {"''", "''", "''", "''", "''", "''", "''"};

    /**
     * The names and order match the last seven fields of the row meta in getRoleFieldPermDs and
     * the trailing aliases of the property-rule SQL. The unions in getFuncAndDataRuleDs and
     * getRolePermDS depend on that match.
     */
    private static final String[] FIELD_NAME = {"propkey", "ctrlfield", "ctrlmode", "ctrlfieldtype",
            "fieldscheme", "fieldschemenum", "fieldschemefrom"};

    /**
     * Key of a custom parameter on the form that hosts the user F7. Only the exact value "false"
     * turns off admin-scope filtering; a missing parameter leaves it on.
     */
    private static final String PERM_FORMCUSTPARAM_ADMINCHARGE = "perm_formcustparam_admincharge";

    /**
     * description: 为产品、业务对象过滤器设置排除云黑名单中的云数据
     *
     * @param cloudF7 : 设置F7过滤器的业务云
     * @return void
     */
    public static void setCloudFilterForStdBlackList(BasedataEdit cloudF7) {
        // The blacklist is read once, when the listener is registered, and the lambda captures
        // that list. Later blacklist changes do not reach this control, and an empty list means no
        // listener is added at all.
        List<String> filterCloudIds = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(filterCloudIds)) {
            // Runs each time the F7 list opens, before it is shown.
            cloudF7.addBeforeF7SelectListener(listener -> {
                ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
                List<QFilter> filters = params.getListFilterParameter().getQFilters();
                // The condition is appended to the list's existing QFilters, so it narrows what
                // other code has already set rather than replacing it.
                filters.add(new QFilter("id", "not in", filterCloudIds));
            });
        }
    }


    /**
     * 为业务对象Fk属性设置过滤条件
     *
     * @param objectTypeCtrl 业务对象Fk属性
     * @param dataModel      datamodel
     * @param appKey         产品属性的标识
     */
    public static void setBizObjectFilter(BasedataEdit objectTypeCtrl, IDataModel dataModel, String appKey) {
        // Everything in this lambda runs at each F7 open. The app selection is therefore read from
        // the model at that moment, not when the listener was added.
        objectTypeCtrl.addBeforeF7SelectListener(listener -> {
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();

            // 过滤出指定应用的业务对象
            DynamicObjectCollection appList = (DynamicObjectCollection) dataModel.getValue(appKey);
            // 关联扩展产品
            Set<String> allbizObjByApps = getAllBizObjByAppListIncludeExt(appList);
            //需要将Form云黑名单中的数据去掉
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
            // Blacklisted form numbers are removed from the set before it is captured in the "in"
            // filter below. Removing them afterwards would not affect the filter.
            if (!CollectionUtils.isEmpty(formNumsFromStdBlackList)) {
                allbizObjByApps.removeAll(formNumsFromStdBlackList);
            }
            // When no app is selected, getAllBizObjByAppListIncludeExt adds no app condition. The
            // set then holds every business object known to both source tables, so this filter
            // does not narrow by app.
            filters.add(new QFilter("id", "in", allbizObjByApps));

            //需要将产品云黑名单中的产品下的数据去掉
            List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
            // This is a separate condition from the id filter above. An object still in the set is
            // hidden when its owning app is blacklisted.
            if (!CollectionUtils.isEmpty(appIdsFromStdBlackList)) {
                //注意此处filter字段是缺省产品属性cBizAppProp的字段名bizappid，而不是columnName fbizappid
                filters.add(new QFilter("bizappid", "not in", appIdsFromStdBlackList));
            }
        });
    }

    /**
     * description:设置基础功能权限的过滤器，可过滤出指定的业务对象下的权限项
     *
     * @param permItemF7 : 过滤器设置的基础功能权限项
     * @param dataModel  : 该页面的datamodel
     * @param entityKey  : 指定ctrantity页面上的entity的主标识
     * @return void
     */
    public static void setPermItemFilter(BasedataEdit permItemF7, IDataModel dataModel, String entityKey) {
        // Registers a listener that narrows the permission-item F7 to the items bound to the
        // entities selected in the entityKey field at open time.
        permItemF7.addBeforeF7SelectListener(listener -> {
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();

            // 过滤出指定实体下的权限项
            DynamicObjectCollection entList = (DynamicObjectCollection) dataModel.getValue(entityKey);
            // With no entity selected, the method returns before adding a filter, so every
            // permission item stays selectable.
            if (null == entList || entList.isEmpty()) {
                return;
            }
            List<String> entIds = new ArrayList<>(entList.size());
            for (DynamicObject entity : entList) {
                // The multi-basedata row holds the selected entity's key in fbasedataid_id.
                // Concatenating with "" turns it into the String used in the query below.
                entIds.add(entity.get("fbasedataid_id") + "");
            }
            // perm_functionperm links entity types to permission items. One query covers all
            // selected entities through an "in" condition.
            DynamicObjectCollection permItemObjCol = QueryServiceHelper.query("perm_functionperm", "permitem", new QFilter[]
                    {new QFilter("entitytype", "in", entIds)});
            // If no binding row is found, no filter is added and the list stays unfiltered. It
            // does not become empty.
            if (null == permItemObjCol || permItemObjCol.isEmpty()) {
                return;
            }
            // A set, because one permission item can be bound to several of the selected entities.
            Set<String> permItemIds = new HashSet<>(permItemObjCol.size());
            for (DynamicObject permItemObj : permItemObjCol) {
                permItemIds.add(permItemObj.getString("permitem"));
            }
            filters.add(new QFilter("id", "in", permItemIds));
        });
    }

    /**
     * 为产品Fk属性设置过滤条件
     *
     * @param appF7     产品属性
     * @param dataModel datamodel
     * @param cloudKey  云属性的标识
     */
    public static void setAppFilter(BasedataEdit appF7, IDataModel dataModel, String cloudKey) {

        // The cloud selection is read from cloudKey each time the F7 opens, so the app list
        // follows the current cloud choice.
        appF7.addBeforeF7SelectListener(listener -> {
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();

            //过滤出指定业务云的产品
            DynamicObjectCollection cloudList = (DynamicObjectCollection) dataModel.getValue(cloudKey);

            // An empty cloud selection makes getAllAppsByCloudList return every deployed, visible
            // app, so this id filter then limits only by those two flags.
            List<Object> allAppsByCloud = getAllAppsByCloudList(cloudList);
            filters.add(new QFilter("id", "in", allAppsByCloud));

            //需要将云、产品黑名单里面的产品数据去掉
            List<String> cloudIdsFromStdBlackLists = PermFormCommonUtil.getCloudIdsFromStdBlackList();
            if (!CollectionUtils.isEmpty(cloudIdsFromStdBlackLists)) {
                filters.add(new QFilter("cloud", "not in", cloudIdsFromStdBlackLists));
            }
            List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
            if (!CollectionUtils.isEmpty(appIdsFromStdBlackList)) {
                filters.add(new QFilter("id", "not in", appIdsFromStdBlackList));
            }
        });

    }

    //通过云查询出已部署且可见的所有应用，排除被其他产品作为master引用的产品
    public static List<Object> getAllAppsByCloudList(DynamicObjectCollection cloudList) {

        // Collects the ids of deployed, visible apps in the selected clouds, then removes every
        // app named as another app's master, so for each master/extension pair only the extension
        // remains.
        List<Object> appIdList = new ArrayList<>();
        //masterid 对应的产品，用于后续排除
        List<Object> appIdListForDel = new ArrayList<>();
        List<Object> cloudIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : cloudList) {
            //fk直接取基础资料的主键
            String number = (String) dynamicObject.get(2);
            QFilter numberFilter = new QFilter("id", "=", number);
            // Each selected cloud is looked up with its own query. Ids no longer present in
            // bos_devportal_bizcloud are dropped instead of being passed on.
            DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id", new QFilter[]{numberFilter});
            if (cloud != null) {
                cloudIdList.add(cloud.get("id"));
            }
        }
        QFilter cloudfilter = new QFilter("bizcloud_id", "in", cloudIdList);
        // The status and visibility conditions are used in both branches below; only the cloud
        // condition is optional.
        QFilter statusfilter = new QFilter("deploystatus", "=", "2");
        QFilter visiblefilter = new QFilter("visible", "=", '1');
        QFilter[] filters = null;
        // If none of the selected clouds resolved, the cloud condition is left out, so apps from
        // all clouds pass and the result is not empty.
        if (cloudIdList.size() > 0) {
            filters = new QFilter[]{cloudfilter, statusfilter, visiblefilter};
        } else {
            filters = new QFilter[]{statusfilter, visiblefilter};
        }
        // masterid is read alongside id so that master apps can be removed after the loop.
        DynamicObjectCollection lst = QueryServiceHelper.query("bos_devportal_bizapp",
                "id,masterid", filters);
        for (DynamicObject dynamicObject : lst) {
            String id = dynamicObject.getString("id");
            //master id 记录用于后续排除
            String masterid = dynamicObject.getString("masterid");
            //通过云查询出的产品id
            appIdList.add(id);
            // Only non-empty masterid values are collected. A masterid pointing to an app outside
            // the result has no effect on the removal.
            if (!StringUtils.isEmpty(masterid)) {
                appIdListForDel.add(masterid);
            }
        }
        // Example: the query returns A, and B with masterid A. The ids are [A, B], the removal
        // list is [A], and the result is [B].
        appIdList = ListUtil.removeAll(appIdList, appIdListForDel);
        return appIdList;
    }

    /**
     * Returns business-object keys for the selected apps, widened by every app on their
     * inheritance paths. Keys are gathered from t_perm_bizobjapp and from a meta design table, so
     * one set mixes both sources.
     */
    public static Set<String> getAllBizObjByAppListIncludeExt(DynamicObjectCollection appList) {
        Set<Object> appIdList = new HashSet<>(8);
        Set<String> addSet = new HashSet<>(8);
        // When no app is selected, no inheritance query runs, appIdList stays empty, and the later
        // queries get no where clause.
        if (!appList.isEmpty()) {
            for (DynamicObject dynamicObject : appList) {
                // Index 2 of each multi-basedata row is taken as the app id, the same convention
                // as getAllAppsByCloudList.
                appIdList.add(dynamicObject.get(2));
            }

            Object[] selectedAppIds = appIdList.toArray();
            //关联扩展产品
            StringBuilder extAppId = new StringBuilder();
            extAppId.append("select finheritpath from t_meta_bizapp");
            // One "?" is generated per selected id and bound to selectedAppIds. Rows whose
            // finheritpath is a single space are left out.
            extAppId.append(" where fid in (").append(placeholders(selectedAppIds.length)).append(')')
                    .append(" and finheritpath <> ' ' ");
            // The handler adds to appIdList while it reads rows. This is why the parameters were
            // copied into selectedAppIds first and not passed from the live set.
            DB.query(DBRoute.meta, extAppId.toString(), selectedAppIds, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        String inheritPath = resultSet.getString("finheritpath");
                        // finheritpath is a comma-separated list of app ids. Example: "a1,a2" adds
                        // a1 and a2, and the set absorbs any id already selected.
                        String[] split = inheritPath.split(",");
                        for (String appId : split) {
                            appIdList.add(appId);
                        }
                    }
                    return null;
                }
            });
        }

        // The parameters are taken after the inheritance ids were added, so both following queries
        // cover the extended apps as well.
        Object[] appParams = appIdList.toArray();
        String sql = "select fbizobjid from t_perm_bizobjapp ";
        // The test is on appList, not on appParams. With no selection there are no placeholders
        // and no parameters to bind, and every row is read.
        if (!appList.isEmpty()) {
            sql += " where fbizappid in ( " + placeholders(appParams.length) + ")";
        }
        // fbizobjid values from the permission database go into the same addSet as the meta keys
        // read below.
        DB.query(DBRoute.permission, sql, appParams, resultSet -> {
            while (resultSet.next()) {
                addSet.add(resultSet.getString("fbizobjid"));
            }
            return null;
        });
        // The flag decides both which table is queried and which column is read in the handler. It
        // is read once so that the two always agree: form numbers when set, main-entity ids
        // otherwise.
        boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
        if (hasEnabledLayoutCheckPerm) {
            sql = "select fnumber from t_meta_formdesign ";
        } else {
            sql = "select fid from t_meta_mainentityinfo ";
        }
        if (!appList.isEmpty()) {
            sql += " where fbizappid in ( " + placeholders(appParams.length) + ")";
        }
        // The same appParams are bound again, so this query uses the identical app list,
        // extensions included.
        DB.query(DBRoute.meta, sql, appParams, resultSet -> {
            while (resultSet.next()) {
                if (hasEnabledLayoutCheckPerm) {
                    addSet.add(resultSet.getString("fnumber"));
                } else {
                    addSet.add(resultSet.getString("fid"));
                }
            }
            return null;
        });
        return addSet;
    }

    /**
     * 添加F7过滤条件
     */
    public static void addF7Filter(BasedataEdit cloudF7, BasedataEdit appF7, BasedataEdit entityF7, BasedataEdit permItemF7, BasedataEdit userF7, IDataModel model, Map<String, String> fieldNumMap) {

        // 按照云屏蔽名单过滤云产品
        if (cloudF7 != null) {
            // Each F7 is wired only when its control is passed in, so a report can pass null for
            // fields it lacks.
            setCloudFilterForStdBlackList(cloudF7);
        }
        // 按照已选云过滤已选产品
        if (appF7 != null) {
            // The fieldNumMap keys are logical names; their values are this report's actual field
            // keys, as filled by loadFieldNumMap.
            setAppFilter(appF7, model, fieldNumMap.get("cloudfilter"));
        }
        // 按照已选产品过滤已选实体
        if (entityF7 != null) {
            // The entity F7 reads its app selection from the field mapped under "appfilter". This
            // chains cloud → app → entity → permission item.
            setBizObjectFilter(entityF7, model, fieldNumMap.get("appfilter"));
        }
        // 按照已选实体过滤基础功能权限
        if (permItemF7 != null) {
            // The permission-item F7 reads the entity field mapped under "entityfilter".
            setPermItemFilter(permItemF7, model, fieldNumMap.get("entityfilter"));
        }
        // 按用户管理员范围过滤已选人员
        if (userF7 != null) {
            // The view is taken at registration time, and the lambda uses it to read the
            // admin-charge flag from the hosting form.
            IFormView formView = userF7.getView();
            // Registers a listener that, at each open, restricts the user F7 to enabled,
            // non-forbidden users and, when admin scope applies, to the users the current admin
            // manages.
            userF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                //添加参数，标记外部用户也要带出来
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("externalUserType", "all");
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

                List<QFilter> filter = new ArrayList<>(8);
                // These two conditions are always added, whatever the admin-scope outcome below.
                filter.add(new QFilter("enable", "=", "1"));
                filter.add(new QFilter("isforbidden", "=", "0"));
                //管理员范围控制
                String adminChargeFlag = formView.getFormShowParameter().getCustomParam(PERM_FORMCUSTPARAM_ADMINCHARGE);
                long currUserId = RequestContext.get().getCurrUserId();
                boolean isAdminUser = PermissionServiceHelper.isAdminUser(currUserId);
                // Admin scope is applied only when all three hold: the flag is not "false", this
                // version check with argument 7 returns true, and the current user is an admin.
                boolean initVersion7 = InitailVersionServiceHelper.isInitailVersion(7);
                //如果不为false,则需要做管理员范围控制
                if (!"false".equals(adminChargeFlag) && initVersion7 && isAdminUser) {
                    GetAdminChargeUserReq getAdminChargeUserReq = new GetAdminChargeUserReq();
                    getAdminChargeUserReq.setAdminUserId(currUserId);
                    UserScopeResult adminChargeUser = PermissionServiceHelper.getAdminChargeUser(getAdminChargeUserReq);
                    //如果为allUser不需要控制
                    if (adminChargeUser != null && !adminChargeUser.isAllUser()) {
                        List<Long> userIds = adminChargeUser.getUserIDs();
                        // A null id list is replaced with an empty list, so the "in" condition
                        // still receives a collection.
                        if (userIds == null) {
                            userIds = new ArrayList<>(0);
                        }
                        filter.add(new QFilter("id", "in", userIds));
                    }
                }
                // The collected filters are appended in one call to the list's existing QFilters.
                formShowParameter.getListFilterParameter().getQFilters().addAll(filter);
            });
        }
    }

    /**
     * Builds an IN-list from each object's "id". Example: ids 10 and 20 give "('10','20')". Null
     * or empty input gives "('')", which the appendFilters overloads treat as no restriction.
     */
    public static String idListToStr(DynamicObjectCollection objList) {
        if (null == objList || objList.isEmpty()) {
            return "('')";
        }
        // Every element goes through quoteValue, so an embedded single quote is doubled.
        StringBuilder sb = new StringBuilder("(");
        for (DynamicObject obj : objList) {
            sb.append(quoteValue(obj.get("id"))).append(',');
        }
        // The loop ran at least once, because empty input returned earlier, so a trailing comma is
        // always there to remove.
        sb.deleteCharAt(sb.length() - 1);//去除末尾","
        sb.append(')');
        return sb.toString();
    }

    /**
     * Returns count question marks joined by commas. Example: 3 gives "?,?,?", and 0 gives an
     * empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Wraps the value's String form in single quotes and doubles any embedded quote. Example:
     * O'Neil becomes 'O''Neil', and null becomes 'null'.
     */
    private static String quoteValue(Object value) {
        return '\'' + String.valueOf(value).replace("'", "''") + '\'';
    }

    /**
     * Appends " and alias.colName in " followed by the ready-made list, unless the list is the
     * "('')" sentinel. The fragment starts with " and", so each caller's SQL already ends in a
     * where clause such as "where 1=1". filter must not be null.
     */
    public static void appendFilters(StringBuilder sql, String filter, String alias, String colName) {
        if (!filter.equals("('')")) {
            sql.append(String.format(" and %s.%s in ", alias, colName)).append(filter);
        }
    }

    /**
     * For the org dimension, the org IN-list is used with the same sentinel rule. For any other
     * dimension, dim is compared with "=", and 0 means no restriction. Example: dim 5 with alias
     * "ur" and column "forgid" gives " and ur.forgid = 5".
     */
    public static void appendFilters(StringBuilder sql, String selectDimType, String orgFilter, Long dim, String alias, String colName) {
        // The dimension type chooses the branch, so orgFilter is ignored unless the type is
        // bos_org.
        if ("bos_org".equals(selectDimType)) {
            if (!"('')".equals(orgFilter)) {
                sql.append(String.format(" and %s.%s in ", alias, colName)).append(orgFilter);
            }
        } else {
            // dim is a Long compared with the int 0, so it is unboxed here.
            if (dim != 0) {
                sql.append(String.format(" and %s.%s = ", alias, colName)).append(dim);
            }
        }
    }

    /**
     * 获取过滤后的业务实体number，过滤方式是：若实体没有父实体，则直接保留实体number；若实体有父实体，则改为保留父实体number；
     *
     * @param col 已选单据
     * @return 过滤后的number列表
     */
    public static List<String> getFilterEntityNums(DynamicObjectCollection col) {
        // Returns null, not an empty list, on empty input. Callers check the result with
        // CollectionUtils.isEmpty.
        if (col == null || col.isEmpty()) {
            return null;
        }

        // The ids of these rows are entity numbers; they are matched against fnumber below. The
        // set removes duplicate selections.
        Set<String> entityNumSet = col.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(entityNumSet)) {
            return null;
        }
        List<String> entityNums = new ArrayList<>(col.size());
        // The same placeholder string is used in both branches of the union. This is why the
        // parameter list holds the set twice, in the same iteration order.
        String entityNumPlaceholders = placeholders(entityNumSet.size());
        StringBuilder sql = new StringBuilder();
        // The first branch swaps each entity that has a master for its master's number. The second
        // keeps entities whose fmasterid is a single space. Example: children X and Y of P plus
        // standalone Z give P and Z, and the union keeps P once.
        sql.append("select fnumber from t_meta_formdesign  where fid in ");
        sql.append("(select  fmasterid from t_meta_formdesign where fnumber in (")
                .append(entityNumPlaceholders).append(")").append(" and fmasterid != ' ' )");
        sql.append(" union ");
        sql.append("select  fnumber from t_meta_formdesign where fnumber in (").append(entityNumPlaceholders)
                .append(") and fmasterid = ' ' ");
        // The set is added twice to fill both groups of placeholders. Because both copies come
        // from the same set, their order matches.
        List<Object> entityNumParams = new ArrayList<>(entityNumSet.size() * 2);
        entityNumParams.addAll(entityNumSet);
        entityNumParams.addAll(entityNumSet);
        DB.query(DBRoute.meta, sql.toString(), entityNumParams.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    String number = resultSet.getString("fnumber");
                    entityNums.add(number);
                }
                return null;
            }
        });
        return entityNums;
    }

    /**
     * Same IN-list format and "('')" sentinel as idListToStr, built from the master-resolved
     * numbers.
     */
    public static String getFilterEntityNumsStr(DynamicObjectCollection col) {
        List<String> filterEntityNums = getFilterEntityNums(col);
        if (CollectionUtils.isEmpty(filterEntityNums)) {
            return "('')";
        }
        StringBuilder sb = new StringBuilder("(");
        for (String entityNum : filterEntityNums) {
            sb.append(quoteValue(entityNum)).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);//去除末尾","
        sb.append(')');
        return sb.toString();
    }

    /**
     * 获取已选产品对应的Master产品的id列表
     *
     * @param objList 选择的产品
     * @return 过滤后的Master产品的id列表
     */
    public static List<String> getFilterAppIds(DynamicObjectCollection objList) {
        // Unlike getFilterEntityNums, this returns an empty list rather than null when nothing is
        // selected.
        if (CollectionUtils.isEmpty(objList)) {
            return new ArrayList<>(1);
        }
        // The selected rows' "id" values, deduplicated, become the bind parameters for the query
        // below.
        Set<String> appIdSet = objList.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(appIdSet)) {
            return new ArrayList<>(1);
        }

        List<String> appIdList = new ArrayList<>(appIdSet.size());

        StringBuilder sql = new StringBuilder();
        sql.append("select fid, fmasterid from t_meta_bizapp");
        sql.append(" where fid in (").append(placeholders(appIdSet.size())).append(")");
        // Only ids found in t_meta_bizapp produce a result, so unknown ids disappear from the
        // list.
        DB.query(DBRoute.meta, sql.toString(), appIdSet.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    String fid = resultSet.getString("fid");
                    String fmasterid = resultSet.getString("fmasterid");
                    // A non-empty fmasterid replaces the app's own id. The result is a list, so
                    // two extensions of one master add that master twice.
                    appIdList.add(kd.bos.util.StringUtils.isEmpty(fmasterid) ? fid : fmasterid);
                }
                return null;
            }
        });
        return appIdList;
    }

    /**
     * Builds the app IN-list from the master-resolved ids. An empty result gives the "('')"
     * sentinel.
     */
    public static String getFilterAppIdsStr(DynamicObjectCollection col) {
        List<String> filterAppIds = getFilterAppIds(col);
        if (CollectionUtils.isEmpty(filterAppIds)) {
            return "('')";
        }
        StringBuilder sb = new StringBuilder("(");
        for (String appid : filterAppIds) {
            sb.append(quoteValue(appid)).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);//去除末尾","
        sb.append(')');
        return sb.toString();
    }

    /**
     * Returns app id, localised app name and localised cloud name. The inner join to
     * t_meta_bizcloud drops apps without a cloud, and the two IN-lists are appended after "where
     * 1=1".
     */
    public static DataSet getCloudAndAppDs(String appFilter, String cloudFilter, String algoKey) {
        String localeName = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        // The three "flocaleid = ?" conditions are bound, in order, to the same locale name.
        sql.append("select app.fid as appid, apprtl.fname as app, ")
                .append(" cloudl.fname as cloud ")
                .append("from t_meta_bizapp app ")
                .append("left join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
                .append("left join t_meta_bizapp_l appl on (appl.fid = app.fid and appl.flocaleid = ?) ")
                .append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
                .append("left join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) where 1=1 ");
        appendFilters(sql, appFilter, "app", "fid");
        appendFilters(sql, cloudFilter, "cloud", "fid");
        // There is one entry per placeholder, so adding a localised join means adding another
        // locale entry here.
        Object params[] = {localeName, localeName, localeName};
        return DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);
    }

    /**
     * 获取已选组织或其他指定维度的对象id、number、name
     *
     * @param selectDimType 所选维度
     */
    public static DataSet getDimInfoDs(String selectDimType, String orgFilter, Long dim, String algoKey) {
        // Both branches return dimid, dimtypenum and dimtypename, so callers read the same columns
        // for any dimension type.
        if (selectDimType.equals("bos_org")) {
            StringBuilder sql = new StringBuilder("select org.fid as dimid,org.fnumber as dimtypenum, ")
                    .append("case when orgl.fname is null or orgl.fname = '' or orgl.fname = ' ' ")
                    .append("then org.fname ").append("else orgl.fname ").append("end as dimtypename ")
                    .append("from t_org_org org ")
                    .append("left join t_org_org_l orgl on (org.fid = orgl.fid and orgl.flocaleid = ?) ")
                    .append("where 1=1 ");
            PermQueryReportUtil.appendFilters(sql, orgFilter, "org", "fid");
            return DB.queryDataSet(algoKey, DBRoute.basedata, sql.toString(), new Object[]{RequestContext.get().getLang().name()});
        } else {
            // The cast assumes the dimension type is base data; its metadata supplies the number
            // and name property names used as select fields.
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(selectDimType);
            String numberProperty = dataEntityType.getNumberProperty();
            String nameProperty = dataEntityType.getNameProperty();
            QFilter qFilter = null;
            // A dim of 0 leaves qFilter null, so no id condition is built for the query.
            if (!dim.equals(0L)) {
                qFilter = new QFilter("id", "=", dim);
            }
            // The aliases match the org branch above, so the two kinds of result can be handled
            // alike.
            return QueryServiceHelper.queryDataSet(algoKey, selectDimType
                    , "id as dimid," + numberProperty + " as dimtypenum ," + nameProperty + " as dimtypename"
                    , new QFilter[]{qFilter}, null);
        }
    }

    /**
     * 给结果排序并按表头条件过滤
     */
    public static DataSet orderByAndFilterResult(ReportQueryParam reportQueryParam, DataSet result, String[] defaultSort) {

        // distinct runs first, so rows repeated across the unions are removed before sorting and
        // head filtering.
        result = result.distinct();

        // The sort text comes from the report's header sort, if any.
        String sortInfo = reportQueryParam.getSortInfo();
        if (!StringUtils.isEmpty(sortInfo)) {
            if (defaultSort == null || defaultSort.length == 0) {
                result = result.orderBy(new String[]{sortInfo});
            } else {
                // The user's sort comes first and the defaults act as tie-breakers. Example:
                // "roleid desc" with defaults ["entity","appid"] gives ["roleid
                // desc","entity","appid"].
                String[] sortInfoArr = new String[defaultSort.length + 1];
                sortInfoArr[0] = sortInfo;
                System.arraycopy(defaultSort, 0, sortInfoArr, 1, defaultSort.length + 1 - 1);
                result = result.orderBy(sortInfoArr);
            }
        } else if (defaultSort != null && defaultSort.length != 0) {
            result = result.orderBy(defaultSort);
        }

        // Each head filter is applied in turn, so the conditions combine as AND.
        List<QFilter> filters = reportQueryParam.getFilter().getHeadFilters();
        if (!filters.isEmpty()) {
            for (QFilter qFilter : filters) {
                result = PermCommonUtil.dateSetFilterByQfilter(result, qFilter);
            }
        }

        return result;
    }

    /**
     * 字段权限数据清洗
     */
    @Deprecated
    public static void fieldPermDataHandle(DynamicObject rowData, DynamicObject entity) {
        // Delegates with a null event, so the row is updated but no format value is set.
        fieldPermDataHandle(rowData, entity, null);
    }

    /**
     * 字段权限数据清洗
     */
    public static void fieldPermDataHandle(DynamicObject rowData, DynamicObject entity, PackageDataEvent e) {

        // Rows without an entity, or whose entity has no number, are left unchanged.
        if (null == entity) {
            return;
        }
        String entityNum = entity.getString("number");
        if (StringUtils.isEmpty(entityNum)) {
            return;
        }

        // The ctrlfield key is turned into the field's display name within the row's entity, when
        // one is found.
        String ctrlField = rowData.getString("ctrlfield");
        if (kd.bos.util.StringUtils.isNotEmpty(ctrlField)) {
            // An empty name from FormHelper leaves both the row and the event untouched.
            String fieldName = FormHelper.getEntityFieldName(entityNum, ctrlField, true);
            if (!StringUtils.isEmpty(fieldName)) {
                rowData.set("ctrlfield", fieldName);
                if (null != e) {
                    // When an event is present, the grid also shows the display name as the cell's
                    // formatted value.
                    e.setFormatValue(fieldName);
                }
            }
        }
    }

    // propkey的名称字段要加入后缀
    private static void dataRuleBaseDataRangeHandlePropkey(DynamicObject rowData, DynamicObject entity, PackageDataEvent evt) {
        // Only rows carrying a propkey column are handled here, and every early return leaves
        // propkey as it was.
        if (!rowData.containsProperty("propkey")) {
            return;
        }
        // The value is read under the local name ctrlField, but it is the propkey text.
        String ctrlField = rowData.getString("propkey");
        if (StringUtils.isEmpty(ctrlField) || entity == null) {
            return;
        }

        String entityNum = entity.getString("number");
        if (StringUtils.isEmpty(entityNum)) {
            return;
        }

        //定义传递的字段，格式为：“entityId,propertyId”
        String[] split = ctrlField.split(",");
        // Only a value with exactly two parts is rewritten. "-", or a value without a comma,
        // splits into one part and stays as it is.
        if (null != split && split.length == 2) {
            String propEntNum = split[0];
            String fieldNum = split[1];
            String propEntName = propEntNum;
            String fieldName = fieldNum;
            if (!StringUtils.isEmpty(propEntNum)) {
                // The caption comes from the form of the property's entity, in the current locale.
                FormConfig formConfig = FormMetadataCache.getFormConfig(propEntNum);
                propEntName = formConfig.getCaption().getLocaleValue();

                if (!StringUtils.isEmpty(fieldNum)) {
                    // The field's display name is looked up among all fields of the row's own
                    // entity (entityNum), by the property key.
                    Map<String, Object> allFieldsMultiEnt = FormHelper.getAllFieldsMultiEnt(entityNum, false);
                    fieldName = (String) allFieldsMultiEnt.get(fieldNum);
                }

            }
            // Example: field name "Customer" and entity caption "Sales order" give "Customer（Sales
            // order）".
            ctrlField = fieldName + "（" + propEntName + "）";            //全角括号
            if (!StringUtils.isEmpty(ctrlField)) {
                rowData.set("propkey", ctrlField);
            }
        }
    }

    /**
     * 数据规则数据清洗
     */
    public static void dataRuleHandle(DynamicObject rowData, DynamicObject entity) {
        // Delegates with a null event.
        dataRuleHandle(rowData, entity, null);
    }

    /**
     * 数据规则数据清洗
     */
    public static void dataRuleHandle(DynamicObject rowData, DynamicObject entity, PackageDataEvent evt) {

        String entityNum;
        String ruleJson;
        String ruleField;

        // The presence of propkey marks a data-rule row, whose rule is in "datarule". Other rows
        // keep their rule in "oprule".
        boolean isDataRule = rowData.containsProperty("propkey");
        if (isDataRule) {

            if (null == entity) {
                return;
            }

            entityNum = entity.getString("number");
            ruleField = "datarule";

            //字段属性值有可能是entId,propId
            String propkey = rowData.getString("propkey");
            // "-" means no property-level rule. Otherwise "entNum,propKey" switches parsing to the
            // property's entity. Example: "bd_customer,name" gives entityNum "bd_customer".
            if (!"-".equals(propkey)) {
                String[] split = propkey.split(",");
                if (split.length == 2) {
                    entityNum = split[0];
                }
            }
        } else {
            // Without an entity, operation rules are parsed against bos_billorgtpl.
            entityNum = entity == null ? "bos_billorgtpl" : entity.getString("number");
            ruleField = "oprule";
        }

        // The row is left unchanged unless both the rule and the entity number are non-empty and
        // the rule JSON contains "filterRow".
        ruleJson = rowData.getString(ruleField);
        //基础规则
        if (!kd.bos.util.StringUtils.isNotEmpty(ruleJson)
                || !kd.bos.util.StringUtils.isNotEmpty(entityNum)
                || !ruleJson.contains("filterRow")) {
            return;
        }
        FilterCondition condition;
        try {
            // A rule that fails to deserialise is logged at debug level and the row stays as it
            // was.
            condition = SerializationUtils.fromJsonString(ruleJson, FilterCondition.class);
        } catch (Exception e) {
            logger.debug("PermQueryReportUtil.dataRuleHandle.ruleJson:" + e.getMessage());
            return;
        }

        List<SimpleFilterRow> beforeFilterRow = condition.getFilterRow();
        if (null == beforeFilterRow || beforeFilterRow.isEmpty()) {
            return;
        }

        // The map is keyed by each filter row's position. Later, that position picks the matching
        // segment of the rendered rule text, so the rendered text must have one segment per row in
        // the same order.
        Map<Integer, SimpleFilterRow> map = new HashMap<>(8);
        int size = beforeFilterRow.size();
        // Only rows whose compare type contains perm_myhasright_, or equals one of the two
        // handover types, are recorded.
        for (int i = 0; i < size; i++) {
            SimpleFilterRow filterRow = beforeFilterRow.get(i);
            String compareType = filterRow.getCompareType();

            if (compareType.contains("perm_myhasright_")) {
                map.put(i, filterRow.clone());
            } else if (Objects.equals("perm_curuserhandoverand", compareType) || Objects.equals("perm_noncuruserhandoverand", compareType)) {
                map.put(i, filterRow.clone());
            }
        }

        MainEntityType entityType;
        try {
            // An entity number without metadata is logged at error level and the row is left
            // unchanged.
            entityType = EntityMetadataCache.getDataEntityType(entityNum);
        } catch (Exception e) {
            logger.error(e);
            return;
        }

        // Permission-specific conditions are replaced before the builder runs. The rows saved in
        // the map keep their original compare types, which are used for captions below.
        condition = PermCommonUtil.replacePermFilterCondition(null, "", entityType, false, condition, false);

        FilterBuilderParameter fbp = new FilterBuilderParameter(entityType, condition);
        // The condition was already deserialised above, so the builder is told not to parse it
        // again.
        fbp.setNeedParse(false);

        FilterBuilder builder;
        try {
            builder = new FilterBuilder(fbp);
        } catch (Exception e) {
            logger.debug("PermQueryReportUtil.dataRuleHandle.FilterBuilder:" + e.getMessage());
            return;
        }
        // Both services are set before buildFilter, which is called straight afterwards.
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();

        // The built FilterObject supplies the rendered text and also the metadata and data type
        // used for connector names and field captions.
        FilterObject filterObject = builder.getFilterObject();

        String rule = PermCommonUtil.filterObjectToString(filterObject);

        if (kd.bos.util.StringUtils.isEmpty(rule)) {
            return;
        }

        // With no permission rows recorded, the rendered text is stored unchanged and the propkey
        // suffix is still applied.
        if (map.isEmpty()) {
            resetDataRuleJsonV(rowData, entity, evt, ruleField, rule);
            return;
        }

        // The map is keyed by dimension type, the same text that follows perm_myhasright_ in a
        // compare type.
        PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"), null, null, null);
        Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);

        // The logic names at positions 0 and 1 are taken as the connector words in the rendered
        // text.
        List<LogicOperate> logics = filterObject.getFilterMetaData().getLogics();
        String andLogicName = logics.get(0).getName();
        String orLogicName = logics.get(1).getName();

        // ruleOri keeps the unsplit text; the replacements are applied to it, not to the split
        // copy.
        String ruleOri = rule;
        rule = rule.replaceAll(andLogicName, "@@");
        rule = rule.replaceAll(orLogicName, "@@");
        // Both connectors are turned into "@@" so that split gives one segment per condition.
        // Example: "A = 1 AND B = 2" gives ["A = 1 ", " B = 2"].
        String split[] = rule.split("@@");

        String myHasRightPrefixDesc = DrHelper.getMyHasRightPrefixDesc();
        String fieldCaption = "";
        String replacement = "";
        // Each recorded row rewrites only its own segment. The loop variables fieldCaption and
        // replacement are reassigned on every pass.
        for (Map.Entry<Integer, SimpleFilterRow> kk : map.entrySet()) {
            Integer key = kk.getKey();
            // An empty segment is skipped, which leaves that part of the rule as rendered.
            String splitIdxStr = split[key];
            if (null == splitIdxStr || kd.bos.util.StringUtils.isEmpty(splitIdxStr)) {
                continue;
            }

            SimpleFilterRow value = kk.getValue();

            // fieldCaption取自Orm层元数据
            String compareType = value.getCompareType();
            if (!compareType.contains("perm_myhasright_") && !Objects.equals("perm_curuserhandoverand", compareType) && !Objects.equals("perm_noncuruserhandoverand", compareType))
                continue;

            if (compareType.contains("perm_myhasright_")) {
                // Example: "perm_myhasright_bos_org" gives dimType "bos_org". A dimension type
                // missing from permCtrlTypeMap leaves its segment unchanged.
                String dimType = compareType.replace("perm_myhasright_", "");
                PermCtrlType permCtrlType = permCtrlTypeMap.get(dimType);
                // With no control type found, the loop continues before any replacement text is
                // built.
                if (null == permCtrlType) {
                    continue;
                }

                fieldCaption = getFieldCaption(value.getFieldName(), filterObject);
                // The replacement is the field caption, a space, the shared "my has right" prefix
                // text and the control type's name.
                replacement = fieldCaption + " " + myHasRightPrefixDesc + permCtrlType.getName();
            } else if (Objects.equals("perm_curuserhandoverand", compareType)) {
                // The two handover branches differ only in which UserHandOverService compare type
                // supplies the localised name.
                fieldCaption = getFieldCaption(value.getFieldName(), filterObject);
                LocaleString localeString = UserHandOverService.getCompareType_curUserHandOverAnd().getName();
                replacement = fieldCaption + " " + localeString.getLocaleValue();

            } else if (Objects.equals("perm_noncuruserhandoverand", compareType)) {
                fieldCaption = getFieldCaption(value.getFieldName(), filterObject);
                LocaleString localeString = UserHandOverService.getCompareType_nonCurUserHandOverAnd().getName();
                replacement = fieldCaption + " " + localeString.getLocaleValue();
            }

            // 去除括号后，在原规则中替换为描述文本
            splitIdxStr = splitIdxStr.trim();
            splitIdxStr = splitIdxStr.replace("(", "");
            splitIdxStr = splitIdxStr.replace("(( ", "");
            splitIdxStr = splitIdxStr.replace("((( ", "");
            splitIdxStr = splitIdxStr.replace(")", "");
            splitIdxStr = splitIdxStr.replace(" ))", "");
            splitIdxStr = splitIdxStr.replace(" )))", "");

            // String.replace replaces every occurrence, so identical condition text elsewhere in
            // the rule gets the same replacement.
            ruleOri = ruleOri.replace(splitIdxStr, replacement);
        }

        // The rewritten text is stored only after all segments are processed.
        resetDataRuleJsonV(rowData, entity, evt, ruleField, ruleOri);
    }

    /**
     * Stores the readable rule first, then adds the entity suffix to propkey. Both the JSON and
     * no-match paths end here.
     */
    private static void resetDataRuleJsonV(DynamicObject rowData, DynamicObject entity, PackageDataEvent evt, String ruleField, String vv) {
        rowData.set(ruleField, vv);

        // This is the only caller of dataRuleBaseDataRangeHandlePropkey, so propkey is rewritten
        // only on rows whose rule was rendered.
        dataRuleBaseDataRangeHandlePropkey(rowData, entity, evt);
    }

    /**
     * Returns "" for a blank name. Otherwise it returns the ORM caption for the field path, or the
     * raw name when no caption is found.
     */
    private static String getFieldCaption(String fieldName, FilterObject filterObject) {
        String fieldCaption = "";
        if (kd.bos.dataentity.utils.StringUtils.isBlank(fieldName)) {
            return fieldCaption;
        }

        // The field path is resolved against the data type of the built FilterObject, so nested
        // paths use the caption of the final field.
        FieldName fieldNameObj = EntityTypeUtil.getORMFieldName(fieldName, filterObject.getDataType());
        if (fieldNameObj != null && fieldNameObj.getFieldCaption() != null) {
            fieldCaption = fieldNameObj.getFieldCaption().toString();
        } else {
            // Falling back to the raw name means a segment still gets a replacement even without
            // metadata.
            fieldCaption = fieldName;
        }
        return fieldCaption;
    }

    /**
     * 获取角色的含字段控制的功能权限DataSet
     * 实体权限和策略字段有效属性
     */
    public static DataSet getRoleFieldPermDs(String roleFilter, String appFilter, String entityFilter, int controlMode) {

        // Merges three sources into fifteen string columns: per-role field permission details,
        // whole-field-type schemes (ffieldfrom '1'), and detailed schemes (ffieldfrom '2').
        // ctrlmode is then turned into localised text.
        String localeName = RequestContext.get().getLang().name();
        String cantReadText = ResManager.loadKDString("禁止查看", "PermQueryReportUtil_0", "bos-permission-formplugin", new Object[0]);
        String cantWriteText = ResManager.loadKDString("禁止编辑", "PermQueryReportUtil_1", "bos-permission-formplugin", new Object[0]);
        String invalidText = ResManager.loadKDString("非法值", "PermQueryReportUtil_2", "bos-permission-formplugin", new Object[0]);

        Object[] params = new Object[]{localeName};
        // The Algo instance combines the three DbInputs below into one DataSet.
        Algo algo = Algo.create("PermQueryReportUtil.getRolePermDS");
        //拼装列
        List<Field> permFields = new ArrayList<>(16);
        permFields.add(new Field("roleid", DataType.StringType));
        permFields.add(new Field("funcpermitem", DataType.StringType));
        permFields.add(new Field("appid", DataType.StringType));

        permFields.add(new Field("entity", DataType.StringType));

        permFields.add(new Field("datarulepermitem", DataType.StringType));
        permFields.add(new Field("datarulenum", DataType.StringType));
        permFields.add(new Field("datarulename", DataType.StringType));
        permFields.add(new Field("datarule", DataType.StringType));
        permFields.add(new Field("propkey", DataType.StringType));
        permFields.add(new Field("ctrlfield", DataType.StringType));
        permFields.add(new Field("ctrlmode", DataType.StringType));
        permFields.add(new Field("ctrlfieldtype", DataType.StringType));
        permFields.add(new Field("fieldscheme", DataType.StringType));
        permFields.add(new Field("fieldschemenum", DataType.StringType));
        permFields.add(new Field("fieldschemefrom", DataType.StringType));

        // One RowMeta is shared by all three inputs, so each query must produce exactly these
        // columns.
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));

        // The same builder is reused for all three statements and cleared with setLength(0)
        // between them.
        StringBuilder sql = new StringBuilder();
        //实体有效和策略字段有效核心业务逻辑
        //实体权限字段
        sql.append("select rfp.froleid as roleid,'' as funcpermitem,fpd.fbizappid as appid,fpd.fentitytypeid as entity,")
                .append("'' as datarulepermitem,'' as datarulenum,'' as datarulename,'' as datarule,'' as propkey,fpd.ffieldname as ctrlfield,")
                .append(" fpd.fcontrolmode as ctrlmode, ")
                .append("'' as ctrlfieldtype,'' as fieldscheme, '' as fieldschemenum, '' as fieldschemefrom ")
                .append("from t_perm_rolefieldperm rfp ")
                .append("join t_perm_fieldpermdetail fpd on (rfp.ffieldpermid = fpd.fid) where 1=1 ");

        // Role, entity and app lists narrow the query only when they are not the "('')" sentinel.
        appendFilters(sql, roleFilter, "rfp", "froleid");
        appendFilters(sql, entityFilter, "fpd", "fentitytypeid");
        appendFilters(sql, appFilter, "fpd", "fbizappid");

        // controlMode 1 matches any mode other than '0'; any other value matches exactly. Example:
        // 2 appends " and fpd.fcontrolmode = '2'". getRolePermDS passes 1.
        if (controlMode != 1) {
            sql.append(" and fpd.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fpd.fcontrolmode <> ").append("'0'");
        }

        // This input has no locale placeholder, so it gets null parameters. The two scheme inputs
        // bind the locale.
        DbInput roleFieldPermInput = new DbInput("PermQueryReportUtil.roleFieldPermInput", DBRoute.permission.getRouteKey(), sql.toString(), null, rowMeta);

        //策略字段类型-基础资料和类别
        sql.setLength(0);
        // Whole-type schemes have no individual field, so ctrlfield is empty and ctrlfieldtype
        // carries the type.
        sql.append("select rfs.froleid as roleid,'' as funcpermitem,rfs.fappid as appid,rfs.fentnum as entity,")
                .append("'' as datarulepermitem,'' as datarulenum,'' as datarulename,'' as datarule,'' as propkey,'' as ctrlfield, ")
                .append(" fs.fcontrolmode as ctrlmode, ")
                .append("fs.fcontrolfieldtype as ctrlfieldtype, ")
                .append("case when fsl.fname is null or fsl.fname = '' or fsl.fname = ' ' ")
                .append("then fs.fname else fsl.fname end as fieldscheme, fs.fnumber as fieldschemenum, fs.ffieldfrom as fieldschemefrom ")
                .append("from t_perm_rolefieldscheme rfs ")
                .append("join t_perm_fieldscheme fs on rfs.ffieldpermschemeid = fs.fid ")
                .append("left join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
                .append("where fs.fenable = '1' and fs.ffieldfrom = '1' ");

        // Scheme rows are filtered on rfs.fentnum and rfs.fappid, the role-scheme table's own
        // columns.
        appendFilters(sql, roleFilter, "rfs", "froleid");
        appendFilters(sql, entityFilter, "rfs", "fentnum");
        appendFilters(sql, appFilter, "rfs", "fappid");

        // Same controlMode rule, applied to the scheme-level mode.
        if (controlMode != 1) {
            sql.append(" and fs.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fs.fcontrolmode <> ").append("'0'");
        }

        // The locale binds the single "?" in the fieldscheme_l join.
        DbInput roleFieldSchemeTypeInput = new DbInput("PermQueryReportUtil.roleFieldSchemeTypeInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        //策略字段明细
        sql.setLength(0);
        // Detailed schemes join their detail table, so each field in a scheme becomes its own row
        // with its own mode.
        sql.append("select rfs.froleid as roleid,'' as funcpermitem,rfs.fappid as appid,rfs.fentnum as entity,")
                .append("'' as datarulepermitem,'' as datarulenum,'' as datarulename,'' as datarule,'' as propkey,fsd.ffieldname as ctrlfield,")
                .append(" fsd.fcontrolmode as ctrlmode, ")
                .append("'' as ctrlfieldtype, ")
                .append("case when fsl.fname is null or fsl.fname = '' or fsl.fname = ' ' ")
                .append("then fs.fname else fsl.fname end as fieldscheme, fs.fnumber as fieldschemenum, fs.ffieldfrom as fieldschemefrom ")
                .append("from t_perm_rolefieldscheme rfs ")
                .append("join t_perm_fieldscheme fs on rfs.ffieldpermschemeid = fs.fid ")
                .append("left join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
                .append("join t_perm_fieldschemed fsd on fs.fid = fsd.fid ")
                .append("where fs.fenable = '1' and fs.ffieldfrom = '2' ");
        appendFilters(sql, roleFilter, "rfs", "froleid");
        appendFilters(sql, entityFilter, "rfs", "fentnum");
        appendFilters(sql, appFilter, "rfs", "fappid");

        // For detailed schemes the mode tested is the detail's, not the scheme header's.
        if (controlMode != 1) {
            sql.append(" and fsd.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fsd.fcontrolmode <> ").append("'0'");
        }

        // Shares rowMeta and params with the type-scheme input.
        DbInput roleFieldSchemeDetailInput = new DbInput("PermQueryReportUtil.roleFieldSchemeDetailInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        // The three inputs are read as one DataSet. Rows are copied into a new builder, so the
        // returned DataSet is independent of tempDS, which try-with-resources closes.
        try (DataSet tempDS = algo.createDataSet(new Input[]{roleFieldPermInput, roleFieldSchemeTypeInput, roleFieldSchemeDetailInput})) {
            RowMeta tempDSRowMeta = tempDS.getRowMeta();
            Algo roleFieldPermAlgo = Algo.create("PermQueryReportUtil.getRoleFieldPermDs");
            // The builder reuses tempDS's row meta, so the output has the same fifteen columns.
            DataSetBuilder builder3 = roleFieldPermAlgo.createDataSetBuilder(tempDSRowMeta);
            //包装，将控制方式转换为禁止查看、禁止编辑的描述
            while (tempDS.hasNext()) {
                Row row = tempDS.next();
                // ctrlmode is read as a string and compared with the enum type codes.
                String controlModeStr = row.getString("ctrlmode");
                // Only the forbid-view and forbid-edit codes get specific text; every other code,
                // including an empty one, becomes the invalid-value text.
                if (EnumsFieldPermCtrlMode.FORBID_VIEW.getType().equals(controlModeStr)) {
                    controlModeStr = cantReadText;
                } else if (EnumsFieldPermCtrlMode.FORBID_EDIT.getType().equals(controlModeStr)) {
                    controlModeStr = cantWriteText;
                } else {
                    controlModeStr = invalidText;
                }

                // fieldschemefrom is empty for direct field permissions and stays empty; scheme
                // rows hold a numeric code.
                String fieldschemefromStr = row.getString("fieldschemefrom");
                if (kd.bos.util.StringUtils.isNotEmpty(fieldschemefromStr)) {
                    // The code is parsed as an Integer and replaced by its EnumsFpsFieldFrom
                    // description.
                    Integer fieldschemefromInt = Integer.valueOf(fieldschemefromStr);
                    fieldschemefromStr = EnumsFpsFieldFrom.getDesc(fieldschemefromInt);
                }

                // Columns 0 to 9 and 11 to 13 are copied as read. Position 10 (ctrlmode) and
                // position 14 (fieldschemefrom) take the converted text.
                builder3.append(new Object[]{
                        row.get(0), row.get(1), row.get(2), row.get(3), row.get(4), row.get(5),
                        row.get(6), row.get(7), row.get(8), row.get(9), controlModeStr,
                        row.get(11), row.get(12), row.get(13), fieldschemefromStr
                });

            }
            DataSet dataSet = builder3.build();
            return dataSet;
        }
    }

    /**
     * Builds the role permission report in three steps: function permissions full-joined with data
     * rules, then property rules added in getFuncAndDataRuleDs, then all non-zero field
     * permissions.
     */
    public static DataSet getRolePermDS(String roleFilter, String appFilter, String entityFilter, String permFilter) {

        String localeName = RequestContext.get().getLang().name();

        // The full join keeps function rows without a rule and rule rows without a function
        // permission. Rules match on role, app, entity and permission item. The right side's
        // columns carry a "2" suffix so names do not clash.
        try (DataSet roleFuncPermDS = getRoleFuncPermDS(roleFilter, appFilter, entityFilter, permFilter);
             DataSet roleDataRuleDS = getRoleDataRuleDS(roleFilter, appFilter, entityFilter, permFilter, localeName);
             DataSet funcAndDataRuleDs = roleFuncPermDS.fullJoin(roleDataRuleDS)
                     .on("appid", "appid2")
                     .on("entity", "entity2")
                     .on("funcpermitem", "datarulepermitem")
                     .on("roleid", "roleid2")
                     .select(new String[]{"roleid", "funcpermitem", "appid", "entity", "roleid2", "appid2", "entity2"
                             , "datarulepermitem", "datarulenum", "datarulename", "datarule"
                     })
                     .finish()) {

            Algo algo = Algo.create("PermQueryReportUtil.getRolePermDS");

            //拼装列
            List<Field> permFields = new ArrayList<>(9);
            permFields.add(new Field("roleid", DataType.StringType));
            permFields.add(new Field("funcpermitem", DataType.StringType));
            permFields.add(new Field("appid", DataType.StringType));
            permFields.add(new Field("entity", DataType.StringType));

            permFields.add(new Field("datarulepermitem", DataType.StringType));
            permFields.add(new Field("datarulenum", DataType.StringType));
            permFields.add(new Field("datarulename", DataType.StringType));
            permFields.add(new Field("datarule", DataType.StringType));

            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
            // Copying stops with the sort-limit exception once more than 1,000,000 joined rows are
            // read.
            int MAX_ROWS_4SORT = 1000000;
            int count = 0;
            // Each joined row is flattened into eight columns, with the key columns merged from
            // both sides.
            for (Row row : funcAndDataRuleDs) {
                if (++count > MAX_ROWS_4SORT) {
                    throw new AlgoExceedAllowMaxRows4SortException();
                }

                Object[] rowData = new Object[8];
                // The function side's role, app and entity are used when present. Otherwise the
                // data-rule side's values fill in, so rows that only have a rule still show their
                // keys.
                rowData[0] = kd.bos.util.StringUtils.isNotEmpty(row.getString("roleid"))
                        ? row.getString("roleid") : row.getString("roleid2");
                rowData[1] = row.getString("funcpermitem");
                rowData[2] = kd.bos.util.StringUtils.isNotEmpty(row.getString("appid"))
                        ? row.getString("appid") : row.getString("appid2");

                rowData[3] = kd.bos.util.StringUtils.isNotEmpty(row.getString("entity"))
                        ? row.getString("entity") : row.getString("entity2");

                rowData[4] = row.getString("datarulepermitem");
                rowData[5] = row.getString("datarulenum");
                rowData[6] = row.getString("datarulename");
                rowData[7] = row.getString("datarule");

                dataSetBuilder.append(rowData);
            }

            // Field permissions use controlMode 1, which selects every mode except '0'.
            try (DataSet funcAndDataRuleDs2 = getFuncAndDataRuleDs(roleFilter, appFilter, entityFilter, permFilter, dataSetBuilder, localeName);
                 DataSet roleFieldPermDs = getRoleFieldPermDs(roleFilter, appFilter, entityFilter, 1)) {

                // The union returns a new DataSet, and both inputs are closed by the surrounding
                // try.
                return funcAndDataRuleDs2.union(roleFieldPermDs);
            }
        }
    }

    /**
     * Builds the eight-column DataSet from the builder and pads it with the seven FIELD_NAME
     * columns. It then adds property-level data rules when those apply.
     */
    private static DataSet getFuncAndDataRuleDs(String roleFilter, String appFilter, String entityFilter, String permFilter, DataSetBuilder dataSetBuilder, String localeName) {
        try (DataSet funcAndDataRuleDs2 = dataSetBuilder.build();
             DataSet funcAndDataRuleDs3 = funcAndDataRuleDs2.addFields(VALUE, FIELD_NAME);
        ) {
            //新建/编辑参数具备字段才展示数据规则查询结果
            //新建参数:47156aff000000ac编辑参数:4715a0df000000ac
            boolean containNewOrEditPermOrNull = permFilter.contains("47156aff000000ac") || permFilter.contains("4715a0df000000ac") || permFilter.equals("('')");

            // A "('')" permission filter means no item was chosen, so property rules are included
            // as well.
            if (containNewOrEditPermOrNull) {

                StringBuilder rolePropRuleSql = new StringBuilder();

                //根据是否启用角色数据规则新模型选择查询的表
                boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
                // The flag chooses between the newer role-data-rule tables and the older
                // rules/entries chain. Both produce the same fifteen aliases.
                if (hasEnableRoleDataRuleNewModel) {

                    // propkey is built as "entnum,propkey" with ||. dataRuleHandle and
                    // dataRuleBaseDataRangeHandlePropkey split this value on the comma.
                    rolePropRuleSql.append("select rdrp.froleid as roleid,'' as funcpermitem,rdrp.fappid as appid,rdrp.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem, dr.fnumber as datarulenum, ")

                            .append("case when drl.fname is null or drl.fname = '' or drl.fname = ' ' ")
                            .append("then dr.fname else drl.fname end as datarulename, ")
                            .append("dr.frule as datarule, rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,")

                            .append("'' as ctrlfield,'' as ctrlmode ,'' as ctrlfieldtype,'' as fieldscheme,'' as fieldschemenum,'' as fieldschemefrom ")
                            .append("from t_perm_roledatarule_prop rdrp ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where 1=1 ");

                    // The permission filter is not applied to property rules. They were already
                    // gated by the permission check above.
                    appendFilters(rolePropRuleSql, roleFilter, "rdrp", "froleid");
                    appendFilters(rolePropRuleSql, entityFilter, "rdrp", "fentitynum");
                    appendFilters(rolePropRuleSql, appFilter, "rdrp", "fappid");

                } else {
                    // The older model reaches rules through role rules → rule-set entry → property
                    // rule, and keeps only enabled rules whose fisdetail is '1'.
                    rolePropRuleSql
                            .append("select rdrs.froleid as roleid,'' as funcpermitem,drse.fbizappid as appid,drse.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem, dr.fnumber as datarulenum, ")
                            .append("case when drl.fname is null or drl.fname = '' or drl.fname = ' ' ")
                            .append("then dr.fname else drl.fname end as datarulename, ")
                            .append("dr.frule as datarule, drp.fpropentnum || ',' || drp.fpropkey as propkey,")

                            .append("'' as ctrlfield,'' as ctrlmode ,'' as ctrlfieldtype,'' as fieldscheme,'' as fieldschemenum,'' as fieldschemefrom ")
                            .append("from t_perm_roledatarules rdrs ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where 1=1 ");

                    // Entity and app filters apply to the rule-set entry columns in this model.
                    appendFilters(rolePropRuleSql, roleFilter, "rdrs", "froleid");
                    appendFilters(rolePropRuleSql, entityFilter, "drse", "fentitynum");
                    appendFilters(rolePropRuleSql, appFilter, "drse", "fbizappid");
                }

                // The single "?" is the locale of the name join.
                try (DataSet rolePropRuleDs = DB.queryDataSet("PermQueryReportUtil.rolePropRuleDs", DBRoute.permission, rolePropRuleSql.toString(), new Object[]{localeName});) {
                    return funcAndDataRuleDs3.union(rolePropRuleDs);
                }
            } else {
                // The padding columns stay, as the caller unions this DataSet with the fifteen
                // field-permission columns; a copy is returned, since the try closes this one.
                return funcAndDataRuleDs3.copy();
            }

        }
    }

    /**
     * Returns the role data rules, with keys suffixed "2" so they can be full-joined with the
     * function permissions on matching names.
     */
    private static DataSet getRoleDataRuleDS(String roleFilter, String appFilter, String entityFilter, String permFilter, String localeName) {

        StringBuilder roleDataRuleSql = new StringBuilder();

        //根据是否启用角色数据规则新模型选择查询的表
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        // The same model flag as in getFuncAndDataRuleDs, so both queries read the same
        // generation of tables.
        if (hasEnableRoleDataRuleNewModel) {

            // datarulepermitem has no suffix because it is the join partner of funcpermitem.
            roleDataRuleSql.append("select rdr.froleid as roleid2,rdr.fappid as appid2,rdr.fentitynum as entity2,rdr.fpermitemid as datarulepermitem, dr.fnumber as datarulenum, ")
                    .append("case when drl.fname is null or drl.fname = '' or drl.fname = ' ' ")
                    .append("then dr.fname else drl.fname end as datarulename, ")
                    .append("dr.frule as datarule ")
                    .append("from t_perm_roledatarule rdr ")
                    .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                    .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                    .append("where 1=1 ");

            // All four lists apply, including the permission-item list, on the newer table's own
            // columns.
            appendFilters(roleDataRuleSql, roleFilter, "rdr", "froleid");
            appendFilters(roleDataRuleSql, permFilter, "rdr", "fpermitemid");
            appendFilters(roleDataRuleSql, entityFilter, "rdr", "fentitynum");
            appendFilters(roleDataRuleSql, appFilter, "rdr", "fappid");
        } else {

            // In the older model the permission item comes from t_perm_datarule_entry and only
            // enabled detail rules are kept.
            roleDataRuleSql.append("select rdrs.froleid as roleid2,drse.fbizappid as appid2,drse.fentitynum as entity2,dre.fpermitemid as datarulepermitem, dr.fnumber as datarulenum, ")
                    .append("case when drl.fname is null or drl.fname = '' or drl.fname = ' ' ")
                    .append("then dr.fname else drl.fname end as datarulename, ").append("dr.frule as datarule ")
                    .append("from t_perm_roledatarules rdrs ").append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                    .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                    .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                    .append("where 1=1 ");

            // The aliases follow the joined tables: role from rdrs, item from dre, entity and app
            // from drse.
            appendFilters(roleDataRuleSql, roleFilter, "rdrs", "froleid");
            appendFilters(roleDataRuleSql, permFilter, "dre", "fpermitemid");
            appendFilters(roleDataRuleSql, entityFilter, "drse", "fentitynum");
            appendFilters(roleDataRuleSql, appFilter, "drse", "fbizappid");
        }

        // The locale is the only bound parameter; the filters are already inlined.
        return DB.queryDataSet("PermQueryReportUtil.getRoleDataRuleDS", DBRoute.permission, roleDataRuleSql.toString(), new Object[]{localeName});
    }

    /**
     * Lists each role's function permissions. Only the IN-lists filter it, so no parameters are
     * bound.
     */
    private static DataSet getRoleFuncPermDS(String roleFilter, String appFilter, String entityFilter, String permFilter) {
        StringBuilder roleFuncPermSql = new StringBuilder();
        roleFuncPermSql.append("select rpd.froleid as roleid,rpd.fbizappid as appid,rpd.fentitytypeid as entity, rpd.fpermitemid as funcpermitem ")
                .append("from t_perm_rolepermdetial rpd where 1=1 ");

        appendFilters(roleFuncPermSql, roleFilter, "rpd", "froleid");
        appendFilters(roleFuncPermSql, permFilter, "rpd", "fpermitemid");
        appendFilters(roleFuncPermSql, entityFilter, "rpd", "fentitytypeid");
        appendFilters(roleFuncPermSql, appFilter, "rpd", "fbizappid");

        return DB.queryDataSet("PermQueryReportUtil.getRoleFuncPermDS", DBRoute.permission, roleFuncPermSql.toString());
    }

    /**
     * 仅选择了云而未选择产品时，以云下的产品作为产品过滤条件
     */
    public static String updateAppFilterIfOnlyCloud(String cloudFilter, String appFilter) {
        // Acts only when clouds are chosen and apps are not. Example: cloudFilter "('c1')" with an
        // empty app list becomes the ids of c1's apps, e.g. "('a1','a2')".
        if (!cloudFilter.equals("('')") && appFilter.equals("('')")) {
            StringBuilder sql = new StringBuilder();
            // cloudFilter is appended directly as an already-quoted IN-list.
            sql.append("select app.fid as appid ")
                    .append("from t_meta_bizapp app ")
                    .append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
                    .append("where cloud.fid in ").append(cloudFilter);
            // The handler builds the app IN-list from the rows, quoting each id.
            String appIdsFilter = (String) DB.query(DBRoute.meta, sql.toString(), new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet resultSet) throws Exception {
                    StringBuilder appIdFilter = new StringBuilder("(");
                    while (resultSet.next()) {
                        String appId = resultSet.getString("appid");
                        appIdFilter.append(quoteValue(appId)).append(',');
                    }
                    // With no rows, this removes the opening "(" itself, so the result is just
                    // ")", which the check below recognises.
                    appIdFilter.deleteCharAt(appIdFilter.length() - 1);//去除末尾","
                    appIdFilter.append(')');
                    return appIdFilter.toString();
                }
            });
            //没有查到产品时结果为")"
            if (!")".equals(appIdsFilter)) {
                appFilter = appIdsFilter;
            }
        }
        return appFilter;
    }

    /**
     * 获取支持所选维度类型控制的业务实体
     */
    public static DataSet getSelDimTypeEntity(String selectDimType, String entityFilter) {
        // The first element of the suitable dimension-type array is matched inside fdata. Control
        // types containing DIM_NULL also qualify.
        String upperCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[0];
        // The flag decides whether entity numbers come from form design or straight from
        // t_meta_entity, matching the keys used in getAllBizObjByAppListIncludeExt.
        boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
        if (hasEnabledLayoutCheckPerm) {
            StringBuilder sql = new StringBuilder();
            // The runtime type value is appended as a number; the dimension pattern is bound as
            // the single parameter.
            sql.append("select fid entityid, fnumber as entnum from t_meta_entity where fkey = 'CtrlType' and ftype = ")
                    .append(RuntimeMetaType.PermissionControlType.getValue())
                    .append(" and (fdata like '%DIM_NULL%' or fdata like ?) ");
            DataSet selDimTypeEntityDS = DB.queryDataSet("PermQueryReportUtil_getSelDimTypeEntity", DBRoute.meta, sql.toString(),
                    new Object[]{"%" + upperCaseDimType + "%"});

            //按实体id关联表单设计，取表单编码
            StringBuilder formSql = new StringBuilder();
            // In this branch the entity filter is applied to form numbers, since those are the
            // values returned.
            formSql.append("select fnumber entity, fentityid entid from t_meta_formdesign where ftype = '0' ");
            if (!"('')".equals(entityFilter)) {
                formSql.append(" and fnumber in ").append(entityFilter);
            }
            // No parameters are bound; the entity list is already inlined.
            DataSet formDS = DB.queryDataSet("PermQueryReportUtil_getSelDimTypeEntity_formDS", DBRoute.meta, formSql.toString());
            // The inner join keeps only control types that have a matching form, and returns that
            // form's number as "entity".
            return selDimTypeEntityDS.join(formDS).on("entityid", "entid").select(new String[]{"entity"}).finish();
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select fnumber as entity from t_meta_entity where fkey = 'CtrlType' and ftype = ")
                .append(RuntimeMetaType.PermissionControlType.getValue())
                .append(" and (fdata like '%DIM_NULL%' or fdata like ?) ");
        // In the direct branch the filter is applied to the entity's own number.
        if (!"('')".equals(entityFilter)) {
            sql.append(" and fnumber in ").append(entityFilter);
        }
        // The returned column is named "entity" in both branches, so callers read it the same way.
        return DB.queryDataSet("PermQueryReportUtil_getSelDimTypeEntity", DBRoute.meta, sql.toString(),
                new Object[]{"%" + upperCaseDimType + "%"});
    }

    /**
     * 按报表标识加载过滤字段的标识映射，已加载时不处理
     */
    public static void loadFieldNumMap(Map<String, String> fieldNumMap, String entityId) {
        // The map is filled only once; the caller keeps it between calls, and a filled map is
        // never changed.
        if (!fieldNumMap.isEmpty()) {
            return;
        }
        String USER_PERM_REPORT = "userspermreport";
        String PERM_FIELDPERM_REPORT = "perm_fieldperm_report";
        String PERM_DATARULE_REPORT = "perm_datarule_report";
        String ROLE_PERM_REPORT = "role_perm_report";
        String BIZROLE_PERM_REPORT = "bizrole_perm_report";

        // Defaults map each logical name to itself. The report-specific overrides below replace
        // only the keys whose field names differ.
        fieldNumMap.put("selectdimtype", "selectdimtype");
        fieldNumMap.put("orgfilter", "orgfilter");
        fieldNumMap.put("dimfilter", "dimfilter");
        fieldNumMap.put("userfilter", "userfilter");
        fieldNumMap.put("cloudfilter", "cloudfilter");
        fieldNumMap.put("appfilter", "appfilter");
        fieldNumMap.put("entityfilter", "entityfilter");
        fieldNumMap.put("permitemfilter", "permitemfilter");
        fieldNumMap.put("selectpermstatus", "selectpermstatus");

        // Four reports share the short plural field names. Example: "appfilter" maps to "apps" and
        // "entityfilter" to "objecttypes".
        if (USER_PERM_REPORT.equals(entityId) || PERM_FIELDPERM_REPORT.equals(entityId)
                || PERM_DATARULE_REPORT.equals(entityId) || BIZROLE_PERM_REPORT.equals(entityId)) {
            fieldNumMap.put("orgfilter", "orgs");
            fieldNumMap.put("dimfilter", "dims");
            fieldNumMap.put("userfilter", "users");
            fieldNumMap.put("appfilter", "apps");
            fieldNumMap.put("entityfilter", "objecttypes");
            fieldNumMap.put("permitemfilter", "permfilter");
        } else if (ROLE_PERM_REPORT.equals(entityId)) {
            // The role report uses "select…" field names. Its selectdimtype, org, dimension, user
            // and status entries keep the default names.
            fieldNumMap.put("cloudfilter", "selectcloud");
            fieldNumMap.put("appfilter", "selectapp");
            fieldNumMap.put("entityfilter", "selectentitytype");
            fieldNumMap.put("permitemfilter", "selectperm");
        }
    }

    /**
     * (非角色视图)根据用户查询 t_perm_userrole、t_perm_rolepermdetial表，估算用户角色权限数据量。
     * 没有命中数据则返回0，否则返回用户角色数与每个角色平均权限明细数的乘积。
     * @param params  筛选条件
     * @return 估算的数据总数
     */
    public static int getUserRolePermDataCount(Map<String,Object> params) {
        // Estimates the row count instead of counting it: user-role rows times the average
        // permission details per matched role. Empty parameters give 0.
        if(CollectionUtils.isEmpty(params)){
            return 0;
        }
        // whereStr is built once and reused for both user-role queries, so both see the same user
        // and dimension restrictions.
        StringBuilder whereStr = new StringBuilder();
        String dimType = (String)params.get("selectDimType");
        appendFilters(whereStr, (String) params.get("userFilter"), "ur", "fuserid");
        appendFilters(whereStr, dimType, (String) params.get("orgFilter"), (Long) params.get("dim"), "ur", "forgid");
        StringBuilder sql = new StringBuilder();
        // The dimension type is bound to fdimtype. The user and org or dimension conditions follow
        // as inlined lists.
        sql.append("select count(1) from t_perm_userrole ur where ur.fdimtype = ? ").append(whereStr);
        // The handler returns an Integer, which is unboxed through the int cast.
        int userRoleCount = (int) DB.query(DBRoute.permission, sql.toString(), new Object[]{dimType},
                resultSet -> {
                    if (resultSet.next()) {
                        return resultSet.getInt(1);
                    }
                    return 0;
                });
        // With no user-role rows there are no roles to average over, so the method returns before
        // dividing.
        if (userRoleCount == 0) {
            return 0;
        }

        sql.setLength(0);
        // At least one user-role row exists, so this yields at least one role id and the division
        // below never divides by zero.
        sql.append("select distinct froleid from t_perm_userrole ur where ur.fdimtype = ? ").append(whereStr);
        List<String> roleIds = (List<String>)DB.query(DBRoute.permission, sql.toString(),
                new Object[]{dimType},
                resultSet -> {
                    List<String> result = new ArrayList<>(10);
                    while (resultSet.next()) {
                        result.add(resultSet.getString("froleid"));
                    }
                    return result;
                });
        // One placeholder per role id, bound to roleIds.toArray() in the count query.
        StringBuilder roleIdsStr = new StringBuilder("(");
        roleIdsStr.append(placeholders(roleIds.size()));
        roleIdsStr.append(')');

        // whereStr is cleared and refilled with the permission, entity and app conditions for the
        // rpd alias.
        whereStr.setLength(0);
        PermQueryReportUtil.appendFilters(whereStr, (String) params.get("permFilter"), "rpd", "fpermitemid");
        PermQueryReportUtil.appendFilters(whereStr, (String) params.get("entityFilter"), "rpd", "fentitytypeid");
        PermQueryReportUtil.appendFilters(whereStr, (String) params.get("appFilter"), "rpd", "fbizappid");

        sql.setLength(0);
        // Counts the detail rows of all matched roles together. The per-role average is derived
        // from this total.
        sql.append("select count(1) from t_perm_rolepermdetial rpd where rpd.froleid in ").append(roleIdsStr).append(whereStr);
        int rolePermDetailCount = (int) DB.query(DBRoute.permission, sql.toString(), roleIds.toArray(), resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                return 0;
            });
        // Zero detail rows make the estimate zero whatever the number of user-role rows.
        if (rolePermDetailCount == 0) {
            return 0;
        }

        // Integer division truncates. Example: 40 user-role rows, 4 roles and 100 detail rows give
        // an average of 25 and an estimate of 1000; 4 roles and 10 detail rows give an average of
        // 2.
        int avgPermDetailCountPerRole = rolePermDetailCount / roleIds.size();
        return userRoleCount * avgPermDetailCountPerRole;
    }

    @Deprecated
    public static void writeLog(String bizAppId, String entityId, String opName, String opDesc){
        // Passes the values to PermCommonUtil.addLog, with null for the two arguments between
        // entityId and bizAppId.
        PermCommonUtil.addLog(opName, opDesc, entityId, null, null, bizAppId);
    }
}
