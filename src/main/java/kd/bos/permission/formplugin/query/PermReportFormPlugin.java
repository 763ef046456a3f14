/*
 * Adds shared behaviour to several permission query reports, choosing per-report rules by
 * comparing the view's entity id with the report ids below. initialize loads fieldNumMap, the
 * field-number lookup that every later handler reads. It also picks the dimension type and points
 * the dimension field's item type at it. afterCreateNewData, propertyChanged and
 * afterSetModelValue then keep the organisation and dimension filters visible, captioned and reset
 * in line with that type. verifyQuery limits how many filter values each report accepts, and
 * processRowData post-processes rows for some reports. In the overview report, hyperLinkClick
 * opens other reports or direct-grant forms, passing the dimension type through the page cache key
 * pgcache_hyperlink_dimtype.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

/**
 * <p>
 *      Function Description:报表基类
 * </p>
 */
public class PermReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(PermReportFormPlugin.class);

    /**
     * Report form ids; each handler compares getView().getEntityId() with them to decide which
     * filters, checks and row handling apply.
     */
    private static final String USERPERM_OVERVIEW_REPORT = "userperm_overview_report";// 综合权限报表
    private static final String USER_PERM_REPORT = "userspermreport";// 用户权限报表
    private static final String PERM_FIELDPERM_REPORT = "perm_fieldperm_report";// 用户字段权限报表
    private static final String PERM_DATARULE_REPORT = "perm_datarule_report";// 用户数据规则报表
    private static final String ROLE_PERM_REPORT = "role_perm_report";// 通用角色权限报表
    private static final String BIZROLE_PERM_REPORT = "bizrole_perm_report";// 业务角色权限报表
    private static final String OPERATIONRULE_PERM_REPORT = "operationrule_perm_report";// 行操作权限报表
    /**
     * Column and row-data keys; setSortAndFilter leaves these columns without sort and filter, and
     * ENTITY and USERID are also read from row data.
     */
    private static final String FUNC_PERMITEM = "funcpermitem";// 功能权限项
    private static final String DATARULE_PERMITEM = "datarulepermitem";// 数据规则权限项
    private static final String PERMSTATUS = "permstatus";// 权限状态
    private static final String ENTITY = "entity";// 业务对象
    private static final String USERID = "userid";// 用户
    private static final String WORKNUMBER = "worknumber";// 工号

    /**
     * Maps logical filter keys such as selectdimtype, dimfilter, orgfilter, userfilter and
     * entityfilter to the field numbers of the current report. It is filled in initialize;
     * hyperLinkClick loads the target report's mapping, then restores this one.
     */
    private Map<String, String> fieldNumMap = new HashMap<>(10);

    /**
     * When the entity has a ctrlfieldtype combo whose items are empty after dropping nulls, a
     * clone is filled with the items from FormHelper and set as the new entity type; otherwise the
     * original type is kept unchanged.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType oldMainType = e.getOriginalEntityType();
            // Only entities declaring a ctrlfieldtype property need combo items; the others go
            // straight to the superclass.
            if (null != oldMainType.getProperty("ctrlfieldtype")) {
                // 先克隆一个 MainEntityType 再修改，避免改动原实体类型
                MainEntityType newMainType = (MainEntityType) oldMainType.clone();
                // The property is read from the clone, so the original metadata is never handed
                // back as the new type.
                DynamicProperty ctrlFieldTypeDynPro = newMainType.getProperty("ctrlfieldtype");
                ComboProp property = (ComboProp) ctrlFieldTypeDynPro;

                // A null item list becomes a new empty list, so the removeIf and isEmpty checks
                // below never throw.
                List<ValueMapItem> comboItems = null == property.getComboItems() ? new ArrayList<>(0) : property.getComboItems();
                // 删除可能存在的 null 项
                comboItems.removeIf(x -> null == x);

                // Existing non-empty items are kept as they are, and the clone is then not
                // registered.
                if (comboItems.isEmpty()) {
                    Map<String, ValueMapItem> valueMapItemMap = FormHelper.getValueMapItemMap(null);
                    List<ValueMapItem> values = new ArrayList<>(valueMapItemMap.values());
                    comboItems.addAll(values);
                    property.setComboItems(comboItems);
                    // Registered only in this branch, so the modified clone replaces the original
                    // type only when the combo had to be filled.
                    e.setNewEntityType(newMainType);
                }
            }
            // The superclass runs after the replacement, so it sees whatever new entity type was
            // set above.
            super.getEntityType(e);
        } catch (Exception exp) {
            // Any failure is logged with its stack and rethrown as a KDException carrying the
            // original message.
            logger.warn("PermReportFormPlugin_getEntityType_error.", exp);
            throw new KDException("PermReportFormPlugin_getEntityType_error." + exp.getMessage());
        }
    }

    /**
     * Runs the superclass first, then turns on sort and filter for every column except the key,
     * status and lock columns listed in the condition.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        try {
            super.setSortAndFilter(list);
            for (SortAndFilterEvent event : list) {
                String columnName = event.getColumnName();
                // Eight columns are excluded here, such as entity, userid and worknumber; they
                // keep whatever the superclass set.
                if (!ENTITY.equals(columnName) && !FUNC_PERMITEM.equals(columnName)
                        && !DATARULE_PERMITEM.equals(columnName) && !USERID.equals(columnName)
                        && !WORKNUMBER.equals(columnName) && !"isforbidden".equals(columnName)
                        && !"islocked".equals(columnName) && !"userenable".equals(columnName)) {
                    event.setSort(true);
                    event.setFilter(true);
                }
            }
        } catch (Exception e) {
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }

    /**
     * initialize must run before the other handlers, because they all read fieldNumMap, which is
     * loaded here from the report's entity id.
     */
    @Override
    public void initialize() {
        try {
            super.initialize();
            // 当前页面类型-报表标识
            String entityId = getView().getEntityId();
            // 加载字段编码与字段名称的映射
            PermQueryReportUtil.loadFieldNumMap(fieldNumMap, entityId);
            // 无维度设置的特殊报表
            if (ROLE_PERM_REPORT.equals(entityId) || OPERATIONRULE_PERM_REPORT.equals(entityId)) {
                // These two reports have no dimension-type field, so the dimension logic below is
                // skipped once the field map is loaded.
                return;
            }

            // 当前报表中选择的维度类型
            String dimTypeField = fieldNumMap.get("selectdimtype");
            // getValue throws when the report has no selectdimtype field; the catch then falls
            // back to bos_org.
            String selDimType;
            try {
                selDimType = (String) getModel().getValue(dimTypeField);
                // 默认值为空时设置默认值
                if (selDimType == null) {
                    selDimType = "bos_org";
                    // Setting the default below fires propertyChanged. This flag makes that
                    // handler skip the event once, so the default does not reset the filter
                    // values.
                    getPageCache().put("pgcache_skip", "true");
                    getModel().setValue(dimTypeField, "bos_org");
                }
            } catch (Exception e) {
                // 上一步没有成功，说明当前报表未设置维度
                selDimType = "bos_org";
            }
            // 检查链接超链接跳转当前报表时，是否选择了维度
            IFormView parentView = getView().getParentView();
            // A report opened from a hyperlink in the overview report reads the dimension type
            // from the opener's page cache. That value overrides the model value here, but the
            // cache entry is only removed later in afterCreateNewData.
            if (parentView != null) {
                String hyperlinkDimtype = parentView.getPageCache().get("pgcache_hyperlink_dimtype");
                if (StringUtils.isNotEmpty(hyperlinkDimtype)) {
                    selDimType = hyperlinkDimtype;
                }
            }
            // 动态设置维度字段选择的维度范围
            ItemClassTypeProp ictp = (ItemClassTypeProp) getModel().getProperty(dimTypeField);
            // Setting the item type to the selected dimension's MainEntityType makes the dimension
            // field's choices belong to that type. For example, with bos_org the choices come from
            // the bos_org entity. An unknown type leaves the item type unchanged and is only
            // logged.
            if (ictp != null) {
                // 根据选择的维度类型，获得相应的MainEntityType
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(selDimType);
                if (mainEntityType != null) {
                    ictp.setItemType(mainEntityType);
                } else {
                    logger.debug("PermReportFormPlugin: dimtype=" + selDimType + " MainEntityType is null");
                }
            }
        } catch (Exception e) {
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }

    /**
     * 创建新数据后，设置维度字段选择的维度类型
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs after initialize: it sets up the dimension-type control, shows or hides the
        // organisation field, and picks which filter to show, taking any hyperlink type into
        // account.
        try {
            super.afterCreateNewData(e);
            // 当前页面类型-报表标识
            String entityId = getView().getEntityId();
            // 无维度设置的特殊报表
            if (ROLE_PERM_REPORT.equals(entityId) || OPERATIONRULE_PERM_REPORT.equals(entityId)) {
                return;
            }

            // 当前报表中选择的维度类型
            String dimTypeField = fieldNumMap.get("selectdimtype");
            // The control is looked up by the mapped field number, so fieldNumMap must already
            // hold selectdimtype from initialize.
            ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit) getControl(dimTypeField);
            // 动态设置维度字段选择的维度范围(允许动态设置类型)
            PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);

            // 精简版不显示组织字段
            getView().setVisible(!PermCommonUtil.isSingleOrg(), fieldNumMap.get("orgfilter"));
            // 检查链接超链接跳转当前报表时，是否选择了维度
            IFormView parentView = getView().getParentView();
            // Shows the organisation filter only when PermCommonUtil.isSingleOrg() is false.
            if (parentView != null) {
                IPageCache parentViewPageCache = parentView.getPageCache();
                String dimType = parentViewPageCache.get("pgcache_hyperlink_dimtype");
                // The entry is removed as soon as it is read, so later reports opened from the
                // same parent without a hyperlink fall back to the default.
                parentViewPageCache.remove("pgcache_hyperlink_dimtype");

                // For a non-organisation hyperlink type, the dimension filter is shown with the
                // type's name as caption, the organisation filter is hidden, and the method
                // returns without resetting selectdimtype to bos_org.
                if (dimType != null && !"bos_org".equals(dimType)) {
                    getView().setVisible(Boolean.TRUE, fieldNumMap.get("dimfilter"));
                    getView().setVisible(Boolean.FALSE, fieldNumMap.get("orgfilter"));

                    String dimTypeName = PermCommonUtil.getDimTypeName(dimType);
                    Map<String, Object> captionInfo = new HashMap<>(1);
                    captionInfo.put("caption", new LocaleString(dimTypeName));
                    getView().updateControlMetadata(fieldNumMap.get("dimfilter"), captionInfo);
                    // The early return keeps the dimension type that came from the hyperlink. The
                    // default below would overwrite it.
                    return;
                }
            }
            // 默认设置选择的维度类型为组织，并隐藏维度字段
            getModel().setValue(dimTypeField, "bos_org");
            // Without a hyperlink type the report starts at bos_org, so only the organisation
            // filter stays visible.
            getView().setVisible(Boolean.FALSE, fieldNumMap.get("dimfilter"));
        } catch (Exception ex) {
            logger.warn("权限报表跳转错误临时排查日志", ex);
            throw ex;
        }
    }

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Adds the F7 filters that scope cloud, app, entity, permission-item and user choices from
        // the model. The hyperlink listener is wired only for the overview report, the one report
        // whose cells hyperLinkClick handles.
        try {
            super.registerListener(e);
            // 根据权限报表的身份类型进行相应的过滤
            BasedataEdit cloudF7 = (BasedataEdit) getControl(fieldNumMap.get("cloudfilter"));
            BasedataEdit appF7 = (BasedataEdit) getControl(fieldNumMap.get("appfilter"));
            BasedataEdit entityF7 = (BasedataEdit) getControl(fieldNumMap.get("entityfilter"));
            BasedataEdit permItemF7 = (BasedataEdit) getControl(fieldNumMap.get("permitemfilter"));
            BasedataEdit userF7 = (BasedataEdit) getControl(fieldNumMap.get("userfilter"));
            PermQueryReportUtil.addF7Filter(cloudF7, appF7, entityF7, permItemF7, userF7, getModel(), fieldNumMap);
            // 只有用户权限概览报表添加超链事件
            if (USERPERM_OVERVIEW_REPORT.equals(getView().getEntityId())) {
                // The report list control is fetched by the fixed key reportlistap; a report
                // without that control would throw a ClassCastException or NullPointerException
                // here.
                ReportList list = (ReportList) getControl("reportlistap");
                list.addHyperClickListener(this);
            }
        } catch (Exception ex) {
            logger.warn("权限报表跳转错误临时排查日志", ex);
            throw ex;
        }
    }

    /**
     * 维度类型变化时更新维度范围的数据
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            // initialize 中设置默认维度类型引起的属性变更，直接跳过
            if ("true".equals(this.getPageCache().get("pgcache_skip"))) {
                // The flag is removed on the first change event after it was set, whatever
                // property changed, so exactly one event is skipped.
                this.getPageCache().remove("pgcache_skip");
                return;
            }
            // Only a change to the mapped dimension-type field reacts; other property changes do
            // nothing here.
            String propName = e.getProperty().getName();
            if (propName.equals(fieldNumMap.get("selectdimtype"))) {
                // Only the first change-set entry is used. String concatenation turns a null new
                // value into "null", which change2ChoosedDimType does not treat as empty.
                Object newValue = e.getChangeSet()[0].getNewValue();
                // 获得选择的维度类型
                String selDimType = newValue + "";
                // The single-argument overload resets the filter values, because a new dimension
                // type makes the old choices meaningless.
                change2ChoosedDimType(selDimType);
            }
        } catch (Exception ex) {
            logger.warn("权限报表跳转错误临时排查日志", ex);
            throw ex;
        }
    }

    /**
     * 赋值后按选择的维度类型刷新维度字段，不重置维度值
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // Runs after the model has been filled from a saved scheme. It refreshes the item type,
        // caption and visibility from the stored type but passes false so the restored filter
        // values survive.
        try {
            super.afterSetModelValue(scheme);
            IDataModel dataModel = getModel();
            String selectdimtype = fieldNumMap.get("selectdimtype");
            // Guards against entities without a selectdimtype property, such as role_perm_report,
            // where getValue would fail.
            if (null != dataModel.getDataEntity() && dataModel.getDataEntity().containsProperty(selectdimtype)) {
                String selDimType = (String) dataModel.getValue(selectdimtype);
                change2ChoosedDimType(selDimType, false);
            }
        } catch (Exception e) {
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }

    /**
     * 根据选择的维度类型和数据，更新维度范围F7的范围 - 默认自动重置维度值
     *
     * @param selDimType - 选择的维度类型
     */
    private void change2ChoosedDimType(String selDimType) {
        // Shortcut used by propertyChanged; always resets the dimension and organisation values.
        this.change2ChoosedDimType(selDimType, true);
    }

    /**
     * 根据选择的维度类型和数据，更新维度范围F7的范围
     *
     * @param selDimType - 选择的维度类型
     * @param resetValue - 是否重置维度值
     */
    private void change2ChoosedDimType(String selDimType, boolean resetValue) {
        // Returns early on null or empty, before any loading indicator is shown, so no showLoading
        // call is left without its hideLoading.
        if (StringUtils.isEmpty(selDimType)) {
            return;
        }
        // bos_org is the organisation type. The organisation filter is multi-select and the
        // dimension filter is a single value, so the two paths set values and visibility
        // differently.
        boolean isSelOrg = "bos_org".equals(selDimType);
        // A loading mask covers the UI updates and is hidden at the end. An exception in between
        // leaves it showing, because there is no finally block.
        getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "PermReportFormPlugin_0", "bos-permission-formplugin", new Object[0])));

        // 动态设置维度字段选择的维度范围
        String dimTypeField = fieldNumMap.get("selectdimtype");
        // Same item-type update as in initialize, so the dimension F7 lists records of the newly
        // chosen type.
        ItemClassTypeProp ictp = (ItemClassTypeProp) getModel().getProperty(dimTypeField);
        if (ictp != null) {
            // 根据选择的维度类型，获得相应的MainEntityType
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(selDimType);
            if (mainEntityType != null) {
                ictp.setItemType(mainEntityType);
            }
        }
        // 重置维度值
        if (resetValue) {
            // For bos_org the dimension value becomes 0L and the organisation filter gets the
            // one-element array {0L}. For any other type the organisation filter is cleared and
            // the dimension value is left alone.
            if (isSelOrg) {
                Object[] org = {0L};
                getModel().setValue(fieldNumMap.get("dimfilter"), 0L);
                getModel().setValue(fieldNumMap.get("orgfilter"), org);
            } else {
                // 设置组织字段的值为空
                getModel().setValue(fieldNumMap.get("orgfilter"), null);
            }
        }

        // 动态更新维度字段的Caption值
        // 非组织类型需要更新
        if (!isSelOrg && !resetValue) {
            // Both branches update the caption for every non-organisation type, whatever
            // resetValue is. For example, choosing a non-org type sets the dimfilter caption to
            // the name from PermCommonUtil.getDimTypeName.
            String dimTypeName = PermCommonUtil.getDimTypeName(selDimType);
            Map<String, Object> captionInfo = new HashMap<>(1);
            captionInfo.put("caption", new LocaleString(dimTypeName));
            getView().updateControlMetadata(fieldNumMap.get("dimfilter"), captionInfo);
        } else if (!isSelOrg) {
            String dimTypeName = PermCommonUtil.getDimTypeName(selDimType);
            Map<String, Object> captionInfo = new HashMap<>(1);
            captionInfo.put("caption", new LocaleString(dimTypeName));
            getView().updateControlMetadata(fieldNumMap.get("dimfilter"), captionInfo);
        }
        // 控制显示维度字段还是组织字段(非组织类型,则显示维度字段)
        getView().setVisible(!isSelOrg, fieldNumMap.get("dimfilter"));
        // Exactly one of the two filters is visible after this call: dimfilter for non-org types
        // and orgfilter for bos_org.
        getView().setVisible(isSelOrg, fieldNumMap.get("orgfilter"));
        getView().hideLoading();
    }

    /**
     * 获得查询过滤参数中F7的数量
     *
     * @param filterNum  字段编码
     * @param queryParam 过滤参数
     * @return F7的数量
     */
    private int getFilterCount(String filterNum, ReportQueryParam queryParam) {
        // Counts the values the query filter holds for a field. Dimension and organisation fields
        // are counted from whichever of the two matches the current type, so callers may pass
        // either key.
        FilterInfo filter = queryParam.getFilter();

        // 当前字段是维度或组织字段，需要根据选择的维度类型获得相应的数量
        if (fieldNumMap.get("dimfilter").equals(filterNum) || fieldNumMap.get("orgfilter").equals(filterNum)) {
            // The type comes from the live model, not from the query filter, so the count follows
            // what the user currently has selected.
            String dimType = (String) getModel().getValue(fieldNumMap.get("selectdimtype"));
            // 根据选择的维度类型 获得相应的字段的值
            if ("bos_org".equals(dimType)) {
                // Organisation is multi-select, so its count is the collection size, for example 3
                // chosen orgs give 3. A missing collection counts as 0.
                DynamicObjectCollection orgCol = filter.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
                return orgCol == null ? 0 : orgCol.size();
            } else {
                // The dimension filter holds a single object, so the count is 0 or 1.
                return filter.getDynamicObject(fieldNumMap.get("dimfilter")) == null ? 0 : 1;
            }
        } else {
            // Other fields are read as collections. A field that is missing, or that holds a
            // single object instead, counts as 0 when getDynamicObjectCollection returns null.
            DynamicObjectCollection dynamicObjectCollection = filter.getDynamicObjectCollection(filterNum);
            return dynamicObjectCollection == null ? 0 : dynamicObjectCollection.size();
        }
    }

    /**
     * 校验报表查询的必填项
     *
     * @param containDim 是否包含维度字段
     * @param queryParam 查询的参数
     * @param params     其他需要校验的字段
     * @return true-校验通过，可以继续查询
     */
    private boolean verifyParam(boolean containDim, ReportQueryParam queryParam, String... params) {
        // Limits: at most 10 dimension values and at most 100 values for each other field.
        int dimMaxCount = 10;
        int otherMaxCount = 100;
        // Collects the display names of empty fields in order, dimension first, for the combined
        // message.
        List<String> nullParamNameList = new ArrayList<>(params.length + 1);
        // 过滤条件数量超过最大值提示
        StringBuilder overMaxMes = new StringBuilder();
        String dimTypeName;
        // 如果包含维度，需校验
        if (containDim) {
            // The dimension is checked first, and its display name comes from the current type.
            String dimType = (String) getModel().getValue(fieldNumMap.get("selectdimtype"));
            // 维度名称
            dimTypeName = PermCommonUtil.getDimTypeName(dimType);
            int dimCount = this.getFilterCount(fieldNumMap.get("dimfilter"), queryParam);
            if (dimCount == 0) {
                nullParamNameList.add(dimTypeName);
            } else {
                // Returns true as soon as one field has between 1 and its maximum values, so later
                // fields are not checked. For example, 1 user passes even if the entity filter
                // holds 150.
                if (0 < dimCount && dimCount <= dimMaxCount) {
                    return true;
                }
                // An over-limit field adds a message such as “X”数量不能超过10 followed by a full-width
                // comma, and checking moves on to the next field.
                overMaxMes.append(String.format(ResManager.loadKDString("“%1$s”数量不能超过%2$s", "PermReportFormPlugin_1", "bos-permission-formplugin", new Object[0]), dimTypeName, dimMaxCount)).append("，");
            }
        }

        // 其他需要校验的字段
        for (String param : params) {
            // Names are resolved only for the keys matched below; any other key keeps an empty
            // name in the messages.
            int paramCount = this.getFilterCount(param, queryParam);
            String paramName = "";
            // Compares against the mapped field number, so params must be passed as mapped numbers
            // for a match, as the userfilter and entityfilter callers do.
            if (fieldNumMap.get("userfilter").equals(param)) {
                paramName = ResManager.loadKDString("用户", "PermReportFormPlugin_2", "bos-permission-formplugin", new Object[0]);
            } else if ("selectrole".equals(param)) {
                paramName = ResManager.loadKDString("通用角色", "PermReportFormPlugin_3", "bos-permission-formplugin", new Object[0]);
            } else if ("selectbizrole".equals(param)) {
                paramName = ResManager.loadKDString("业务角色", "PermReportFormPlugin_4", "bos-permission-formplugin", new Object[0]);
            } else if (fieldNumMap.get("entityfilter").equals(param)) {
                paramName = ResManager.loadKDString("业务对象", "PermReportFormPlugin_5", "bos-permission-formplugin", new Object[0]);
            } else if (fieldNumMap.get("cloudfilter").equals(param)) {
                paramName = ResManager.loadKDString("云", "PermReportFormPlugin_12", "bos-permission-formplugin", new Object[0]);
            } else if (fieldNumMap.get("appfilter").equals(param)) {
                paramName = ResManager.loadKDString("应用", "PermReportFormPlugin_13", "bos-permission-formplugin", new Object[0]);
            }

            if (paramCount == 0) {
                nullParamNameList.add(paramName);
            } else {
                // Same early success rule as for the dimension, using the 100 limit.
                if (0 < paramCount && paramCount <= otherMaxCount) {
                    return true;
                }
                overMaxMes.append(String.format(ResManager.loadKDString("“%1$s”数量不能超过%2$s", "PermReportFormPlugin_1", "bos-permission-formplugin", new Object[0]), paramName, otherMaxCount)).append("，");
            }
        }

        // Reached only when no field passed: each one was empty or over its limit.
        StringBuilder mes = new StringBuilder();
        if (!nullParamNameList.isEmpty()) {
            for (String nullParamName : nullParamNameList) {
                mes.append("“").append(nullParamName).append("”、");
            }
            // Removes the trailing enumeration comma. For empty dimension and user this gives
            // “维度名”、“用户”.
            mes.deleteCharAt(mes.length() - 1);
            // All checked fields empty means the size equals params.length, plus one when the
            // dimension was checked. For example, with containDim true and one param, a size of 2
            // gives the message ending in 不能同时为空, and false is returned.
            boolean isAllNull = containDim ? nullParamNameList.size() == params.length + 1 : nullParamNameList.size() == params.length;

            if (isAllNull) {
                mes.append(ResManager.loadKDString("不能同时为空，请至少输入一项。", "PermReportFormPlugin_6", "bos-permission-formplugin", new Object[0]));
                getView().showErrorNotification(mes.toString());
                return false;
            }
            // With only some fields empty, the message reads like “用户”为空时，“维度名”数量不能超过10。, joining
            // the empty list with the over-limit text.
            mes.append(ResManager.loadKDString("为空时", "PermReportFormPlugin_7", "bos-permission-formplugin", new Object[0])).append("，");
        }
        // Replaces the last comma of the over-limit text with a full stop. Here at least one field
        // must have been over its limit, because none passed and not all were empty.
        overMaxMes.deleteCharAt(overMaxMes.length() - 1).append("。");
        mes.append(overMaxMes);
        getView().showErrorNotification(mes.toString());
        return false;
    }


    /**
     * 校验查询的参数
     * userperm_overview_report：用户、维度不能同时为空，用户最多只能支持输入100个，维度最多只能支持输入10个
     * userspermreport：用户、维度、业务对象不能同时为空，用户最多只能支持输入100个，业务对象最多只能支持输入100个，维度最多只能支持输入10个
     * perm_fieldperm_report：用户、维度、业务对象不能同时为空，用户最多只能支持输入100个，业务对象最多只能支持输入100个，维度最多只能支持输入10个
     * perm_datarule_report：用户、维度、业务对象不能同时为空，用户最多只能支持输入100个，业务对象最多只能支持输入100个，维度最多只能支持输入10个
     * role_perm_report：通用角色、业务对象不能同时为空，通用角色最多只能支持输入100个，业务对象最多只能支持输入100个
     * bizrole_perm_report：业务角色、维度、业务对象不能同时为空，业务角色最多只能支持输入100个，业务对象最多只能支持输入100个，维度最多只能支持输入10个
     * operationrule_perm_report：云、应用、业务对象不能同时为空，最多只能支持输入100个
     * 其他报表不需要校验
     *
     * @param queryParam - 查询参数
     * @return 校验是否通过
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Chooses which fields to check from the report id; the Javadoc above lists the rules.
        // Reports not matched below always pass.
        try {
            String entityId = getView().getEntityId();
            if (USERPERM_OVERVIEW_REPORT.equals(entityId)) {
                // 用户权限概览-用户、维度不能同时为空
                return this.verifyParam(true, queryParam, fieldNumMap.get("userfilter"));
            } else if (USER_PERM_REPORT.equals(entityId) || PERM_FIELDPERM_REPORT.equals(entityId) || PERM_DATARULE_REPORT.equals(entityId)) {
                // 用户权限报表-用户、维度、业务对象不能同时为空
                // 用户字段权限报表-用户、维度、业务对象不能同时为空
                // 用户数据规则报表-用户、维度、业务对象不能同时为空
                return this.verifyParam(true, queryParam, fieldNumMap.get("userfilter"), fieldNumMap.get("entityfilter"));
            } else if (ROLE_PERM_REPORT.equals(entityId)) {
                // 通用角色权限报表-通用角色、业务对象不能同时为空
                return this.verifyParam(false, queryParam, "selectrole", fieldNumMap.get("entityfilter"));
            } else if (BIZROLE_PERM_REPORT.equals(entityId)) {
                // 业务角色权限报表-业务角色、维度、业务对象不能同时为空
                return this.verifyParam(true, queryParam, "selectbizrole", fieldNumMap.get("entityfilter"));
            } else if (OPERATIONRULE_PERM_REPORT.equals(entityId)) {
                // 行操作权限报表-云、应用、业务对象不能同时为空
                return this.verifyParam(false, queryParam, "cloudfilter", "appfilter", "entityfilter");
            }
        } catch (Exception e) {
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
        // Reports outside the listed ids are not limited.
        return true;
    }

    /**
     * 查询得到数据库结果后执行
     *
     * @param rowData 行数据
     */
    private void handleDataAfterQuery(DynamicObject rowData) {
        // 当前页面类型-报表标识
        String entityId = getView().getEntityId();
        // 数据权限处理
        Set<String> formSetNeedHandleDataPermData = new HashSet<>(8);
        // Reports whose rows go through PermQueryReportUtil.dataRuleHandle, using the row's entity
        // object.
        formSetNeedHandleDataPermData.add(OPERATIONRULE_PERM_REPORT);
        formSetNeedHandleDataPermData.add(PERM_DATARULE_REPORT);
        formSetNeedHandleDataPermData.add(ROLE_PERM_REPORT);
        formSetNeedHandleDataPermData.add(BIZROLE_PERM_REPORT);
        // 要进行数据处理权限的报表
        if (formSetNeedHandleDataPermData.contains(entityId)) {
            // The entity object may be null when a row has none; it is passed on to the utility as
            // it is.
            DynamicObject dynamicEntity = rowData.getDynamicObject(ENTITY);// 有权限的业务对象
            PermQueryReportUtil.dataRuleHandle(rowData, dynamicEntity, null);
        }
        // 字段权限处理
        Set<String> formSetNeedHandleFieldPermData = new HashSet<>(8);
        // Reports whose rows go through field-permission handling. role and bizrole reports get
        // both data-rule and field handling.
        formSetNeedHandleFieldPermData.add(PERM_FIELDPERM_REPORT);
        formSetNeedHandleFieldPermData.add(ROLE_PERM_REPORT);
        formSetNeedHandleFieldPermData.add(BIZROLE_PERM_REPORT);
        // 要进行字段权限的报表
        if (formSetNeedHandleFieldPermData.contains(entityId)) {
            DynamicObject dynamicEntity = rowData.getDynamicObject(ENTITY);// 有权限的业务对象
            PermQueryReportUtil.fieldPermDataHandle(rowData, dynamicEntity, null);
        }
        if (BIZROLE_PERM_REPORT.equals(entityId)) {
            // 如果业务角色有分录为空需要修改权限状态为空
            String funcPermItem = rowData.getString("funcpermitem");
            // bizrole_perm_report rows get field-permission handling above and then this
            // blank-status check.
            if (StringUtils.isEmpty(funcPermItem)) {
                rowData.set("permstatus", "");
            }
        }
    }


    /**
     * Left empty on purpose, so no per-cell packaging is done on top of the report engine's
     * default.
     */
    @Override
    public void packageData(PackageDataEvent e) {
    }

    /**
     * Left empty, so exported data is not pre-processed here.
     */
    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
                                     NumberFormatProvider numberFormatProvider) {
    }

    /**
     * 查询之后按报表类型处理每行的数据权限和字段权限
     *
     * @param rowData 查询数据库得到的数据
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Runs the superclass, then applies handleDataAfterQuery to every row for all reports
        // except the overview and user permission reports.
        try {
            super.processRowData(gridPK, rowData, queryParam);
            // 当前页面类型-报表标识
            String entityId = getView().getEntityId();
            // 用户权限概览和用户权限报表跳过
            if (USERPERM_OVERVIEW_REPORT.equals(entityId) || USER_PERM_REPORT.equals(entityId)) {
                // These two reports show rows exactly as queried.
                return;
            }

            // 是否有查询结果
            if (rowData != null && !rowData.isEmpty()) {
                // A null or empty result is skipped, so handleDataAfterQuery never sees a missing
                // row.
                for (DynamicObject rowObj : rowData) {
                    this.handleDataAfterQuery(rowObj);
                }
            }
        } catch (Exception ex) {
            logger.warn(ex);
            throw ex;
        }
    }

    /**
     * 用户权限概览报表超链接跳转
     *
     * @param hyperLinkClickEvent the HyperLinkClickEvent 超链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only clicks on a non-null cell act. funcperm with a direct grant or ban type opens a
        // direct-permission form; any other click opens a linked report filtered from the row.
        String fieldName = null;
        DynamicObject rowData = null;
        try {
            // 点击超链接的列名，rowData点击的行的数据
            fieldName = hyperLinkClickEvent.getFieldName();
            rowData = hyperLinkClickEvent.getRowData();
            // A null cell value ends the click with no action.
            Object fieldData = rowData.get(fieldName);
            if (fieldData == null) {
                return;
            }
        } catch (Exception e) {
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
        // permtype is compared with localized strings, so it must hold the same localized text
        // ResManager returns here.
        String permtype = rowData.getString("permtype");
        // Read before fieldNumMap may be cleared below, so it uses the overview report's mapping;
        // a null value becomes the string "null".
        String selDimType = getModel().getValue(fieldNumMap.get("selectdimtype")) + "";

        // 点击功能权限且权限类型为直接禁权或直接授权时，打开直接授权或直接禁权界面
        if ("funcperm".equals(fieldName) && (ResManager.loadKDString("直接禁权", "PermReportFormPlugin_8", "bos-permission-formplugin", new Object[0]).equals(permtype) || ResManager.loadKDString("直接授权", "PermReportFormPlugin_9", "bos-permission-formplugin", new Object[0]).equals(permtype))) {
            // 仅支持组织类型打开直接授权或者直接禁权界面
            if (!"bos_org".equals(selDimType)) {
                // Direct grant and ban forms are opened only for the organisation type; any other
                // type shows this error and does nothing else.
                getView().showErrorNotification(ResManager.loadKDString("仅支持“组织”权限控制类型链接串联查询权限。", "PermReportFormPlugin_10", "bos-permission-formplugin", new Object[0]));
                return;
            }

            // 打开直接授权或者直接禁权界面
            FormShowParameter fsp = new FormShowParameter();
            // Direct grant (直接授权) opens perm_direct_perm_multi; otherwise, since this branch is
            // only entered for grant or ban, direct ban opens perm_direct_disperm_multi.
            String formId = ResManager.loadKDString("直接授权", "PermReportFormPlugin_9", "bos-permission-formplugin", new Object[0]).equals(permtype) ? "perm_direct_perm_multi" : "perm_direct_disperm_multi";
            String pageId = getView().getPageId();

            DynamicObject user = rowData.getDynamicObject(USERID);
            // 校验用户非空
            if (user == null) {
                // A row without a user object cannot build the page id or parameter, so the click
                // stops here with an error.
                getView().showErrorNotification(ResManager.loadKDString("所选用户不存在，不能查询。", "PermReportFormPlugin_11", "bos-permission-formplugin", new Object[0]));
                return;
            }
            // The cast assumes the user primary key is a Long.
            Long userId = (Long) user.getPkValue();
            // A page id made from the current page, the form and the user. For example, page P,
            // perm_direct_perm_multi and user 42 give "P|perm_direct_perm_multi|42", so each user
            // and form pair gets one tab.
            String newPageId = pageId + '|' + formId + '|' + userId;

            fsp.setPageId(newPageId);
            // If that page is already open, the view switches to it instead of opening a second
            // copy.
            IFormView iformView = getView().getViewNoPlugin(newPageId);
            if (iformView != null) {
                PermCommonUtil.redirectToExistedPage(newPageId, getView());
                return;
            }
            // The user id is passed as a string in the custom parameter paramUserId, and the form
            // opens read-only in a new main tab.
            Map<String, Object> params = new HashMap<>(1);
            params.put("paramUserId", userId + "");
            fsp.setCustomParams(params);
            fsp.setStatus(OperationStatus.VIEW);
            fsp.setFormId(formId);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(fsp);
        } else {
            // The linked report opens as a link query in a new tab, with a filter built below; if
            // no target form is chosen, nothing opens.
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setLinkQuery(true);

            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ReportQueryParam reportQueryParam = new ReportQueryParam();
            FilterInfo filterInfo = new FilterInfo();
            String formId = null;

            // 如果点击的是功能权限
            if ("funcperm".equals(fieldName)) {
                // id4hyperlink encodes the target as a prefix and id. For example, "bizrole_123"
                // splits on "_" into the id "123".
                String id4hyperlink = rowData.getString("id4hyperlink");
                // 如果超链接的值有bizrole_,则为业务角色
                if (id4hyperlink.contains("bizrole_")) {
                    // bizrole_ is tested before role_ because "bizrole_" also contains "role_";
                    // the other order would send business roles to the common role report.
                    formId = BIZROLE_PERM_REPORT;// 超级链接的目标表单标识
                    // filter
                    filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
                    // Stored in this view's page cache; the opened report reads it as its parent's
                    // cache in initialize and afterCreateNewData, then removes it.
                    this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
                    filterInfo.addFilterItem("selectbizrole", id4hyperlink.split("_")[1]);    // 业务角色的id
                } else if (id4hyperlink.contains("role_")) {// 点击功能权限的超链接，如果超链接的id中有role_，则为通用角色
                    // The common role report has no dimension, so only the role id is passed and
                    // no dimension type is cached.
                    formId = ROLE_PERM_REPORT;// 超级链接的目标表单标识
                    // filter
                    filterInfo.addFilterItem("selectrole", id4hyperlink.split("_")[1]);    // 角色的id
                }
            } else {
                // User, field-permission and data-rule links all filter by this row's user, so a
                // missing user stops the click with an error.
                Object userid = rowData.get(USERID);
                // 校验用户非空
                if (userid == null) {
                    getView().showErrorNotification(ResManager.loadKDString("所选用户不存在，不能查询。", "PermReportFormPlugin_11", "bos-permission-formplugin", new Object[0]));
                    return;
                }

                // 此时读取的字段是用户报表的字段，所以要清空
                fieldNumMap.clear();
                // 点击用户，跳转到用户权限报表并自动查询
                if (USERID.equals(fieldName)) {
                    // Until it is reloaded below, fieldNumMap holds the target report's mapping.
                    formId = USER_PERM_REPORT;// 超级链接的目标表单标识
                    // 获取权限报表的字段编码映射
                    PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
                    // filter
                    filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
                    // selectpermstatus 0 is passed with the user and dimension filters.
                    filterInfo.addFilterItem("selectpermstatus", 0);
                    filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
                    this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
                    // 点击字段权限，跳转到用户字段权限报表并自动查询
                } else if ("fieldperm".equals(fieldName)) {
                    formId = PERM_FIELDPERM_REPORT;// 超级链接的目标表单标识
                    // 获取权限报表的字段编码映射
                    PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
                    // filter
                    filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
                    // Adds controlmode 1 to the field-permission report's filter.
                    filterInfo.addFilterItem("controlmode", 1);
                    filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
                    this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
                    // 点击数据规则，跳转到用户数据规则报表并自动查询
                } else if ("datarule".equals(fieldName)) {
                    // The data-rule link sets the user and dimension filters only.
                    formId = PERM_DATARULE_REPORT;// 超级链接的目标表单标识
                    // 获取权限报表的字段编码映射
                    PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
                    // filter
                    filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
                    filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
                    this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
                }
                // 恢复当前报表的字段编码映射
                fieldNumMap.clear();
                PermQueryReportUtil.loadFieldNumMap(fieldNumMap, getView().getEntityId());
            }
            // A click on any other column, or an id4hyperlink without a role prefix, leaves formId
            // null, so nothing is opened.
            if (StringUtils.isEmpty(formId)) {
                return;
            }
            // The target form and the filter built above travel in the show parameter, so the
            // report opens already filtered on the clicked row.
            reportShowParameter.setFormId(formId);
            reportQueryParam.setFilter(filterInfo);
            reportShowParameter.setQueryParam(reportQueryParam);
            getView().showForm(reportShowParameter);
        }
    }

    /**
     * 创建列后，根据是否启用有效期及选择的维度类型调整列的显示和标题
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Changes columns after the report creates them: it hides date columns when validity
        // periods are off and rebuilds the ctrlfieldtype combo. It also sets the visibility and
        // captions of the dimension columns from the current type.
        try {
            super.afterCreateColumn(event);
            List<AbstractReportColumn> columns = event.getColumns();
            // When validity periods are enabled, DateTimeReportColumn does not match this branch
            // and falls through to the later instanceof checks.
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            for (AbstractReportColumn column : columns) {
                if (!enableValidateTime && column instanceof DateTimeReportColumn) {
                    ((DateTimeReportColumn) column).setHide(true);
                } else if (column instanceof ComboReportColumn) {
                    // Only the ctrlfieldtype combo gets rebuilt items; other combo columns keep
                    // their own.
                    ComboReportColumn comboReportColumn = (ComboReportColumn)column;
                    String fieldKey = comboReportColumn.getFieldKey();

                    if (Objects.equals("ctrlfieldtype", fieldKey)) {
                        buildComboReportColumn(comboReportColumn);
                    }
                    // Moves on to the next column, so columns after it in the list are still
                    // handled.
                    continue;
                } else if (column instanceof ReportColumn) {
                    ReportColumn reportColumn = (ReportColumn)column;
                    String fieldKey = reportColumn.getFieldKey();
                    // The dimension-type value is read from the model, so the columns follow the
                    // type selected at query time.
                    String dimTypeField = fieldNumMap.get("selectdimtype");
                    // includesubdim 列仅组织类型的报表才需要显示
                    if ("includesubdim".equals(fieldKey)) {
                        String dimType = (String) getModel().getValue(dimTypeField);
                        // includesubdim is hidden for every type except bos_org, including when no
                        // type is set.
                        if (!"bos_org".equals(dimType)) {
                            reportColumn.setHide(true);
                        }
                    } else if ("dimtypenum".equals(fieldKey) || "dimtypename".equals(fieldKey)) {
                        String dimType = (String) getModel().getValue(dimTypeField);
                        // Index 3 of the result is used as the type's display name; when it is
                        // empty the generic name 权限控制对象 is used instead.
                        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);

                        String dimTypeName = suitableDimType[3];
                        if (StringUtils.isEmpty(dimTypeName)) {
                            dimTypeName = ResManager.loadKDString("权限控制对象", "PermReportFormPlugin_16", "bos-permission-formplugin", new Object[0]);
                        }

                        // The caption adds a code or name suffix to the type name. For example, a
                        // type named 组织 gives 组织编码 for dimtypenum and 组织名称 for dimtypename.
                        String caption = "dimtypenum".equals(fieldKey) ? String.format(ResManager.loadKDString("%1$s编码", "PermReportFormPlugin_14", "bos-permission-formplugin", new Object[0]), dimTypeName) : String.format(ResManager.loadKDString("%1$s名称", "PermReportFormPlugin_15", "bos-permission-formplugin", new Object[0]), dimTypeName);
                        reportColumn.setCaption(new LocaleString(caption));
                    } else if ("dimtype".equals(fieldKey)) {
                        // The raw dimtype column is always hidden.
                        reportColumn.setHide(true);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }

    /**
     * 构造合适的值
     * @param comboReportColumn 报表列
     */
    private static void buildComboReportColumn(ComboReportColumn comboReportColumn) {
        // Builds combo items from the element types of each distinct model type. Only classes
        // under kd.bos.metadata.entity with a non-empty localized name are taken, and each class
        // name appears only once.
        if (null == comboReportColumn) {
            return;
        }
        // A model type that is empty is skipped; one whose lookup fails is logged, and the
        // remaining types are still read.
        Set<String> modelTypes = FormHelper.getDistinctModelTypeSet();
        Set<String> classNameSet = new HashSet<>(10);
        List<ValueMapItem> valueMapItems = new ArrayList<>(10);
        for (String modelType : modelTypes) {
            if (StringUtils.isEmpty(modelType)) {
                continue;
            }
            try {
                DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType, false);
                Map<String, ElementType> elementTypes = domainModelType.getElementTypes();

                // 顺序遍历：classNameSet 和 valueMapItems 不是线程安全的集合
                elementTypes.values().stream().forEach(elementType -> {
                    String className = elementType.getClassName();
                    // The class name becomes the item value and the localized element name its
                    // label.
                    if (!StringUtils.isEmpty(className) && className.startsWith("kd.bos.metadata.entity")) {
                        LocaleString localeString = elementType.getName();
                        if (null != localeString) {
                            String name = localeString.getLocaleValue();
                            // classNameSet.add returns false for a class already seen, so the
                            // first name found for a class wins. For example, two model types with
                            // the same element class give one item.
                            if (!StringUtils.isEmpty(name) && classNameSet.add(className)) {
                                ValueMapItem valueMapItem1 = new ValueMapItem();
                                valueMapItem1.setValue(className);
                                valueMapItem1.setName(new LocaleString(name));
                                valueMapItems.add(valueMapItem1);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                logger.warn("PermReportFormPlugin.buildComboReportColumn_权限报表跳转错误临时排查日志", e);
            }
        }
        // The items are built only from new ValueMapItem objects, so this loop and the removeIf
        // below find no nulls.
        for (ValueMapItem valueMapItem : valueMapItems) {
            if (null == valueMapItem) {
                logger.warn("PermReportFormPlugin.buildComboReportColumn_valueMapItemIsNull");
            }
        }
        // 删除可能存在的 null 项
        valueMapItems.removeIf(x -> null == x);
        // Replaces the column's combo items with the built list; with no matching element types
        // the list is empty.
        comboReportColumn.setComboItems(valueMapItems);
    }
}
