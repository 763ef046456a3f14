/*
 * Lets an operator grant permissions directly to one user, grouped by business-dimension tabs, a
 * dimension entry grid, function permission trees and data rule rows. Clicks on vector icons open
 * the authorization-scope dialog, remove the current dimension tab, or toggle the tips panel.
 * Clicks on buttons move checked nodes between the full function tree and the assigned tree.
 * Picking dimensions opens a list that hides rows already added and, for organizations, narrows to
 * ids taken from the page cache or the show parameters. Saving runs its checks in a fixed order
 * and stops at the first failure; only a real change starts a background job.
 */
package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

//用户直接授权
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
    implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
    BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener{

  private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

  /**
   * Supplies the entity-number-to-name and permission-item-id-to-name maps that save and
   * dataRuleEntryHasNull use to turn ids in cached error strings into display names, so it must be
   * set before either runs.
   */
  private FuncPermTreeUtil funcPermTreeUtil;

  // 是否启用旧数据规则
  private boolean hasEnableOldDataRule;


  /**
   * 显示业务维度选择框
   */
  private void showDimF7() {
    // The dimension type value is used directly as the list form id below; when it is empty no
    // control-type tab has been added yet, so the picker cannot be opened.
    String dimType = (String) this.getModel().getValue("dimtype");
    if (StringUtils.isEmpty(dimType)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请先添加“权限控制类型”页签。", "UserDirectAssignPermMultiPlugin_5", "bos-permission-formplugin"));
      return;
    }
    // 所有的已经存在的授权对象
    EntryGrid eg = this.getControl("dim_entry");
    // Ids of rows already in dim_entry are gathered so that the "not in" filter keeps them out of
    // the picker; when the grid is empty no exclusion filter is added.
    DynamicObject[] col = eg.getEntryData().getDataEntitys();
    List<Long> existDimIds = new ArrayList<>(col.length);
    for (DynamicObject o : col) {
      existDimIds.add(o.getLong("dimnum_id"));
    }
    ListShowParameter listForm = ShowFormHelper.createShowListForm(dimType, true);
    ListFilterParameter listFilter = new ListFilterParameter();
    List<QFilter> filters = new ArrayList<>(10);
    if (!CollectionUtils.isEmpty(existDimIds)) {
      filters.add(new QFilter("id", "not in", existDimIds));
    }
    // This key is read for every type but only consulted for bos_org: when it is absent, the
    // picker also gets the administrative-organization view parameters.
    String noAdminChargeOrgFilterParam = this.getPageCache().get("NoAdminChargeOrgFilter");
    if ("bos_org".equals(dimType)) {
      // 选择组织的时候开启按过滤条件检索
      listForm.setF7ClickByFilter(true);
      // These filters only narrow the choices and are added next to the exclusion filter; an empty
      // list leaves the organization choice open.
      List<QFilter> customerFilter = getCustomerFilter();
      filters.addAll(customerFilter);
      // 未设置该缓存时开启行政组织查看模式
      if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
        listForm.setCustomParam("isOrgBaseAdmin", true);
        listForm.setCustomParam("showAdminOrgViewType", true);// 显示行政组织开关
      }
    }
    listFilter.setQFilters(filters);
    listForm.setListFilterParameter(listFilter);
    // The chosen rows come back through the close callback keyed closeCallBack_addDim.
    listForm.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addDim"));
    this.getView().showForm(listForm);

  }

  /**
   * 从缓存或者fsp中获取自定义过滤条件
   *
   * @return java.util.List
   */
  private List<QFilter> getCustomerFilter() {
    // Picks one source in priority order and returns at the first that yields ids: a serialized
    // QFilter in CustomQFilter_DimObjIds is used as is; next a JSON id list from
    // CustomFilter_OrgIds, or from CustomFilter_DimObjIds when that key is empty; last the
    // comma-separated show-parameter value. For example, a cached ["101","102"] gives the single
    // filter id in (101, 102).
    String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
    if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
      List<QFilter> filterList = new ArrayList<>();
      QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
      filterList.add(dimObjQFilter);
      return filterList;
    }
    // 首先从缓存里取orgId,如果有的话就不需要从dimensionObjIds取filter
    String customDimObjIds = getPageCache().get("CustomFilter_OrgIds");
    if (StringUtils.isEmpty(customDimObjIds)) {
      customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
    }
    if (StringUtils.isNotEmpty(customDimObjIds)) {
      List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
      List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
      // Each element goes through toString before parseLong, so the JSON list may hold numbers or
      // numeric strings; a non-numeric element throws NumberFormatException.
      for (Object strDimObjId : strDimObjIdList) {
        dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
      }
      List<QFilter> filterList = new ArrayList<>();
      // An empty cached list does not return here, so control falls through to the show-parameter
      // ids.
      if (dimObjIdList.size() > 0) {
        filterList.add(new QFilter("id", "in", dimObjIdList));
        return filterList;
      }
    }
    // 从fsp里拿
    List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
    List<QFilter> filterList = new ArrayList<>();
    if (!CollectionUtils.isEmpty(filterDimObjStrIds)) {
      // Long::valueOf throws NumberFormatException on a piece that is not a number, which ends the
      // whole picker call.
      List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf)
          .collect(Collectors.toList());
      filterList.add(new QFilter("id", "in", filterDimObjIds));
      return filterList;
    }
    // An empty list means no source gave ids and no extra restriction is applied.
    return filterList;
  }

  /**
   * 从fsp的自定义参数中获取维度对象id
   *
   * @return java.util.List<java.lang.String>
   */
  public List<String> getDimObjIdsFromFsp() {
    // Splits the FormShowParameter_dimensionObjIds style parameter on commas, skips empty pieces
    // and trims the rest; for example "1, 2,,3" gives ["1", "2", "3"]. An absent or empty
    // parameter gives an empty list.
    List<String> resultList = new ArrayList<>();
    String dimObjIds = (String) getView().getFormShowParameter()
        .getCustomParam("FormShowParam_dimensionObjIds");
    if (StringUtils.isNotEmpty(dimObjIds)) {
      String[] arrDimObjId = dimObjIds.split(",");
      for (String dimObjId : arrDimObjId) {
        if (StringUtils.isEmpty(dimObjId)) {
          continue;
        }
        dimObjId = dimObjId.trim();
        resultList.add(dimObjId);
      }
    }
    return resultList;
  }


  /**
   * 保存数据
   */
  protected void save() {
    // The check for dimensions with no function permission is skipped in single-organization mode;
    // otherwise only the first cached entry is reported, as "typeName,dimName" split on the comma,
    // and saving stops.
    boolean singleOrg = PermCommonUtil.isSingleOrg();
    if (!singleOrg) {
      Map<String, String> emptyDimMap = this.getAssignPermCacheUtil().getEmptyDimMap();
      if (!emptyDimMap.isEmpty()) {
        Collection<String> values = emptyDimMap.values();
        Iterator<String> iterator = values.iterator();
        if (iterator.hasNext()) {
          String dimInfo = iterator.next();
          String[] arr = dimInfo.split(",");
          String dimTypeName = arr[0];
          String dimName = arr[1];
          this.getView()
              .showTipNotification(
                  String.format(ResManager.loadKDString("%1$s：“%2$s”未分配功能权限。",
                      "UserDirectAssignPermMultiPlugin_6", "bos-permission-formplugin"),
                      dimTypeName, dimName),
                  3000);
          return;
        }
      }
    }
    // 显示必须对数据规则进行配置
    Map<String, Map<String, String>> dataPermSettingErrorMap = this.getAssignPermCacheUtil()
        .getDataPermSettingErrorMap();
    // Each value has the form "typeName|dimName|entityName|message"; the pipe is escaped because
    // split takes a regular expression. Only the first value of the first map entry is shown
    // before returning.
    if (!dataPermSettingErrorMap.isEmpty()) {
      for (Map.Entry<String, Map<String, String>> entry : dataPermSettingErrorMap.entrySet()) {
        Map<String, String> errorSetting = entry.getValue();
        Collection<String> values = errorSetting.values();
        Iterator<String> iterator = values.iterator();
        if (iterator.hasNext()) {
          String errorInfo = iterator.next();
          String[] arr = errorInfo.split("\\|");
          String dimTypeName = arr[0];
          String dimName = arr[1];
          String entityName = arr[2];
          String message = arr[3];
          this.getView()
              .showTipNotification(
                  String.format(
                      ResManager.loadKDString(
                          "%1$s：“%2$s”，授权对象：”%3$s“，“数据规则”配置存在异常：%4$s",
                          "UserDirectAssignPermMultiPlugin_7",
                          "bos-permission-formplugin"),
                      dimTypeName, dimName, entityName, message),
                  4000);
          return;
        }
      }
    }
    // 必须对数据规则方案名称和权限项进行填写
    Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = this.getAssignPermCacheUtil()
        .getDataRuleSettingErrorMap();
    if (!dataRuleSettingErrorMap.isEmpty()) {

      // arr[2] and arr[3] in these error strings are an entity number and a permission item id, so
      // both are translated to names here; a key missing from a map shows as null in the message.
      Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
      Map<String, String> permItemIdNameMap = funcPermTreeUtil.getPermItemIdNameMap();

      for (Map.Entry<String, Map<String, Map<String, String>>> entry : dataRuleSettingErrorMap
          .entrySet()) {
        Map<String, Map<String, String>> dimErrorSetting = entry.getValue();

        // For each dimension, errors for unconfigured data rule schemes are checked before those
        // for basic data ranges, and the first hit ends the save.
        Map<String, String> dataRuleError = dimErrorSetting.get("pgcache_datarule");
        if (!CollectionUtils.isEmpty(dataRuleError)) {
          Collection<String> values = dataRuleError.values();
          Iterator<String> iterator = values.iterator();
          if (iterator.hasNext()) {
            String errorInfo = iterator.next();
            String[] arr = errorInfo.split("\\|");
            String dimTypeName = arr[0];
            String dimName = arr[1];
            String entityName = entityNumNameMap.get(arr[2]);
            String permItemName = permItemIdNameMap.get(arr[3]);
            this.getView()
                .showTipNotification(
                    String.format(
                        ResManager.loadKDString(
                            "%1$s：“%2$s”，授权对象：”%3$s“，数据规则的“%4$s”权限项未配置数据规则方案。",
                            "UserDirectAssignPermMultiPlugin_8",
                            "bos-permission-formplugin"),
                        dimTypeName, dimName, entityName, permItemName),
                    4000);
            return;
          }
        }
        Map<String, String> bdDataRuleError = dimErrorSetting.get("pgcache_bddatarule");
        if (!CollectionUtils.isEmpty(bdDataRuleError)) {
          Collection<String> values = bdDataRuleError.values();
          Iterator<String> iterator = values.iterator();
          if (iterator.hasNext()) {
            String errorInfo = iterator.next();
            String[] arr = errorInfo.split("\\|");
            String dimTypeName = arr[0];
            String dimName = arr[1];
            String entityName = entityNumNameMap.get(arr[2]);
            // Here arr[3] is a property name that is shown as it is, unlike the data rule case,
            // where it is a permission item id.
            String propName = arr[3];
            this.getView()
                .showTipNotification(String.format(ResManager.loadKDString(
                    "%1$s：“%2$s”，授权对象：”%3$s“，基础资料数据范围的“%4$s”属性未配置数据规则方案。",
                    "UserDirectAssignPermMultiPlugin_9",
                    "bos-permission-formplugin"), dimTypeName, dimName,
                    entityName, propName),
                    4000);
            return;
          }
        }
      }
    }
    // dataRuleEntry 存在方案为空校验
    if (dataRuleEntryHasNull()) {
      return;
    }
    Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
    boolean dataChange = ((Boolean) this.getModel().getValue("datachangeflag")).booleanValue();
    // When neither the model change flag nor any dimension change is set, success is shown without
    // starting the job, and nothing is written.
    if (!dataChange && dimDataChangeSet.isEmpty()) {
      this.getView().showSuccessNotification(
          ResManager.loadKDString("保存成功。", "UserDirectAssignPermMultiPlugin_10", "bos-permission-formplugin"),
          3000);
      return;
    }
    this.dispatch();
  }

  /**
   * Checks only the data rule grid currently on screen, which belongs to the last clicked tree
   * node; with no node clicked or no rows it returns false. A row is flagged only when both the
   * permission item and the scheme are blank, and true tells save to stop.
   */
  private boolean dataRuleEntryHasNull() {

    String nodeId = this.getPageCache().get("lastClickDataRuleNode");
    if (StringUtils.isEmpty(nodeId)) {
      return false;
    }
    EntryGrid eg = this.getControl("datarule_entry");
    DynamicObject[] col = eg.getEntryData().getDataEntitys();
    if (null == col || Objects.equals(0, col.length)) {
      return false;
    }
    for (DynamicObject o : col) {
      String permItem = o.getString("permitem");
      String dataRuleId = o.getString("datarule");
      if (!StringUtils.isEmpty(permItem) || !StringUtils.isEmpty(dataRuleId)) {
        continue;
      }
      // 都空则提示
      String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
      String entityNum = nodeInfoArr[1];

      // Element 0 is used as the dimension name and element 1 as the type name, the reverse of
      // their order in the message arguments.
      String[] selectedDimInfo = this.getSelectedDimInfo();
      String dimTypeName = selectedDimInfo[1];
      String dimName = selectedDimInfo[0];

      Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();

      String entityName = entityNumNameMap.get(entityNum);
      this.getView().showTipNotification(String.format(
          ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，数据规则的“权限项”和“方案名称”不能为空。",
              "UserDirectAssignPermMultiPlugin_11", "bos-permission-formplugin"),
          dimTypeName, dimName, entityName), 4000);
      return true;
    }

    return false;
  }
  
  /**
   * 用户直接授权：异步分发方法
   */
  private void dispatch() {
    // Builds a realtime job that runs as the current user, organization and language. The
    // timestamp-suffixed number and the random UUID id make each dispatch distinct, and the task
    // class is named by string so that the scheduler resolves it.
    try {
      JobInfo jobInfo = new JobInfo();
      jobInfo.setRunByLang(Lang.get());
      jobInfo.setAppId("bos");
      jobInfo.setJobType(JobType.REALTIME);
      jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
      jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
      jobInfo.setNumber("perm-userDirectAssignPermMultiTaskjob" + System.currentTimeMillis());
      LocaleString captionLocalString = ResManager.getLocaleString("用户直接授权异步任务的执行",
          "UserDirectAssignPermMultiPlugin_12",
          "bos-permission-formplugin");
      jobInfo.setlName(captionLocalString);
      String jobId = UUID.randomUUID().toString();
      jobInfo.setId(jobId);
      logger.info("userDirectAssignPermMultiTask.dispatch JobId:{}", jobId);
      jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserDirectAssignPermMultiTask");
      Map<String, Object> params = new HashMap<>();
      String formNum = this.getModel().getDataEntityType().getName();
      String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
      // An app id on the show parameter wins; otherwise the app is looked up from the form's
      // entity name.
      String appId =
          StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
              : this.getView().getFormShowParameter().getAppId();
      params.put("appId", appId);
      params.put("formNum", formNum);
      params.put("oper_id", RequestContext.get().getCurrUserId());
      params.put("oper_org_id", RequestContext.get().getOrgId());
      params.put("client_type", RequestContext.get().getClient());
      params.put("client_ip", RequestContext.get().getLoginIP());
      params.put("client_name", RequestContext.get().getClient());
      // The page id goes with the job so that the task can be linked back to this page's cache.
      params.put("pageId", this.getPageCache().getPageId());
      // With no user chosen, the job gets user id "0" and empty name and number, because the
      // defaults are kept.
      Long userId = 0L;
      String name = "";
      String number = "";
      Object uu = this.getModel().getValue("user");
      if (null == uu || null == (DynamicObject) uu) {
        // 未选择用户时沿用默认值
      } else {
        DynamicObject user = (DynamicObject) uu;
        userId = user.getLong("id");
        name = user.getString("name");
        number = user.getString("number");
      }
      params.put("userId", String.valueOf(userId));
      params.put("userName", name);
      params.put("userNumber", number);
      // The flag is passed as it stands on this plugin instance when dispatch runs.
      params.put("hasEnableOldDataRule",hasEnableOldDataRule);
      jobInfo.setParams(params);
      // task_closeCallback is called when the progress form closes, whether the job finished, was
      // stopped, or was sent to the background.
      CloseCallBack closeCallBack = new CloseCallBack(this, "task_closeCallback");
      JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
      jobFormInfo.setCaption(captionLocalString.getLocaleValue());
      jobFormInfo.setCloseCallBack(closeCallBack);
      jobFormInfo.setCanBackground(true);
      jobFormInfo.setCanStop(true);
      jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
      JobForm.dispatch(jobFormInfo, this.getView());
    } catch (Exception e) {
      logger.warn("userDirectAssignPermMultiTask.dispatch error", e);
      throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
    }
  }


  /**
   * super.click runs first, then the source type decides the path: vector icons handle tabs and
   * tips, buttons move tree nodes.
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Object source = evt.getSource();
    if (source instanceof Vector) {
      Vector vector = (Vector) evt.getSource();
      String key = vector.getKey();
      String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
      if ("adddimtab".equals(key)) {
        // Opens perm_add_auth_scope as a modal, passing the control-type keys already present as
        // tabs, or an empty list when none are cached; the result returns through
        // closeCallBack_addAuthScope.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("perm_add_auth_scope");
        List<String> tabKeys = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
          tabKeys = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
        }
        fsp.setCustomParam("showFormCustomParam_existCtrlTypes", tabKeys);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setHasRight(true);
        fsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addAuthScope"));
        this.getView().showForm(fsp);
      } else if ("deldimtab".equals(key)) {
        // A tab can be deleted only when one is current, the cached key list is not empty and
        // dim_entry has no rows; otherwise a tip explains why and nothing changes.
        List<String> dimTabKeys = SerializationUtils
            .fromJsonString(getPageCache().get("pgcache_dimtabkeys"), List.class);
        Tab tab = this.getControl("dimtab");
        String currentTab = tab.getCurrentTab();
        if (StringUtils.isEmpty(currentTab) || CollectionUtils.isEmpty(dimTabKeys)) {
          this.getView().showTipNotification(ResManager.loadKDString("没有“权限控制类型”页签可删除。",
              "UserDirectAssignPermMultiPlugin_13", "bos-permission-formplugin"));
          return;
        }
        // 删除校验，如果有分配的权限数据则不能删除此tab
        EntryGrid entryGrid = getControl("dim_entry");
        EntryData entryData = entryGrid.getEntryData();
        // delDimTab is called only when the grid returns entry data; with null entry data the
        // click does nothing.
        if (entryData != null) {
          DynamicObject[] dataEntity = entryData.getDataEntitys();
          if (dataEntity.length != 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。",
                    "UserDirectAssignPermMultiPlugin_14", "bos-permission-formplugin"),
                2000);
            return;
          }
          delDimTab(tab, currentTab);
        }
      } else if ("opentips".equals(key)) {
        // opentips and closetips swap which of the two visibility groups is shown, so exactly one
        // of them is visible at a time.
        this.getView().setVisible(Boolean.TRUE, new String[]{"tipscontent", "closetips"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"opentips"});
      } else if ("closetips".equals(key)) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"tipscontent", "closetips"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"opentips"});
      }

    } else if (source instanceof Button) {
      Button button = (Button) source;
      String key = button.getKey();
      if ("btn_addnode".equals(key)) {
        // Adding takes the checked nodes of the full function tree, and removing takes those of
        // the assigned tree; an empty selection shows a tip and changes nothing.
        TreeView tv = this.<TreeView>getControl("tree_allfunctionperm");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if(CollectionUtils.isEmpty(checkedNodeIds)){
          this.getView().showTipNotification(ResManager.loadKDString("请先选择功能权限树。",
              "UserDirectAssignPermMultiPlugin_15", "bos-permission-formplugin"));
          return;
        }
        addNodeData(tv, checkedNodeIds);
      } else if ("btn_delnode".equals(key)) {
        TreeView tv = this.<TreeView>getControl("tree_funcperm");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if(CollectionUtils.isEmpty(checkedNodeIds)){
          this.getView().showTipNotification(ResManager.loadKDString("请先选择已分配权限树。",
              "UserDirectAssignPermMultiPlugin_16", "bos-permission-formplugin"));
          return;
        }
        removeNodeData(checkedNodeIds);
      }
    }
  }


}
