/*
 * Drives a two-pane user group screen: a tab strip of group categories, a tree grid of the groups
 * under the selected tab, and a bill list of the users in the clicked group. Tab selection and
 * fast search fill the tree. A row click stores the group id in the page cache under
 * pageCache_clickUsrGrp and filters the user list; refresh, setFilter and the close callbacks
 * later read that same key. Toolbar operations are handled after the platform has run them: they
 * open child pages or ask for confirmation, and confirmCallBack then performs the delete or the
 * category-wide user sync. Search mode is tracked by the pageCache_isSearchMode key, which
 * tabSelected reads and refresh removes.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * List plugin for the group tree page. It listens to its own tab strip, tree grid hyperlinks and
 * row clicks, so one instance handles all three event sources that registerListener wires up.
 */
public class UserGroupListNewPlugin extends AbstractTreeListPlugin
    implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {
  private static final Log logger = LogFactory.getLog(UserGroupListNewPlugin.class);
  /**
   * Callback ids sent with the confirmation boxes. confirmCallBack compares the returned id
   * against them to choose between deleting the selected group and syncing the users of the
   * current category.
   */
  private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";
  private static final String CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE =
      "confirmCallBack_WILL_SYNCUSER_BYRULE";
  /**
   * Resource project name passed to every ResManager lookup and MultiLangEnumBridge here, so the
   * localized strings resolve from this module's resources.
   */
  private static final String SYSTEM_TYPE = "bos-permission-formplugin";
  /**
   * Toolbar item keys matched in itemClick; any other key gets only the superclass handling.
   */
  private static final String BTN_ASSIGNUSER = "usrgrpassignuser";
  private static final String BTN_REFRESH = "tblrefresh";
  /**
   * Close-callback action ids. closedCallBack maps the first and third to a full tree refresh and
   * the second to reloading only the user list of the clicked group.
   */
  public static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";
  public static final String CLOSECALLBACK_REFRESHENTRY = "closecallback_refreshEntry";
  public static final String CLOSECALLBACK_EDIT = "closecallback_edit";

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    // The superclass prepares the open event first, then the permission helper receives the same
    // event.
    super.preOpenForm(e);
    PermCommonUtil.showMesIfUserIsNotAdmin(e);
  }

  /**
   * Handles both confirmation boxes. Only a Yes answer acts; any other result leaves the page
   * untouched.
   */
  public void confirmCallBack(MessageBoxClosedEvent event) {
    IFormView view = this.getView();
    String callBackId = event.getCallBackId();

    if (CONFIRMCALLBACK_DELUSERGROUP.equals(callBackId)) {
      if (event.getResult() == MessageBoxResult.Yes) {
        TreeEntryGrid treeEntryGrid =
            ((TreeEntryGrid) (this.getControl("treeentryentity")));
        // The group to delete is read from the first selected tree row when the box closes, not
        // when it was shown, so the selection must still be on that row.
        int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        Long usrGrpId = (Long) dataEntitys[rows[0]].getPkValue();
        // Reloads the group to check that it still exists. If it was removed in the meantime, the
        // method returns silently without running the delete.
        DynamicObject dd =
            BusinessDataServiceHelper.loadSingle(
                usrGrpId, "bos_usrgrp");
        if (dd == null) {
          return;
        }
        // The delete runs inside a required transaction. On any exception, markRollback discards
        // what the operation wrote, and an error toast replaces the result message.
        try (TXHandle h = TX.required()) {
          try {
            OperateOption opt = OperateOption.create();
            // The real target travels only as option variables; the operation itself runs on a
            // blank new bos_usrgrplist object. The app id and the view flag tell the operation
            // which app the page belongs to and that the call came from this page.
            opt.setVariableValue("usrGrpId", usrGrpId.toString());
            opt.setVariableValue("appIdFromView", getView().getFormShowParameter().getAppId());
            opt.setVariableValue(
                    "bos_perm_formop_invokeFromView",
                    "true");
            String currentFormNum = "bos_usrgrplist";
            DynamicObject curObj =
                BusinessDataServiceHelper.newDynamicObject("bos_usrgrplist");
            OperationResult opResult =
                OperationServiceHelper.executeOperate(
                    "donothing_del2",
                        "bos_usrgrplist",
                    new DynamicObject[] {curObj},
                    opt);
            if (opResult.isSuccess()) {
              view.showSuccessNotification(
                  ResManager.loadKDString(
                      "删除成功。",
                      "UserGroupListNewPlugin_0",
                          SYSTEM_TYPE,
                      new Object[0]));
            } else {
              // A refused operation is turned into a PermResult so its message can be shown as a
              // tip. No rollback is marked on this path.
              PermResult returnPermResultByOpResult =
                      OperationHelper.returnPermResultByOpResult(opResult);
              view.showTipNotification(returnPermResultByOpResult.getMsg());
            }
            // The tree is refreshed whether the delete succeeded or was refused, so the grid shows
            // the stored state.
            this.refresh();
          } catch (Exception e1) {
            logger.warn("删除用户组失败", e1);
            h.markRollback();
            view.showErrorNotification(
                ResManager.loadKDString(
                    "删除失败。",
                    "UserGroupListNewPlugin_1",
                      SYSTEM_TYPE,
                    new Object[0]));
          }
        }
      }
    } else if (CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE.equals(callBackId)) {
      if (event.getResult() == MessageBoxResult.Yes) {
        Tab tab = this.getControl("tabap");
        // The current tab key is the category id, and Long.valueOf below needs it to be numeric.
        // afterDoOperation makes sure of this by rejecting the search result tab before it asks.
        String usrGrpStd = tab.getCurrentTab();
        // The loading mask is shown before the synchronous sync call and hidden as soon as it
        // returns, before the result is checked.
        view.showLoading(
            new LocaleString(
                ResManager.loadKDString(
                    "同步中，请稍后。",
                    "UserGroupListNewPlugin_2",
                      SYSTEM_TYPE,
                    new Object[0])));
        // Syncs users for this single category. The sync is tagged as hand-triggered and carries
        // the log request built by getPermLogReq.
        PermResult permResult =
            UserGroupService.syncUserByUgstd(
                new UgstdSyncUserParam(
                    Collections.singleton(Long.valueOf(usrGrpStd)),
                    GrpUsrFromTypeEnum.UG_HAND_SYNC,
                    this.getPermLogReq()));
        view.hideLoading();
        // A code of 0 means success. Any other code shows the returned message for five seconds.
        if (0 == permResult.getCode()) {
          view.showSuccessNotification(
              ResManager.loadKDString(
                  "同步成功。",
                  "UserGroupListNewPlugin_3",
                    SYSTEM_TYPE,
                  new Object[0]),
              2000);
          // Both the tree and the user list of the clicked group are reloaded, because the sync
          // can change group membership.
          this.refresh();
          this.refreshUserEntry();
          // The category is read again only to get its name and number for the operation log. If
          // it is missing, no log entry is written.
          DynamicObject dd =
              BusinessDataServiceHelper.loadSingle(
                  Long.valueOf(usrGrpStd), "perm_usergroupstandard");
          if (dd != null) {
            String number = dd.getString("number");
            String name = dd.getString("name");
            String appId =
                AppHelper.getCurAppId("bos_usrgrplist",
                    this.getView().getFormShowParameter().getAppId());

            // The log entry receives the operation name and the description template as
            // multi-language bridges, together with their parameters. It also receives a
            // description already formatted in the current language. For example, name Sales, id
            // 12 and number S01 fill the template as Sales (id = 12, number = S01).
            MultiLangEnumBridge opNameLangEnumBridge =
                    new MultiLangEnumBridge(
                            "手动同步", "UserGroupListNewPlugin_17",
                            SYSTEM_TYPE);

            MultiLangEnumBridge opDescLangEnumBridge =
                    new MultiLangEnumBridge(
                            "用户组分类：%1$s (id = %2$s, number = %3$s) 手动同步成功",
                            "UserGroupListNewPlugin_18",
                            SYSTEM_TYPE);
            String[] opDescParam = {name, String.valueOf(usrGrpStd), number};

            String oldOpDescription =
                    String.format(
                            ResManager.loadKDString(
                                    "用户组分类：%1$s (id = %2$s, number = %3$s) 手动同步成功",
                                    "UserGroupListNewPlugin_18",
                                    SYSTEM_TYPE, new Object[0]),
                            name,
                            usrGrpStd,
                            number);
            // The operation name is resolved again as a plain string for the log's operation-name
            // argument.
            String opNameZh_CN = new MultiLangEnumBridge(
                    "手动同步", "UserGroupListNewPlugin_17",
                    SYSTEM_TYPE).getDescription();
            PermCommonUtil.addLog(
                "",
                opNameZh_CN,
                "bos_usrgrplist",
                number,
                    "1",
                    "syncbygroup",
                    opNameLangEnumBridge,
                    opDescLangEnumBridge,
                    opDescParam, oldOpDescription, null, null,
                    appId
                      );
          }
        } else {
          view.showTipNotification(
              String.format(
                  ResManager.loadKDString(
                      "同步失败，失败原因：%s",
                      "UserGroupListNewPlugin_4",
                        SYSTEM_TYPE,
                      new Object[0]),
                  permResult.getMsg()),
              5000);
        }
      }
    }
  }

  /**
   * Builds the log context for the sync. When permission logging is off, it returns a request
   * marked not to log, with every other field unset.
   */
  private PermLogReq getPermLogReq() {
    PermLogReq permLogReq = new PermLogReq();
    boolean enablePermLog = PermCommonUtil.isEnablePermLog();
    if(!enablePermLog){
      permLogReq.setSignPermLog(Boolean.FALSE);
      return permLogReq;
    }
    permLogReq.setSignPermLog(Boolean.TRUE);
    PermLogBusiType permLogBusiType =
        PermLogService.getPermLogBusiType(
            "usergroup_syncbygroup");
    // A missing business type gives empty strings for source and type rather than a null.
    permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
    permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
    String forNum = "bos_usrgrplist";
    permLogReq.setFormIdentity(forNum);
    // The app id comes from AppHelper, using this list's form id and the app the page was opened
    // under.
    permLogReq.setAppId(AppHelper.getCurAppId(forNum, this.getView().getFormShowParameter().getAppId()));
    permLogReq.setOp("syncbygroup");
    permLogReq.setOpbtn(ConstantsHelper.getSyncByGroup());
    // Records confirmCallBack as the entry point, because that is where the sync is actually
    // invoked.
    permLogReq.setInterfaceMethod(
        "kd.bos.permission.formplugin.plugin.UserGroupListNewPlugin.confirmCallBack");
    // Operation time, client type and login IP are taken from the current request when the log
    // request is built.
    permLogReq.setOperTime(TimeServiceHelper.now());
    permLogReq.setClientType(RequestContext.get().getClient());
    permLogReq.setClientIp(RequestContext.get().getLoginIP());
    return permLogReq;
  }

  @Override
  public void registerListener(EventObject e) {
    // The superclass registers its listeners first; this plugin then adds itself to the toolbar,
    // the tree grid and the tab strip.
    super.registerListener(e);
    Toolbar toolbar = this.getControl("toolbarap");
    toolbar.addItemClickListener(this);

    TreeEntryGrid treeEntryGrid =
        ((TreeEntryGrid) (this.getControl("treeentryentity")));
    treeEntryGrid.addHyperClickListener(this);
    treeEntryGrid.addRowClickListener(this);

    Tab tab = this.getControl("tabap");
    tab.addTabSelectListener(this);

    // Routes clicks from the advanced container toolbar to itemClick as well.
    addItemClickListeners(new String[] {"advcontoolbarap"});

    FilterContainer fc = this.getControl("filtercontainerap");
    // Fast search replaces the tree with the matching groups. An empty filter set returns to the
    // normal tab view and leaves search mode.
    fc.addSearchClickListener(
        searchClickEvent -> {
          List<Map<String, List<Object>>> fastFilterValues =
              searchClickEvent.getFastFilterValues();
          if (CollectionUtils.isEmpty(fastFilterValues)) {
            this.refresh();
            UserGroupService.exitSearchMode(tab, this.getView());
            return;
          }
          // One QFilter per fast-filter entry. An entry with no field or no value is skipped, and
          // its empty slot is dropped before the query.
          QFilter[] qFilters = new QFilter[fastFilterValues.size()];
          for (int index = 0; index < fastFilterValues.size(); index++) {
            Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
            List<Object> fieldNameList = fastFilterValue.get("FieldName");
            List<Object> valueList = fastFilterValue.get("Value");
            if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList)) {
              continue;
            }
            // Each entry starts from a constant clause that matches nothing on its own, and every
            // field-value pair is ORed onto it. Fields name and number with value ab give a filter
            // matching name like %ab% or number like %ab%.
            QFilter qFilter = new QFilter("1", "=", 0);
            for (Object fieldName : fieldNameList) {
              for (Object value : valueList) {
                qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
              }
            }
            qFilters[index] = qFilter;
          }
          qFilters = Arrays.stream(qFilters).filter(Objects::nonNull).toArray(QFilter[]::new);
          if (qFilters.length == 0) {
            this.refresh();
            UserGroupService.exitSearchMode(tab, this.getView());
            return;
          }
          // The ids of the matching groups are cached as JSON under pageCache_searchResultIds
          // before the search tab is added.
          List<Long> searchIdsList = queryAndShowResultByFastFilter(qFilters);
          this.getView()
              .getPageCache()
              .put("pageCache_searchResultIds", JSON.toJSONString(searchIdsList));
          UserGroupService.addSearchTab(this.getControl("tabap"), this.getView());
        });
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
    if (!success) {
      return;
    }
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    TreeEntryGrid treeEntryGrid =
        ((TreeEntryGrid) (this.getControl("treeentryentity")));
    int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
    DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
    // Defaults used when no row is selected: id 0 and an empty name and number.
    Long usrGrpId = 0L;
    String usrGrpName = "";
    String usrGrpNum = "";
    if (rows.length != 0) {
      // Only the first selected row counts. The group's name and number come from its usrgrp
      // reference, and a missing reference means the row no longer matches stored data.
      DynamicObject selectedData = dataEntitys[rows[0]];
      usrGrpId = (Long) selectedData.getPkValue();
      DynamicObject usrgrp = selectedData.getDynamicObject("usrgrp");
      if (usrgrp == null) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "数据不存在，请刷新页面。",
                    "UserGroupListNewPlugin_5",
                    SYSTEM_TYPE,
                    new Object[0]));
        return;
      }
      usrGrpName = usrgrp.getString("name");
      usrGrpNum = usrgrp.getString("number");
    } else {
      // Delete and the single-page role assignments need a group, so with no selection they stop
      // here. Other operations continue with id 0.
      if ("donothing_del".equals(operateKey)
          || "assignrole".equals(operateKey)
          || "assignbizrole".equals(operateKey)
          || "assignrolemulti".equals(operateKey)) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请先选中“用户组”节点。",
                    "UserGroupListNewPlugin_6",
                    SYSTEM_TYPE,
                    new Object[0]));
        return;
      }
    }

    Tab tab = this.getControl("tabap");
    // The selected tab key is either a category id or searchresult for the search tab.
    String usrGrpStd = tab.getCurrentTab();
    IFormView view = this.getView();
    switch (operateKey) {
      case "donothing_new":
        // On the search tab with no selected row there is no category for the new group, so the
        // form is not opened.
        if ("searchresult".equals(usrGrpStd) && rows.length == 0) {
          this.getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先选中“用户组分类”页签或“用户组”节点。",
                      "UserGroupListNewPlugin_7",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }

        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId("bos_usrgrp");
        bsp.setStatus(OperationStatus.ADDNEW);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With no selected row, the new group is placed in the current tab's category. With a row,
        // it takes that group's category when one is set, and the row's group becomes its parent.
        if (rows.length == 0) {
          bsp.setCustomParam("FormShowParameter_usrGrpStd", usrGrpStd);
        } else {
          DynamicObject dynamicObject =
              BusinessDataServiceHelper.loadSingle(usrGrpId, "bos_usrgrp");
          DynamicObject selectedGrpStd =
              dynamicObject.getDynamicObject("usrgrpstd");
          if (selectedGrpStd != null) {
            bsp.setCustomParam(
                "FormShowParameter_usrGrpStd",
                String.valueOf(selectedGrpStd.getPkValue()));
          }
          bsp.setCustomParam("FormShowParameter_parentGroup", usrGrpId);
        }
        // Closing the new-group form triggers a full tree refresh through closedCallBack.
        bsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
        bsp.setStatus(OperationStatus.ADDNEW);
        view.showForm(bsp);
        break;
      case "donothing_del":
        // Deleting is refused while any enabled user is still a member. Disabled members do not
        // block it.
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.loadSingle(
                "bos_usergroupstaff",
                "id",
                new QFilter[] {
                  new QFilter("usergroup", "=", usrGrpId)
                      .and(new QFilter("user.enable", "=", Boolean.TRUE))
                });
        if (dynamicObject != null) {
          this.getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "用户组“%s”删除不成功，因为该用户组下还存在用户。",
                      "UserGroupListNewPlugin_8",
                      SYSTEM_TYPE,
                      new Object[] {usrGrpName}));
          return;
        }
        // Asks before deleting. The delete itself happens in confirmCallBack under
        // CONFIRMCALLBACK_DELUSERGROUP.
        this.getView()
            .showConfirm(
                ResManager.loadKDString(
                    "您确认删除用户分组“%s”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。",
                    "UserGroupListNewPlugin_9",
                      SYSTEM_TYPE,
                    new Object[] {usrGrpName}),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));
        break;
      case "assignrole":
        FormShowParameter fsp3 = new FormShowParameter();
        // The page id ties the child page to this page and to the group. For example, page P1 and
        // group 42 give P1|perm_usrgrpassignrole|42, so a second click for the same group brings
        // the open tab forward instead of opening another one.
        String newPageId2 =
            this.getView().getPageId()
                + "|"
                + "perm_usrgrpassignrole"
                + "|"
                + usrGrpId;
        IFormView newFv3 = this.getView().getView(newPageId2);
        if (newFv3 != null) {
          PermCommonUtil.redirectToExistedPage(newPageId2, this.getView());
          return;
        }
        fsp3.setCaption(
            ResManager.loadKDString(
                "分配通用角色",
                "UserGroupListNewPlugin_10",
                  SYSTEM_TYPE,
                new Object[0]));
        fsp3.setPageId(newPageId2);
        fsp3.setCustomParam("usrgrpid", usrGrpId);
        fsp3.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp3.setFormId("perm_usrgrpassignrole");

        // 检查记录互斥
        boolean require =
            PermCommonUtil.requireOneMutex(
                String.valueOf(usrGrpId),
                usrGrpNum,
                "assignrole",
                "bos_usrgrp",
                "assignrole",
                true,
                "default");
        // requireOneMutex has just tried to take the assignrole lock on this group. This call then
        // marks the operation result successful and strips its datamutex errors.
        browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs);
        // If the lock was taken, the page opens for editing. Otherwise the mutex message is shown
        // and the page opens read-only.
        if (require) {
          fsp3.setStatus(OperationStatus.EDIT);
        } else {
          this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
          fsp3.setStatus(OperationStatus.VIEW);
        }

        this.getView().showForm(fsp3);
        break;
      case "assignrolemulti":
        FormShowParameter fsp4 = new FormShowParameter();
        // Same flow as assignrole, but for the multi form with its own page id. It requests the
        // same assignrole lock as the single form.
        String newPageId3 =
                this.getView().getPageId()
                        + "|"
                        + "perm_usrgrpassignrole_mul"
                        + "|"
                        + usrGrpId;
        IFormView newFv4 = this.getView().getView(newPageId3);
        if (newFv4 != null) {
          PermCommonUtil.redirectToExistedPage(newPageId3, this.getView());
          return;
        }
        fsp4.setCaption(
                ResManager.loadKDString(
                        "分配通用角色",
                        "UserGroupListNewPlugin_10",
                        SYSTEM_TYPE,
                        new Object[0]));
        fsp4.setPageId(newPageId3);
        fsp4.setCustomParam("usrgrpid", usrGrpId);
        fsp4.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp4.setFormId("perm_usrgrpassignrole_mul");

        // 检查记录互斥
        boolean require2 =
                PermCommonUtil.requireOneMutex(
                        String.valueOf(usrGrpId),
                        usrGrpNum,
                        "assignrole",
                        "bos_usrgrp",
                        "assignrole",
                        true,
                        "default");
        browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs);
        if (require2) {
          fsp4.setStatus(OperationStatus.EDIT);
        } else {
          this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
          fsp4.setStatus(OperationStatus.VIEW);
        }

        this.getView().showForm(fsp4);
        break;
      case "assignrolemultilist":
        // Opens a list layout instead of an assignment form; showListPage handles tab reuse.
        showListPage(usrGrpId,
                "assignrolemultilist",
                "perm_usrgrprole_layout",
                "-assignrolemultilist-");
        break;
      case "assignbizrole":
        FormShowParameter fsp2 = new FormShowParameter();
        // Business-role assignment uses its own page id and an assignbizrole lock, separate from
        // the general role lock.
        String newPageId =
            this.getView().getPageId()
                + "|"
                + "perm_usrgrpassignbizrole"
                + "|"
                + usrGrpId;
        IFormView newFv2 = this.getView().getView(newPageId);
        if (newFv2 != null) {
          PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
          return;
        }
        fsp2.setPageId(newPageId);
        fsp2.setCaption(
            ResManager.loadKDString(
                "分配业务角色",
                "UserGroupListNewPlugin_11",
                  SYSTEM_TYPE,
                new Object[0]));
        fsp2.setCustomParam("usrgrpid", usrGrpId);
        fsp2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp2.setFormId("perm_usrgrpassignbizrole");

        // 检查记录互斥
        boolean require21 =
            PermCommonUtil.requireOneMutex(
                String.valueOf(usrGrpId),
                usrGrpNum,
                "assignbizrole",
                "bos_usrgrp",
                "assignbizrole",
                true,
                "default");
        browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs);
        if (require21) {
          fsp2.setStatus(OperationStatus.EDIT);
        } else {
          this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
          fsp2.setStatus(OperationStatus.VIEW);
        }

        view.showForm(fsp2);
        break;
      case "assignbizrolelist":
        showListPage(usrGrpId,
                "assignbizrolelist",
                "perm_usrgrpbizrole_layout",
                "-assignbizrolelist-");
        break;
      case "syncuserrule":
        FormShowParameter fsp_syncUserRule = new FormShowParameter();
        // The page id does not include the group, so there is one sync-rule page per list page.
        // Clicking again with another group only brings the open page forward.
        String pageId = this.getView().getPageId() + "_syncuserrule";
        IFormView newFv = this.getView().getView(pageId);
        if (newFv != null) {
          PermCommonUtil.redirectToExistedPage(pageId, this.getView());
          return;
        }
        fsp_syncUserRule.setPageId(pageId);
        // Passes the selected group, which can be 0, and the current tab's category to the rule
        // form. The form opens editable without taking a lock.
        fsp_syncUserRule.setCustomParam("usrgrpid", usrGrpId);
        fsp_syncUserRule.setCustomParam(
            "usrGrpStdId", usrGrpStd);
        fsp_syncUserRule.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp_syncUserRule.setFormId("perm_usrgrpsyncrule_new");
        fsp_syncUserRule.setStatus(OperationStatus.EDIT);
        view.showForm(fsp_syncUserRule);
        break;
      case "syncbygroup":
        // 默认分类不支持同步
        if (String.valueOf(PermHelperConst.NOTCLASSIFY_STDID).equals(usrGrpStd)) {
          view.showTipNotification(
              ResManager.loadKDString(
                  "用户组分类中“默认分类”不支持同步组下用户。",
                  "UserGroupListNewPlugin_12",
                    SYSTEM_TYPE,
                  new Object[0]),
              5000);
          return;
        }
        // The search tab's key is not a category id, so it cannot be synced and would fail the
        // numeric parse in confirmCallBack.
        if ("searchresult".equals(usrGrpStd)) {
          view.showTipNotification(
              ResManager.loadKDString(
                  "请先选中“用户组分类”页签。",
                  "UserGroupListNewPlugin_13",
                    SYSTEM_TYPE,
                  new Object[0]),
              5000);
          return;
        }
        // Loads only the name for the confirmation text. A missing category shows an empty name.
        DynamicObject stdDyn =
            BusinessDataServiceHelper.loadSingle(
                usrGrpStd, "perm_usergroupstandard", "name");
        String usrGrpStdName = null == stdDyn ? "" : stdDyn.getString("name");
        // The listener is bound to this plugin, so a Yes answer comes back to confirmCallBack
        // under the sync id.
        ConfirmCallBackListener confirmCallBacks =
            new ConfirmCallBackListener(
                CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE, this);
        view.showConfirm(
            ResManager.loadKDString(
                "将根据用户组分类中“%s”下各个用户组配置的用户同步规则同步组下用户。",
                "UserGroupListNewPlugin_14",
                  SYSTEM_TYPE,
                new Object[] {usrGrpStdName}),
            MessageBoxOptions.YesNo,
            confirmCallBacks);
        break;
    }
  }

  /**
   * Opens a list page for the given layout form in a new tab. An open tab whose id matches
   * page|operation|group is reused instead. The list opens under that same page id, and
   * PermFormCommonUtil adds the linked query before the list is shown.
   */
  private void showListPage(Long usrGrpId,
                            String operateKey,
                            String showBillFormId,
                            String pageIdPrefix) {
    String newPageId =
        this.getView().getPageId() + "|" + operateKey + "|" + usrGrpId;
    IFormView newFv = this.getView().getView(newPageId);
    if (newFv != null) {
      PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
      return;
    }
    ListShowParameter lsp = new ListShowParameter();
    lsp.setBillFormId(showBillFormId);
    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    lsp.setPageId(newPageId);
    PermFormCommonUtil.addLinkQuery(this.getView(), lsp);
    this.getView().showForm(lsp);
  }

  /**
   * Turns a failed result into a success and drops its datamutex errors, so a lock conflict is not
   * reported as an operation failure. Other error entries stay. A null event is ignored.
   */
  private void browserCloseAndListTipsMutexDeal(AfterDoOperationEventArgs e) {
    if (null != e) {
      OperationResult operationResult = e.getOperationResult();
      if (!operationResult.isSuccess()) {
        operationResult.setSuccess(true);
        List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
        if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(allErrorInfos)) {
          allErrorInfos.removeIf(
              allErrorInfo -> "datamutex".equals(allErrorInfo.getErrorCode()));
        }
      }
    }
  }

  /*
   * 工具栏动作触发事件
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();

    // Refresh rebuilds the tabs and the tree. Assigning users needs one selected group.
    if (BTN_REFRESH.equals(itemKey)) {
      this.refresh();
    } else if (BTN_ASSIGNUSER.equals(itemKey)) {
      TreeEntryGrid treeEntryGrid =
          ((TreeEntryGrid) (this.getControl("treeentryentity")));
      int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
      if (rows.length == 0) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请先选中“用户组”节点。",
                    "UserGroupListNewPlugin_6",
                    SYSTEM_TYPE,
                    new Object[0]));
        return;
      }
      DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
      // Only the first selected row is used, as in afterDoOperation.
      DynamicObject selectedData = dataEntitys[rows[0]];

      DynamicObject usrgrp = selectedData.getDynamicObject("usrgrp");

      FormShowParameter fsp = new FormShowParameter();
      // The group id is sent as a string. Number and name fall back to empty strings when the
      // usrgrp reference is missing.
      fsp.setCustomParam("usrgrpid", selectedData.getPkValue() + "");
      fsp.setCustomParam(
              "usrgrpnumber", null == usrgrp ? "" : usrgrp.getString("number"));
      fsp.setCustomParam(
              "usrgrpname", null == usrgrp ? "" : usrgrp.getString("name"));
      fsp.setCustomParam("formIdentity", "bos_usrgrplist");

      // The logging business type is looked up only when permission logging is on; otherwise an
      // empty string is sent.
      boolean enablePermLog = PermCommonUtil.isEnablePermLog();
      if (enablePermLog) {
        PermLogBusiType permLogBusiType =
                PermLogService.getPermLogBusiType(
                        "usergroup_manageuser");
        fsp.setCustomParam(
            "permLogBusiType",
            null == permLogBusiType ? "" : permLogBusiType.getBusiType());
      } else {
        fsp.setCustomParam("permLogBusiType", "");
      }

      // Opens as a modal dialog. On close, only the user list of the clicked group is reloaded.
      fsp.getOpenStyle().setShowType(ShowType.Modal);
      fsp.setFormId("perm_usrgrpassignuser");
      fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESHENTRY));
      this.getView().showForm(fsp);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    // Routes close events by action id. Unknown ids do nothing.
    String actionId = e.getActionId();
    if (actionId.equals(CLOSECALLBACK_REFRESH)) {
      this.refresh();
    } else if (actionId.equals(CLOSECALLBACK_REFRESHENTRY)) {
      this.refreshUserEntry();
    } else if (CLOSECALLBACK_EDIT.equals(actionId)) {
      this.refresh();
    }
  }

  /**
   * Reloads the user list for the group last clicked, as stored by entryRowClick. Nothing happens
   * if no group has been clicked yet.
   */
  private void refreshUserEntry() {
    String usrGrpId = this.getView().getPageCache().get("pageCache_clickUsrGrp");
    if (StringUtils.isNotEmpty(usrGrpId)) {
      refreshUserByGrp(Long.parseLong(usrGrpId));
    }
  }

  /**
   * Reloads the tree for the current tab first. It then clears the fast filter and the search-mode
   * flag and rebuilds the tabs. Last, it selects and activates the tab recorded under
   * pageCache_selectedTab.
   */
  public void refresh() {
    Tab tab = this.getControl("tabap");
    String tabKey = tab.getCurrentTab();
    UserGroupService.tabSelected(tabKey, this.getView(), this.getModel());
    FilterContainer fc = this.getControl("filtercontainerap");
    fc.clearFast();
    this.getView().getPageCache().remove("pageCache_isSearchMode");
    UserGroupService.initTab(tab, this.getView());
    String selectedTab = this.getView().getPageCache().get("pageCache_selectedTab");
    tab.selectTab(selectedTab);
    tab.activeTab(selectedTab);
  }

  @Override
  public void initialize() {
    super.initialize();
    // Binding the filter container to bos_usrgrp makes the fast-search fields those of the group
    // entity. The list's filter listener lets setFilter apply the clicked group.
    FilterContainer filterContainer = this.getControl("filtercontainerap");
    filterContainer.setBillFormId("bos_usrgrp");
    BillList billList = this.getView().getControl("billlistap");
    billList.addSetFilterListener(this::setFilter);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // The tab strip is built once the superclass has bound the data.
    UserGroupService.initTab(this.getControl("tabap"), this.getView());
  }

  /**
   * In search mode, switching to a category tab reruns the cached fast filter, limited to that
   * category. Without usable filter values, or outside search mode, the tab's normal tree is
   * loaded.
   */
  public void tabSelected(TabSelectEvent tabSelectEvent) {
    String tabKey = tabSelectEvent.getTabKey();
    String pageCache_isSearchMode =
        this.getView().getPageCache().get("pageCache_isSearchMode");
    if (StringUtils.isNotEmpty(pageCache_isSearchMode)
        && !"searchresult".equals(tabKey)) {
      FilterContainerFilterValues fc =
          ((FilterContainer) (this.getControl("filtercontainerap"))).getCachedFilterValues();
      FilterKeyValueCollections fastFilterFilterKeyValueCollections = fc.getFastFilterValues();
      boolean searched = false;
      if (fastFilterFilterKeyValueCollections != null) {
        List<Map<String, List<Object>>> fastFilterValues =
            fastFilterFilterKeyValueCollections.createFilterValuesList();
        if (!CollectionUtils.isEmpty(fastFilterValues)) {
          QFilter[] qFilters = new QFilter[fastFilterValues.size() + 1];
          // Slot 0 limits hits to the selected category. The fast-filter clauses take slots 1
          // onward and are built the same way as in the search listener.
          qFilters[0] = new QFilter("usrgrpstd", "=", Long.valueOf(tabKey));
          for (int index = 0; index < fastFilterValues.size(); index++) {
            Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
            List<Object> fieldNameList = fastFilterValue.get("FieldName");
            List<Object> valueList = fastFilterValue.get("Value");
            if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList)) {
              continue;
            }
            QFilter qFilter = new QFilter("1", "=", 0);
            for (Object fieldName : fieldNameList) {
              for (Object value : valueList) {
                qFilter.or(
                    String.valueOf(fieldName),
                    "like",
                    "%" + value + "%");
              }
            }
            qFilters[index + 1] = qFilter;
          }
          qFilters = Arrays.stream(qFilters).filter(Objects::nonNull).toArray(QFilter[]::new);
          if (qFilters.length > 1) {
            queryAndShowResultByFastFilter(qFilters);
            searched = true;
          }
        }
      }
      if (!searched) {
        UserGroupService.tabSelected(tabKey, this.getView(), this.getModel());
      }
    } else {
      UserGroupService.tabSelected(tabKey, this.getView(), this.getModel());
    }
    TreeEntryGrid treeEntryEntity =
        ((TreeEntryGrid) (this.getControl("treeentryentity")));
    EntryData entryData = treeEntryEntity.getEntryData();
    DynamicObject[] dataEntitys = entryData.getDataEntitys();
    // After loading, the first root row (pid 0) is selected and clicked so that the user list
    // follows it. If no row has pid 0, row 0 is used. For example, pids 5, 0, 0 select row 1.
    int length = dataEntitys.length;
    if (length > 0) {
      /**
       * 默认选中第一个一级节点
       */
      int clickIndex = 0;
      for (int i = 0; i < length; i++) {
        DynamicObject dataEntity = dataEntitys[i];
        if (dataEntity.getLong("pid") == 0L) {
          clickIndex = i;
          break;
        }
      }
      treeEntryEntity.selectRows(clickIndex);
      treeEntryEntity.entryRowClick(clickIndex);
      return;
    } else {
      // An empty tree empties the user list with a filter that matches no rows.
      BillList billList = this.getView().getControl("billlistap");
      billList.setFilterParameter(new FilterParameter(new QFilter("1", "=", 2), ""));
      billList.refresh();
    }
  }

  /**
   * Rebuilds the tree grid from a group query between beginInit and endInit, then pushes the entry
   * to the client. The returned ids are the hits shown.
   */
  private List<Long> queryAndShowResultByFastFilter(QFilter[] qFilters) {
    this.getModel().beginInit();
    // Existing rows are removed first, so the result replaces the tree instead of adding to it.
    this.getModel().deleteEntryData("treeentryentity");
    TableValueSetter vs =
        new TableValueSetter(new String[] {"id", "pid", "usrgrp"});
    List<Long> searchIdsList = new ArrayList<>(8);
    DynamicObjectCollection dynamicObjects =
        QueryServiceHelper.query("bos_usrgrp", "id", qFilters);
    for (DynamicObject dynamicObject : dynamicObjects) {
      long id = dynamicObject.getLong("id");
      // Every hit is added as a root row with pid 0, and the group id serves as both row id and
      // usrgrp reference. Search results therefore show as a flat list without hierarchy.
      vs.addRow(new Object[] {id, "0", id});
      searchIdsList.add(id);
    }
    // 如果当前搜索结果为空，且当前语言不为中文，则使用orm查询中文语言的场景
    if (searchIdsList.isEmpty() && !"zh_CN".equals(RequestContext.get().getLang().name())) {
      ORM orm = ORM.create();
      ORMHint hint = orm.hint();
      hint.setLang(Lang.zh_CN);
      DynamicObjectCollection tempDoc = orm.query("bos_usrgrp", "id", qFilters);
      if (tempDoc != null) {
        for (DynamicObject tempDObj : tempDoc) {
          long id = tempDObj.getLong("id");
          vs.addRow(new Object[] {id, "0", id});
          searchIdsList.add(id);
        }
      }
    }

    ((AbstractFormDataModel) this.getModel())
        .batchCreateNewEntryRow("treeentryentity", vs);
    // endInit closes the batch started by beginInit, and only then is the grid sent to the client.
    this.getModel().endInit();
    this.getView().updateView("treeentryentity");
    return searchIdsList;
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    // Passes the row index and the tree grid on. The edit close callback makes closedCallBack
    // refresh the tree once the opened page closes.
    UserGroupService.hyperLinkClick(
        hyperLinkClickEvent.getRowIndex(),
        this.getView(),
        this.getControl("treeentryentity"),
        new CloseCallBack(this, CLOSECALLBACK_EDIT));
  }

  @Override
  public void entryRowClick(RowClickEvent evt) {
    int row = evt.getRow();
    TreeEntryGrid treeEntryGrid =
        ((TreeEntryGrid) (this.getControl("treeentryentity")));
    DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
    long usrGrpId = 0L;
    // Row -1 means no row. In that case the id stays 0, refreshUserByGrp does nothing, and the
    // cached clicked group stays unchanged.
    if (dataEntitys != null && row != -1) {
      DynamicObject dataEntity = dataEntitys[row];
      usrGrpId = dataEntity.getLong("id");
      this.getView()
          .getPageCache()
          .put("pageCache_clickUsrGrp", Long.toString(usrGrpId));
    }
    refreshUserByGrp(usrGrpId);
  }

  private void refreshUserByGrp(long usrGrpId) {
    // Id 0 is the no-group marker and leaves the list unchanged.
    if (usrGrpId == 0) {
      return;
    }
    BillList billList = this.getView().getControl("billlistap");
    QFilter qfilter =
        new QFilter(
            "usergroup", "=", usrGrpId);
    // Filters the list to the group's members, ordered by id ascending. The old selection is
    // cleared before the refresh so that no rows from the previous group stay selected.
    billList.setFilterParameter(
        new FilterParameter(qfilter, "id asc"));
    billList.clearSelection();
    billList.refresh();
  }

  /** 按当前点击的用户组过滤下方的用户列表 */
  @Override
  public void setFilter(SetFilterEvent e) {
    // The cached id can be null before any row is clicked; it is passed to the helper unchanged.
    super.setFilter(e);
    String usrGrpId =
        this.getView().getPageCache().get("pageCache_clickUsrGrp");
    PermFormCommonUtil.setGrpUserFilter(this.getView(), e, usrGrpId);
  }
}
