/*
 * Shows per-user direct permission detail rows (entity perm_userpermdetail) through a custom data
 * provider, and shapes every query the list runs. Searches must include a user or
 * permission-control-type filter. App and form filter values are rewritten to the values the
 * helper maps return. Fast-search text of the form "user.number#…" or "user.name#…" becomes a user
 * id filter, and a fixed sort order is always appended. The handlers share state through page
 * cache keys: comFilter_dimType_isEmpty is written on search and read by beforeF7Select, noWhere
 * is written on search and read by filterContainerSchemeValidate, and isSearchMode is set in
 * setFilter and cleared on an empty search. Export fills the cloud and control type columns,
 * delete passes the selection and the admin's scope to the operation as option variables, and a
 * hyperlink opens the direct-permission page for the row's user.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.filter.FilterSchemeDto;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UserDirectPermListProvider;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Implements BeforeFilterF7SelectListener so that registerListener can attach this plugin to the
 * filter container, routing its lookup fields through beforeF7Select.
 */
public class UserDirectPermDetailListPlugin
        extends
        AbstractListPlugin
        implements
        BeforeFilterF7SelectListener {

    /**
     * Used only by billListHyperLinkClick, which logs and swallows every non-business exception it meets.
     */
    private static final Log logger = LogFactory.getLog(UserDirectPermDetailListPlugin.class);

    /****
     *
     * 添加处理聊天事件处理
     *
     * @param chatEvent
     */
    @Override
    public void chat(final ChatEvent chatEvent) {

        // 取消聊天事件
        chatEvent.setCancel(true);
    }

    /**
     * The "dimtype" property is first rewritten by IsoDimHelper. If the rewritten type is an
     * ItemClassTypeProp, its item type keys, base entity ids and combo items are recorded as trace
     * tags before the call is delegated to super. A null collection is tagged as an empty string.
     */
    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        String controlFlag = "dimtype";
        IsoDimHelper.reWriteMultiBasedataType(args, controlFlag, null);

        // Try-with-resources closes the span even if JSON serialization of a tag throws.
        try (EntityTraceSpan span = EntityTracer.create("perm", "perm_billListGetEntityType")) {
            MainEntityType newEntityType = args.getNewEntityType();
            DynamicProperty dimtypeDynPro = newEntityType.getProperty(controlFlag);
            if (dimtypeDynPro instanceof ItemClassTypeProp) {
                ItemClassTypeProp property = (ItemClassTypeProp) dimtypeDynPro;
                Map<String, DynamicObjectType> itemTypes = property.getItemTypes();
                List<String> baseEntityIds = property.getBaseEntityIds();
                List<ValueMapItem> comboItems = property.getComboItems();
                // Serializing the tags costs work, so it happens only when the span reports
                // realtime tracing.
                if (span.isRealtime()) {
                    span.addLocaleTag("itemTypes", null == itemTypes ? "" : JSON.toJSONString(itemTypes.keySet()));
                    span.addLocaleTag("baseEntityIds", null == baseEntityIds ? "" : JSON.toJSONString(baseEntityIds));
                    span.addLocaleTag("comboItems", null == comboItems ? "" : JSON.toJSONString(comboItems));
                }
            }
        }
        super.billListGetEntityType(args);
    }

    /**
     * Adds export-only columns to the queried rows. Detail records are loaded by row id to collect
     * app ids, those ids are resolved to clouds, and all control types are indexed. Each row then
     * gets cloudnum, cloudname and import_dimtype, but only if the export includes those columns.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {

        DynamicObject[] datas = e.getQueryValues();
        if (null == datas || Objects.equals(0, datas.length)) {
            return;
        }
        // Collecting into a set removes duplicate ids, so the IN filter below lists each id once.
        Set<String> mainIdSet = Arrays.stream(datas).map(x -> x.getString("id")).collect(Collectors.toSet());
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return;
        }
        // Only bizapp_id is loaded: these records decide which apps' clouds to fetch and give
        // each row's app id.
        DynamicObject[] updetailDynArr =
                BusinessDataServiceHelper.load("perm_userpermdetail", "bizapp_id", new QFilter[] {
                        new QFilter("id", "in", mainIdSet)
                }, null);
        if (null == updetailDynArr || Objects.equals(0, updetailDynArr.length)) {
            return;
        }
        // 根据业务应用id获取所有的云
        Set<String> appIdSet = Arrays.stream(updetailDynArr).map(x -> x.getString("bizapp_id")).collect(Collectors.toSet());
        // The map is read with each row's bizapp_id, and each value's bizcloud reference supplies
        // the cloud number and name.
        Map<String, DynamicObject> cloudDynMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));
        Map<String, String> mainAppIdMap = new HashMap<>(updetailDynArr.length);
        for (DynamicObject updetailDyn : updetailDynArr) {
            mainAppIdMap.put(updetailDyn.getString("id"), updetailDyn.getString("bizapp_id"));
        }

        Map<String, DynamicObject> permctrltypeMap = new HashMap<>(8);
        // Every control type is loaded with no filter and keyed by its bizobjectid_id, so a row's
        // dimtype value finds its type. If two types share a bizobject, the one loaded later wins.
        DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype",
                "id,number,name, bizobjectid_id", null, null);
        for (DynamicObject dyn : perm_ctrltypes) {
            permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);
        }

        // 设置填充到每一行
        for (DynamicObject data : datas) {
            // Rows without an id are skipped and keep whatever export values they already had.
            String mainId = data.getString("id");
            if (StringUtils.isEmpty(mainId)) {
                continue;
            }
            // The lookup key comes from the detail record loaded above for this row's id.
            String appId = mainAppIdMap.get(mainId);

            DynamicObject cloud = cloudDynMap.get(appId);
            // A row whose app has no cloud entry is left unchanged. A cloud without a bizcloud
            // reference writes empty strings into both columns.
            if (data.containsProperty("cloudnum") || data.containsProperty("cloudname")) {
                if (null != cloud) {
                    DynamicObject bizcloud = cloud.getDynamicObject("bizcloud");
                    data.set("cloudnum", null == bizcloud ? "" : bizcloud.getString("number"));
                    data.set("cloudname", null == bizcloud ? "" : bizcloud.getString("name"));
                }
            }
            if (data.containsProperty("import_dimtype")) {
                // 填充权限控制类型
                DynamicObject dimTypeDyn = permctrltypeMap.get(data.getString("dimtype"));
                // Writes the matching control type record, or an empty string when the row's
                // dimtype has no match.
                data.set("import_dimtype", null == dimTypeDyn ? "" : dimTypeDyn);
            }
        }
    }

    /**
     * Runs after super's registration, so the before-F7 listener is added to the existing filter
     * container control "filtercontainerap".
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        ListView listView = (ListView) e.getSource();
        listView.getListModel();

        FilterContainer filterContainer = (FilterContainer) getView().getControl("filtercontainerap");
        // 注册下拉过滤事件监听
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The callback accepts only the user.id field; the helper applies it to the filter
        // container's common filters for this view.
        PermFormCommonUtil.linkQuerySetCommonFilterDefaultV(getView(), args, (iFormView, fieldName) -> {
            return checkSetDefaultValues(iFormView, fieldName);
        });

        // The helper runs before super, so its changes to args are in place when the default
        // initialization sees them.
        super.filterContainerInit(args);
    }

    /**
     * The view argument is ignored; the result is true only for the exact field name "user.id".
     */
    private boolean checkSetDefaultValues(IFormView view, String fieldName) {
        if (Objects.equals("user.id", fieldName)) {
            return true;
        }
        return false;
    }

    /*** 处理下拉过滤时的值 *** */
    @Override
    public void beforeF7Select(final BeforeFilterF7SelectEvent event) {
        // Narrows the user and dimension-object lookups in the filter container; all other fields
        // pass through untouched.
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "user.id":
                // The admin-charge setting and user field "id" go to PermFilterUtil; a null result
                // adds no restriction to the user lookup.
                boolean enableJustShowAdminCharged_u = PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> userParamMap = new HashMap<>(8);
                userParamMap.put("userField", "id");
                userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged_u);

                QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);
                if (null != userFilter) {
                    event.getQfilters().add(userFilter);
                }
                break;
            case "dimid.id":
            case "dimid.number":

                // 检查权限控制类型是否已经选择了
                ((IListView) getView()).getListModel().getDataEntityType();
                // Cache states: absent means the last search had no dimtype filter, "1" means the
                // filter was present with a null value, and "0" means it had a value. The lookup
                // is cancelled only when the event also carries no reference entity. For example,
                // after a search with a chosen type the flag is "0", so the lookup proceeds even
                // with an empty refEntityId.
                String comFilter_dimType_isEmpty = getPageCache().get("comFilter_dimType_isEmpty");
                String refEntityId = event.getRefEntityId();

                if (StringUtils.isEmpty(refEntityId) && (StringUtils.isEmpty(comFilter_dimType_isEmpty)
                        || Objects.equals("1", comFilter_dimType_isEmpty))) {
                    // 权限控制类型为空，禁用即可
                    getView().showTipNotification(ResManager.loadKDString("请先设置“权限控制类型”。",
                            "UserDirectPermListPlugin_1", "bos-permission-formplugin"));
                    event.setCancel(true);
                    break;
                }
                // Here dimType is the lookup's reference entity id, and the current user plus the
                // admin-charge flag let PermFilterUtil limit which dimension objects can be
                // picked. A null filter means no restriction.
                boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("dimObjIdField", "id");
                paramMap.put("dimType", refEntityId);
                paramMap.put("userId", RequestContext.get().getCurrUserId());
                paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
                QFilter dimObjQfilter = PermFilterUtil.getDimObjQfilter(paramMap);
                if (null != dimObjQfilter) {
                    event.getQfilters().add(dimObjQfilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Super runs first; the checks below then validate the filters it produced for this
        // search.
        super.filterContainerSearchClick(args);

        // 检查必录项
        // 用户，权限控制类型 属于必录项，至少有一个录入时才可以
        QFilter userIdFilter = args.getQFilter("user.id");
        QFilter permCtrlTypeFilter = args.getQFilter("dimtype");
        QFilter permCtrlObjIdFilter = args.getQFilter("dimid.id");

        // Fast filters count as real input both for keeping search mode and for passing the
        // required-field check.
        List<QFilter> fastQFilters = args.getFastQFilters(); // 快速过滤条件

        List<QFilter> qFilters =
                null == args.getFilterParameter() ? new ArrayList<>(0) : args.getFilterParameter().getQFilters();

        // Each listed field may hold at most 100 entries in one query; the helper enforces this
        // against args.
        Map<String, Integer> fieldMaxCountMap = getFieldMaxCountMap();
        PermFormCommonUtil.checkListQueryItemTooMuch(args, fieldMaxCountMap);

        // 暂存在缓存中
        // 为 1代表执行了空
        IPageCache pageCache = getPageCache();
        // Records whether the control type filter was empty so that a later dimid lookup in
        // beforeF7Select can refuse to open.
        if (null != permCtrlTypeFilter) {
            Object value = permCtrlTypeFilter.getValue();
            if (null == value) {
                pageCache.put("comFilter_dimType_isEmpty", "1");
            } else {
                pageCache.put("comFilter_dimType_isEmpty", "0");
            }
        } else {
            pageCache.remove("comFilter_dimType_isEmpty");
        }

        // Search mode is dropped only when user, type, dimension object and fast search are all
        // absent. Scheme filters are not considered here.
        if (null == userIdFilter && null == permCtrlTypeFilter && null == permCtrlObjIdFilter
                && CollectionUtils.isEmpty(fastQFilters)) {
            getPageCache().remove("isSearchMode");

        }

        // The dimension-object filter alone does not satisfy this check, but any scheme filter or
        // fast filter does. noWhere is set before throwing so filterContainerSchemeValidate
        // rejects the scheme. A successful search clears it again below.
        if (null == userIdFilter && null == permCtrlTypeFilter && CollectionUtils.isEmpty(fastQFilters)
                && CollectionUtils.isEmpty(qFilters)) {
            // 提示异常
            getPageCache().put("noWhere", "1");
            throw new KDBizException(ResManager.loadKDString("“用户”、“权限控制类型”不能同时为空，请至少输入一项。",
                    "UserDirectPermListPlugin_0", "bos-permission-formplugin"));
        }
        getPageCache().remove("noWhere");

    }

    /**
     * Column filters get the extra cascade condition the helper builds from the field name and
     * current list view; null means none is added.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        ListView listView = (ListView) getView();
        QFilter qFilter = PermFormCommonUtil.entPermItemCommonFilterCaseCadeQuery(args.getFieldName(), listView);
        if (null != qFilter) {
            args.addCustomQFilter(qFilter);
        }

        super.filterColumnSetFilter(args);
    }

    /**
     * The same cascade condition applies to F7 lookups opened from the filter container, before
     * super handles the event.
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        ListView listView = (ListView) getView();
        QFilter qFilter = PermFormCommonUtil.entPermItemCommonFilterCaseCadeQuery(args.getFieldName(), listView);
        if (null != qFilter) {
            args.addCustomQFilter(qFilter);

        }

        super.filterContainerBeforeF7Select(args);

    }

    /**
     * A failed required-field check on the last search blocks validation outright. Otherwise the
     * same 100-per-field limits are checked before super decides.
     */
    @Override
    public boolean filterContainerSchemeValidate(final FilterSchemeDto args) {
        String noWhere = getPageCache().get("noWhere");
        if (Objects.equals("1", noWhere)) {
            return false;
        }
        Map<String, Integer> fieldMaxCountMap = getFieldMaxCountMap();
        PermFormCommonUtil.checkFilterContainerSchemeQueryItemTooMuch(args, fieldMaxCountMap);
        return super.filterContainerSchemeValidate(args);
    }

    /**
     * A new map is built on each call, so callers cannot alter the shared limits. Id and number
     * variants of user, dimension object, app, form type and permission item are each capped at
     * 100.
     */
    private static Map<String, Integer> getFieldMaxCountMap() {
        Map<String, Integer> fieldMaxCountMap = new LinkedHashMap<>(8);
        //字段的最多记录条数
        fieldMaxCountMap.put("user.id", 100);
        fieldMaxCountMap.put("user.number", 100);
        fieldMaxCountMap.put("dimid.id", 100);
        fieldMaxCountMap.put("dimid.number", 100);
        fieldMaxCountMap.put("bizapp.id", 100);
        fieldMaxCountMap.put("bizapp.number", 100);
        fieldMaxCountMap.put("entitytype.id", 100);
        fieldMaxCountMap.put("entitytype.number", 100);
        fieldMaxCountMap.put("permitem.id", 100);
        fieldMaxCountMap.put("permitem.number", 100);
        return fieldMaxCountMap;
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        // Super runs first so that the filters rewritten below are the final ones handed to the
        // query.
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();

        if (CollectionUtils.isNotEmpty(qFilters)) {
            for (QFilter qFilter : qFilters) {
                // 将应用、表单的过滤值转换为原始应用、原始表单
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (null != nests && !nests.isEmpty()) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        trans2OriQueryFilter(filter);
                    }
                }
                trans2OriQueryFilter(qFilter);
            }

            // Replacements are collected here and added only after the loop. fast2Normal removes
            // elements through the iterator, and adding to the list mid-iteration would invalidate
            // that iterator.
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                fast2Normal(fastQfilter2Qfilter, iterator);
            }
            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }
            // Search mode is flagged only when at least one filter exists; the data provider
            // receives this same page cache.
            getPageCache().put("isSearchMode", "1");
        }

        // The fixed keys always follow any user-chosen order, making ties deterministic. For
        // example, "bizapp.number desc" becomes "bizapp.number desc,user.number, dimtype, dimid,
        // bizapp.number, entitytype.number, permitem.number".
        StringBuilder appendOrderStr = new StringBuilder();
        appendOrderStr.append("user.number, dimtype, dimid, bizapp.number, entitytype.number, permitem.number");

        String orderBy = e.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            e.setOrderBy(appendOrderStr.toString());
        } else {
            e.setOrderBy(orderBy + ',' + appendOrderStr);
        }

    }

    /**
     * Only bizapp.id and entitytype.id filters change. The value is normalized from a List, Set or
     * String into a list; any other value type leaves the filter untouched. Example: value
     * ["a1","a2"] with mapping {a1→o1} becomes "in {o1}", so ids missing from the mapping drop
     * out. An empty mapping leaves the filter as it was.
     */
    private static void trans2OriQueryFilter(QFilter qFilter) {
        String property = qFilter.getProperty();
        Object value = qFilter.getValue();

        if (Objects.equals("bizapp.id", property)) {
            List<Object> valueList = null;
            if (value instanceof List) {
                // A List value is used directly, while a Set is copied into a new list.
                valueList = (List<Object>) value;
            } else if (value instanceof Set) {
                valueList = new ArrayList<>((Set<Object>) value);
            } else if (value instanceof String) {
                valueList = ListUtil.newArrayList(new Object[] {String.valueOf(value)});
            }
            if (null == valueList || valueList.isEmpty()) {
                return;
            }
            Map<String, String> extAppAndOrgnlAppRel =
                    AppHelper.getExtAppAndOrgnlAppRelPrivate(valueList.stream().map(String::valueOf).collect(Collectors.toSet()));
            Set<String> orgnlAppIds = extAppAndOrgnlAppRel.values().stream().collect(Collectors.toSet());
            if (null == orgnlAppIds || orgnlAppIds.isEmpty()) {
                return;
            }
            // The comparison is forced to "in" because the replacement is a set, whatever operator
            // the filter originally used.
            qFilter.__setCP("in");
            qFilter.__setValue(orgnlAppIds);

        } else if (Objects.equals("entitytype.id", property)) {
            // 作用于entitytype.id
            List<Object> valueList = null;
            if (value instanceof List) {
                valueList = (List<Object>) value;
            } else if (value instanceof Set) {
                valueList = new ArrayList<>((Set<Object>) value);
            } else if (value instanceof String) {
                valueList = ListUtil.newArrayList(new Object[] {String.valueOf(value)});
            }
            if (null == valueList || valueList.isEmpty()) {
                return;
            }
            Map<String, String> formOriEntNumMap =
                    FormHelper.getFormOriEntNumMap(valueList.stream().map(String::valueOf).collect(Collectors.toSet()));
            Set<String> oriEntNums = formOriEntNumMap.values().stream().collect(Collectors.toSet());
            if (null == oriEntNums || oriEntNums.isEmpty()) {
                return;
            }
            qFilter.__setCP("in");
            qFilter.__setValue(oriEntNums);
        }

    }

    /**
     * Consumes exactly one element per call through iterator.next(), and setFilter loops while
     * hasNext. Only ftlike filters on property "1" with a "field#text" value are converted.
     * Example: "user.name#Li" gives the pattern "%Li%", the matching bos_user ids become "user in
     * ids", and the original filter is removed.
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        QFilter filter = iterator.next();
        if (null == filter) {
            return;
        }
        String cp = filter.getCP();
        String property = filter.getProperty();
        if (!Objects.equals("ftlike", cp) || !Objects.equals("1", property)) {
            return;
        }
        Object valueObj = filter.getValue();
        if (null == valueObj) {
            return;
        }

        String value = (String) valueObj;

        // The limit of 2 keeps any further '#' inside the search text. A value with no '#', or
        // with nothing after it, is left in place.
        String[] split = value.split("#", 2);

        if (null == split || !Objects.equals(2, split.length)) {
            return;
        }
        if (StringUtils.isEmpty(split[1])) {
            return;
        }

        // 拼接%

        String searchContent = String.format("%s%s%s", "%", split[1], "%");
        // Even an empty id set still produces an "in" filter for the user. Prefixes other than
        // user.number and user.name leave the fast filter unchanged.
        if (value.startsWith("user.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_user",
                    Lists.newArrayList(new QFilter("number", "like", searchContent)));

            // user in
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
            return;
        }

        if (value.startsWith("user.name#")) {

            Set<Object> idSet = SqlUtil.getIdSet("bos_user",
                    Lists.newArrayList(new QFilter("name", "like", searchContent)));
            // user in
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
            return;
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider gets this plugin's page cache and view, so it sees the flags written by the
        // search handlers.
        args.setListDataProvider(new UserDirectPermListProvider(getPageCache(), getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {

            case "tbldel":
                BillList billList = getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();

                if (CollectionUtils.isEmpty(listSelectedData)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                            "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin"));
                    evt.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Applies only to Delete; the values reach the operation as option variables it can read
        // server-side. The log variables are set only when permission logging is enabled;
        // everything after them is always set.
        super.beforeDoOperation(e);

        Object source = e.getSource();
        if (source instanceof Delete) {
            OperateOption option = ((FormOperate) e.getSource()).getOption();
            if (PermCommonUtil.isEnablePermLog()) {
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                option.setVariableValue("permlog_interfacemethod",
                        "kd.bos.permission.formplugin.plugin.user.UserDirectPermListPlugin.beforeDoOperation");
                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();
                option.setVariableValue("permlog_busitype", "userdirectlist_del");
                option.setVariableValue("permlog_formnum", billFormId);

            }

            // 传递选中行的主键ID，以及对应的行标识
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                permPkRowNumMap.put((String) selectedRow.getPrimaryKeyValue(), selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

            long currUserId = RequestContext.get().getCurrUserId();
            // The scope of users the current admin manages is passed as "1"/"0" for all users,
            // plus the JSON list of user ids.
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            boolean allUser = adminChargeUser.isAllUser();
            List<Long> userIDs = adminChargeUser.getUserIDs();
            option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
            option.setVariableValue("adminChargeUser_userIDs", JSON.toJSONString(userIDs));

            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
            option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));
            // 根据选择的主键，获取需要检查权限的权限控制类型集合
            Set<String> dimTypeSet = UserDirectPermService.getDimTypeSet(
                    PermBuilder.of(GetUserFuncDimReq::new).with(GetUserFuncDimReq::setMainIdSet, permPkRowNumMap.keySet()).build());
            Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap =
                    PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet, currUserId);
            option.setVariableValue("dimHasPermDimResultMap",
                    SerializationUtils.toJsonString(dimHasPermDimResultMap));

            // The apps the current admin is in charge of go to the operation as JSON.
            List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(currUserId, null);
            option.setVariableValue("adminChargeApps", SerializationUtils.toJsonString(adminChargeApps));
        }
    }

    /**
     * The factory result is cast to the implementation type because getAdminChargeUser is called
     * on it.
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }

    /**
     * Default hyperlink handling is always cancelled first. Any missing view, form id, field, row,
     * key or record makes the click silently do nothing. Business exceptions, such as those raised
     * by the checks in showUserDirectPermPage, are shown to the user; any other exception is only
     * logged at warn level.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            args.setCancel(true);
            ListView listView = (ListView) getView();
            if (null == listView) {
                return;
            }
            String billFormId = listView.getBillFormId();
            if (StringUtils.isEmpty(billFormId)) {
                return;
            }
            HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
            if (null == hyperLinkClickEvent) {
                return;
            }
            // 将 hyperLinkClickEvent 转为 BillListHyperLinkClickEvent
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) hyperLinkClickEvent;
            String fieldName = billListHyperLinkClickEvent.getFieldName();
            if (StringUtils.isEmpty(fieldName)) {
                return;
            }
            ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
            if (null == currentRow) {
                return;
            }
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            if (null == primaryKeyValue) {
                return;
            }
            // Only the user id and number are read, from the cached copy of the detail record
            // keyed by the clicked row's primary key.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_userpermdetail",
                    "user_id, user.number");
            if (null == dyn) {
                return;
            }
            String userId = dyn.getString("user_id");
            String paramUserNum = dyn.getString("user.number");

            showUserDirectPermPage(args, userId, paramUserNum);

        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            logger.warn("UserDirectPermListPlugin.billListHyperLinkClick error. ", e);
        }

    }

    /**
     * Opens perm_direct_perm_multi in a new main tab for the given user. The current form's custom
     * params are carried over, and the dimension defaults to DIM_ORG when absent. Disabled users,
     * robot users and the current user are refused. The page id is unique per parent page and
     * user, so repeat clicks activate the existing tab.
     */
    private void showUserDirectPermPage(HyperLinkClickArgs args, String userId, String paramUserNum) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> customParamsFromFsp = null == this.getView().getFormShowParameter().getCustomParams() ?
                new HashMap<>(0) :
                this.getView().getFormShowParameter().getCustomParams();
        params.putAll(customParamsFromFsp);

        if (null == customParamsFromFsp.get("FormShowParam_dimension")) {
            params.put("FormShowParam_dimension", "DIM_ORG"); // 维度默认组织
        }
        params.put("paramUserId", userId);
        params.put("paramUserNum", paramUserNum);

        // 用户禁用校验
        Long userIdl = Long.valueOf(userId);
        PermCommonUtil.checkUserEnable(userIdl,
                ResManager.loadKDString("该用户使用状态已被禁用，不可操作。", "UserGroupTreeListPlugin_46", "bos-permission-formplugin"));
        PermCommonUtil.checkRobots(userIdl,
                ResManager.loadKDString("“机器人用户”不可直接授权。", "UserGroupTreeListPlugin_7", "bos-permission-formplugin"));

        Long adminId = RequestContext.get().getCurrUserId();
        // Compares the current user id as a string with the target id, so an admin cannot open
        // authorization for themselves.
        if (adminId.toString().equals(params.get("paramUserId"))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_5", "bos-permission-formplugin"));
            return;
        }

        String formId = "perm_direct_perm_multi";
        FormShowParameter fsp = new FormShowParameter();
        String pageId = this.getView().getParentView().getPageId();

        // For example, parent page "P1" and user "100" give "P1|perm_direct_perm_multi|100".
        String newPageId = pageId + "|" + formId + "|" + userId;
        fsp.setPageId(newPageId);
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView()); // 激活已有页面
            args.setCancel(true);
            return;
        }
        // Status and mutex are decided only when no view exists under the new page id; otherwise
        // the status stays unset.
        IFormView fv = this.getView().getView(newPageId);

        if (fv == null) {
            String opKey = "directassign";
            // Tries to take the "directassign" mutex for this user against bos_usergroup_user. On
            // failure a message is shown and the page opens read-only; on success it opens in edit
            // mode.
            boolean require =
                    PermCommonUtil.requireOneMutex(userId, paramUserNum, opKey, "bos_usergroup_user", opKey, true, "default");
            if (!require) {
                this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }
        fsp.setCustomParams(params);
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

}
