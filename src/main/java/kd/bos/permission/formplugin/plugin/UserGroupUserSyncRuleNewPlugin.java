/*
 * Lets an admin set up, for each user group, a rule that decides which users belong to the group.
 * The tab control lists groups in the tree entry. Clicking a row either loads that group's saved
 * rule or prefills the editor from the most recently modified rule of the same group standard.
 * Mode "1" groups users by a field of bos_user. Mode "2" uses a chosen source entity, a user field
 * and an operation to listen to. Pickers return through closedCallBack, and save and delete run on
 * perm_usrgrpsync_rule. State is shared through page-cache keys such as pageCache_clickUsrGrp,
 * pageCache_selectedTab, pageCache_isSearchMode, empty_config and afterDelete.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.model.perm.usrgrprule.GrpRefInfo;
import kd.bos.permission.model.perm.usrgrprule.UsrGrpRule;
import kd.bos.permission.service.EventCenterService;
import kd.bos.permission.service.UserGroupService;
import kd.bos.permission.service.usrgrp.UsrGrpRuleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements TabSelectListener and RowClickEventListener so that tabSelected and entryRowClick
 * receive events from the tab and the tree grid registered in registerListener.
 */
public class UserGroupUserSyncRuleNewPlugin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener, IBillPlugin {

    private static final Log logger = LogFactory.getLog(UserGroupUserSyncRuleNewPlugin.class);

    /**
     * Toolbar item key handled in itemClick; it resets the fast filter and search state and then
     * rebuilds the tabs.
     */
    private static final String BTN_REFRESH ="tblrefresh";

    /**
     * Key used both as the model field for the picked source entity, which the model holds as a
     * DynamicObject, and as the rule property that save fills with that entity's number string.
     */
    private static final String SOURCE_ENTITY = "source_entity";

    /**
     * Two tip panels shown in place of the editor: tipsflex1 appears for the special tab key and
     * for groups of the not-classified standard, and tipsflex2 appears when no group row is
     * selected.
     */
    private static final String TIPS_FLEX_1 ="tipsflex1";
    private static final String TIPS_FLEX_2 ="tipsflex2";

    /**
     * Panel keys: syncruleconfig wraps the whole editor, and userconfig and customerconfig are the
     * two mode panels. Each mode panel is shown or hidden together with its matching "eg" panel.
     */
    private static final String SYNC_CONFIG ="syncruleconfig";
    private static final String USER_CONFIG ="userconfig";
    private static final String CUSTOMER_CONFIG ="customerconfig";
    private static final String USER_CONFIG_EG ="userconfigeg";
    private static final String CUSTOMER_CONFIG_EG ="customerconfigeg";

    /**
     * Values of the radiogroupfield model field; save writes them unchanged into the rule's
     * ruleconftype, and both loaders read them back to pick a panel.
     */
    private static final String USER_CONFIG_TYPE ="1";
    private static final String CUSTOMER_CONFIG_TYPE ="2";

    /**
     * User group entity; it binds the filter container's fields and is the target of every group
     * query and existence check.
     */
    private static final String ENTITY_NUM ="bos_usrgrp";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Binding the filter container to bos_usrgrp makes its fast-filter field names usable
        // directly in QFilter conditions on bos_usrgrp in the search handlers.
        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.setBillFormId(ENTITY_NUM);
        // Registers this plugin for the save, delete and clear buttons; only btnclear gets its own
        // branch in click, while save and delete arrive as operations in afterDoOperation.
        addClickListeners("btnsave", "btndel", "btnclear");
        addItemClickListeners("toolbarap");
        TextEdit userGrpRefFieldName = getControl("usergrpreffieldname");
        // In user mode the group-field picker always lists fields of bos_user, so no source entity
        // has to be chosen first.
        userGrpRefFieldName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showFieldPage("bos_user","user_group_sync_rule");
            }
        });
        TextEdit grpRefFieldName = getControl("cusgrpreffieldname");
        grpRefFieldName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                // Custom mode needs a source entity first, because its number decides which
                // entity's fields the picker lists. If that number is empty, no picker opens and
                // no message is shown.
                DynamicObject sourceEntity = (DynamicObject)getModel().getValue(SOURCE_ENTITY);
                if (sourceEntity == null){
                    getView().showTipNotification
                            (ResManager.loadKDString("请先选择“基础资料”。",
                                    "UserGroupUserSyncRuleNewPlugin_0",
                                    "bos-permission-formplugin",new Object[0]),2000);
                    return;
                }
                String number = sourceEntity.getString("number");
                if (StringUtils.isNotEmpty(number)){
                    showFieldPage(number,"user_group_sync_rule");
                }
            }
        });
        TextEdit userGrpRefValueName = getControl("usergrprefvaluename");
        userGrpRefValueName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                // Values can only be picked after a group field is chosen. The list that opens is
                // for the base-data type stored with that field, and the currently saved values
                // are passed in so they appear preselected.
                String grpRefFieldName = (String)getModel().getValue("usergrpreffieldname");
                String grpRefBdType = (String)getModel().getValue("usergrprefbdtype");
                if (StringUtils.isEmpty(grpRefFieldName)){
                    getView().showTipNotification
                            (ResManager.loadKDString("请先选择“分组字段”。",
                                    "UserGroupUserSyncRuleNewPlugin_1",
                                    "bos-permission-formplugin",new Object[0]),2000);
                    return;
                }
                String grpRefValue = (String)getModel().getValue("usergrprefvalue");
                showValuePage(grpRefBdType,grpRefValue);
            }
        });
        TextEdit grpRefValueName = getControl("cusgrprefvaluename");
        grpRefValueName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                // Same flow as the user-mode value picker, but it reads the custom-mode fields.
                // When source_entity changes, the custom-mode type field is set to the source
                // entity itself.
                String grpRefFieldName = (String)getModel().getValue("cusgrpreffieldname");
                String grpRefBdType = (String)getModel().getValue("cusgrprefbdtype");

                if (StringUtils.isEmpty(grpRefFieldName)){
                    getView().showTipNotification
                            (ResManager.loadKDString("请先选择“基础资料”。",
                                    "UserGroupUserSyncRuleNewPlugin_0",
                                    "bos-permission-formplugin",new Object[0]),2000);
                    return;
                }
                String grpRefValue = (String)getModel().getValue("cusgrprefvalue");
                showValuePage(grpRefBdType,grpRefValue);
            }
        });
        TextEdit operationName = getControl("operationname");
        // Opens the field picker in "event_listen" mode for the chosen source entity; its rows
        // come back as operation key and name pairs under callback chooseOperation.
        operationName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                DynamicObject sourceEntity = (DynamicObject)getModel().getValue(SOURCE_ENTITY);
                if (sourceEntity == null){
                    getView().showTipNotification
                            (ResManager.loadKDString("请先选择“基础资料”。",
                                    "UserGroupUserSyncRuleNewPlugin_0",
                                    "bos-permission-formplugin",new Object[0]),2000);
                    return;
                }
                String number = sourceEntity.getString("number");
                if (StringUtils.isNotEmpty(number)){
                    showFieldPage(number,"event_listen");
                }
            }
        });
        TextEdit userFieldName = getControl("userfieldname");
        // Opens the field picker in "user_group_source_field" mode; the selection comes back under
        // chooseUserField and fills userfieldkey and userfieldname.
        userFieldName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                DynamicObject sourceEntity = (DynamicObject)getModel().getValue(SOURCE_ENTITY);
                if (sourceEntity == null){
                    getView().showTipNotification
                            (ResManager.loadKDString("请先选择“基础资料”。",
                                    "UserGroupUserSyncRuleNewPlugin_0",
                                    "bos-permission-formplugin",new Object[0]),2000);
                    return;
                }
                String number = sourceEntity.getString("number");
                if (StringUtils.isNotEmpty(number)){
                    showFieldPage(number,"user_group_source_field");
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller may pass usrGrpStdId so that tab is the one selected first. If the parameter
        // is absent, String.valueOf stores the text "null" in pageCache_selectedTab.
        Object customParam_usrGrpStdId = getView().getFormShowParameter().getCustomParams().get("usrGrpStdId");
        getView().getPageCache().put("pageCache_selectedTab",String.valueOf(customParam_usrGrpStdId));
        // Hides the editor until a group row is clicked. It also hides the raw key, type and value
        // fields that sit behind the visible name fields; save reads these hidden fields, not the
        // names.
        getView().setVisible(Boolean.FALSE,new String[]{SYNC_CONFIG
                ,"usergrpreffieldkey",
                "usergrprefbdtype",
                "usergrprefvalue",
                "cusgrpreffieldkey",
                "cusgrprefbdtype",
                "cusgrprefvalue",
                "userfieldkey",
                "operationkey",
                "cusgrpreffieldname"
        });

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Builds the tabs only after data binding so that the tab and tree controls exist; later
        // rebuilds also go through UserGroupService.initTab.
        UserGroupService.initTab(getControl("tabap"),getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = getControl("toolbarap");
        // The toolbar listener sends refresh clicks to itemClick, and the tree-grid row listener
        // sends group clicks to entryRowClick.
        toolbar.addItemClickListener(this);
        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        treeEntryGrid.addRowClickListener(this);
        final Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);

        addItemClickListeners("advcontoolbarap");

        FilterContainer fc = getControl("filtercontainerap");
        // Handles a search. Each fast-filter entry becomes one QFilter that starts from the
        // always-false "1 = 0" and ORs a contains match for every field and value pair. For
        // example, fields [name, number] and value abc give 1=0 OR name like %abc% OR number like
        // %abc%.
        fc.addSearchClickListener(searchClickEvent -> {
            List<Map<String, List<Object>>> fastFilterValues = searchClickEvent.getFastFilterValues();

            // With no search terms, search mode is dropped and refresh rebuilds the normal tab
            // view instead of leaving the last results on screen.
            if (CollectionUtils.isEmpty(fastFilterValues)){
                getPageCache().remove("pageCache_isSearchMode");
                //查看“查询”组件，若条件为空，还是要触发列表刷新操作。
                refresh();
                return;
            }
            //组装过滤条件
            QFilter[] qFilters = new QFilter[fastFilterValues.size()];
            for (int index = 0; index < fastFilterValues.size(); index++) {
                Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
                List<Object> fieldNameList = fastFilterValue.get("FieldName");
                List<Object> valueList = fastFilterValue.get("Value");
                if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList))
                    continue;

                QFilter qFilter = new QFilter("1", "=",0);

                for (Object fieldName : fieldNameList) {
                    for (Object value : valueList) {
                        //取or条件过滤
                        qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                    }
                }
                qFilters[index] = qFilter;
            }
            qFilters = Arrays.stream(qFilters).filter(Objects::nonNull).toArray(QFilter[]::new);
            if (qFilters.length==0){
                getPageCache().remove("pageCache_isSearchMode");
                //查看“查询”组件，若条件为空，还是要触发列表刷新操作。
                refresh();
                return;
            }
            // beginInit and endInit wrap the bulk rebuild so that creating rows does not fire
            // change events for each row. The tree entry is emptied first so that only matches
            // remain.
            getModel().beginInit();
            getModel().deleteEntryData("treeentryentity");
            TableValueSetter vs = new TableValueSetter(new String[]{"id","pid","usrgrp"});


            //过滤出一批数据来
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_usrgrp", "id", qFilters);
            List<Long> searchIdsList = new ArrayList<>(10);
            if (null!=dynamicObjects && !dynamicObjects.isEmpty()){
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long id = dynamicObject.getLong("id");
                    searchIdsList.add(id);
                    // Every match becomes a flat root row: parent "0", and usrgrp points at the
                    // group's own id so that the row can show the group's fields.
                    vs.addRow(new Object[]{id,"0",id});
                }
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("treeentryentity", vs);
            getModel().endInit();
            // A new result list has no selected group yet, so the editor is hidden and the "no
            // selection" tip is shown.
            getView().setVisible(Boolean.FALSE, new String[]{TIPS_FLEX_1,SYNC_CONFIG});
            getView().setVisible(Boolean.TRUE, new String[]{TIPS_FLEX_2});
            getView().updateView("treeentryentity");

            // The matched ids are cached as JSON under pageCache_searchResultIds before
            // UserGroupService.addSearchTab builds the search-result tab.
            getPageCache().put("pageCache_searchResultIds", JSON.toJSONString(searchIdsList));
            UserGroupService.addSearchTab(getControl("tabap"),getView());
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_REFRESH.equals(itemKey)){
            Tab tab = getControl("tabap");
            FilterContainer fc = getControl("filtercontainerap");
            // Clears the fast filter, search mode and remembered tab before initTab, so the
            // rebuilt tabs start from the default view. pageCache_clickUsrGrp is kept.
            fc.clearFast();
            this.getView().getPageCache().remove("pageCache_isSearchMode");
            getPageCache().remove("pageCache_selectedTab");
            UserGroupService.initTab(tab,getView());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button){
            Button btn = (Button) source;
            String key = btn.getKey();
            if ("btnclear".equals(key)){
                // Clear only empties the form fields and saves nothing. It does nothing when no
                // group has been clicked, and it refreshes when the clicked group has been deleted
                // elsewhere.
                String clickUsrGrp = getPageCache().get("pageCache_clickUsrGrp");
                if (StringUtils.isEmpty(clickUsrGrp))
                    return;
                Long usrGrpId = Long.valueOf(clickUsrGrp);
                if (!checkDataExist(usrGrpId))
                    return;
                clearSyncConfig();

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //若保存或删除操作，需要刷新界面
        String opKey = e.getOperateKey();
        // The group last clicked, cached by entryRowClick, is the target of both the save and
        // delete branches.
        String clickUsrGrp = getPageCache().get("pageCache_clickUsrGrp");
        if (e.getOperationResult().isSuccess()){
            // The form operation only has to succeed; the rule itself is written by save, after
            // checking that the group still exists.
            if ("donothing_save".equals(opKey)){
                if (!checkDataExist(Long.valueOf(clickUsrGrp)))
                    return;
                save(e);
            }else if ("donothing_del".equals(opKey)){
                if (!checkDataExist(Long.valueOf(clickUsrGrp)))
                    return;
                // empty_config is set by loadSyncRuleByLast when the group has no stored rule, so
                // there is nothing to delete and only a tip is shown.
                String emptyConfig = getPageCache().get("empty_config");
                if (StringUtils.isNotEmpty(emptyConfig)){
                    getView().showTipNotification
                            (ResManager.loadKDString("当前用户组未设置同步规则。",
                                    "UserGroupUserSyncRuleNewPlugin_2",
                                    "bos-permission-formplugin",new Object[0]),2000);
                    return;
                }
                // Deletion waits for the user to confirm; confirmCallBack handles the answer under
                // callback id del_sync_rule.
                getView().showConfirm
                        (ResManager.loadKDString("删除同步规则配置后将无法恢复，确定要删除吗？",
                                "UserGroupUserSyncRuleNewPlugin_3",
                                "bos-permission-formplugin",new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("del_sync_rule",this)
                                );
            }
        }

    }

    private void save(AfterDoOperationEventArgs e) {
        // Reuses the group's existing rule if one is found, otherwise creates a new object. The
        // entry rows are always cleared and rebuilt, so saving replaces every stored
        // group-reference row instead of merging.
        Long usrGrpId = Long.parseLong(getPageCache().get("pageCache_clickUsrGrp"));
        DynamicObject syncRule = BusinessDataServiceHelper
                .loadSingle("perm_usrgrpsync_rule", new QFilter[]{new QFilter("usergroup","=",usrGrpId)});
        if (null==syncRule){
            syncRule = BusinessDataServiceHelper.newDynamicObject("perm_usrgrpsync_rule");
        }
        DynamicObjectCollection entryentity = syncRule.getDynamicObjectCollection("entryentity");
        entryentity.clear();
        DynamicObjectType entryentityDot = entryentity.getDynamicObjectType();
        syncRule.set("usergroup",usrGrpId);
        syncRule.set("iscomplexrule",false);

        // If radiogroupfield is neither "1" nor "2", neither branch runs and the rule is saved
        // with only usergroup, iscomplexrule and the empty entries.
        String ruleConfigType = (String)getModel().getValue("radiogroupfield");
        if (USER_CONFIG_TYPE.equals(ruleConfigType)){
            String grpRefValue = (String)getModel().getValue("usergrprefvalue");
            String grpRefValueName = (String)getModel().getValue("usergrprefvaluename");
            String grpRefDdType = (String)getModel().getValue("usergrprefbdtype");
            String grpRefFieldKey = (String)getModel().getValue("usergrpreffieldkey");
            String grpRefFieldName = (String)getModel().getValue("usergrpreffieldname");
            // User mode needs the group field key and name and both the value ids and their names.
            // A missing piece shows a tip and returns before anything is written.
            if (StringUtils.isEmpty(grpRefFieldKey) || StringUtils.isEmpty(grpRefFieldName)
                    || StringUtils.isEmpty(grpRefValue) || StringUtils.isEmpty(grpRefValueName)){
                getView().showTipNotification
                        (ResManager.loadKDString("请完整配置“用户同步规则”。",
                                "UserGroupUserSyncRuleNewPlugin_4",
                                "bos-permission-formplugin",new Object[0]),2000);
                return;
            }
            // User mode always uses bos_user as the source with operation "save" and user field
            // "id", so each matching user record maps straight to a group member.
            syncRule.set("ruleconftype",USER_CONFIG_TYPE);
            syncRule.set("oper","save");
            syncRule.set("source_entity","bos_user");
            syncRule.set("userfieldkey","id");

            wrapEntryEntity(grpRefValue, entryentityDot, grpRefFieldKey, grpRefDdType, entryentity);
        }else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfigType)){
            syncRule.set("ruleconftype",CUSTOMER_CONFIG_TYPE);
            DynamicObject sourceEntity = (DynamicObject)getModel().getValue(SOURCE_ENTITY);
            if (sourceEntity==null){
                getView().showTipNotification
                        (ResManager.loadKDString("请完整配置“用户同步规则”。",
                                "UserGroupUserSyncRuleNewPlugin_4",
                                "bos-permission-formplugin",new Object[0]),2000);
                return;
            }
            String entityNum = sourceEntity.getString("number");
            String userFieldKey = (String)getModel().getValue("userfieldkey");
            String operationKey = (String)getModel().getValue("operationkey");
            String grpRefDdType = (String)getModel().getValue("cusgrprefbdtype");
            String grpRefValue = (String)getModel().getValue("cusgrprefvalue");
            String grpRefValueName = (String)getModel().getValue("cusgrprefvaluename");
            // The custom-mode check covers the user field, the values, their names and the
            // operation, but not the group field key, because the entries are written with key
            // "id".
            if (StringUtils.isEmpty(userFieldKey) || StringUtils.isEmpty(grpRefValue) ||
                    StringUtils.isEmpty(grpRefValueName) || StringUtils.isEmpty(operationKey)){
                getView().showTipNotification
                        (ResManager.loadKDString("请完整配置“用户同步规则”。",
                                "UserGroupUserSyncRuleNewPlugin_4",
                                "bos-permission-formplugin",new Object[0]),2000);
                return;
            }

            syncRule.set(SOURCE_ENTITY,entityNum);
            syncRule.set("userfieldkey",userFieldKey);
            syncRule.set("oper",operationKey);

            // Custom-mode entries always use field key "id". When source_entity is picked,
            // cusgrprefbdtype is set to the source entity, so the stored values are ids of the
            // source entity's own records.
            wrapEntryEntity(grpRefValue, entryentityDot, "id", grpRefDdType, entryentity);
        }

        OperateOption option = OperateOption.create();
        //设置当前操作要进行权限控制
        option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
        boolean autoCreate = (boolean)getModel().getValue("autocreate");
        option.setVariableValue("autocreate", autoCreate ? "1" : "0");
        option.setVariableValue("appnumber",getView().getFormShowParameter().getAppId());
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "perm_usrgrpsync_rule",
                new DynamicObject[]{syncRule}, option);
        // On a failed result the message is shown and the method returns without refreshing, so
        // the user's edits stay on screen to be corrected.
        PermResult permResult = OperationHelper.returnPermResultByOpResult(saveResult);
        if (!permResult.isOk()){
            getView().showErrorNotification(permResult.getMsg());
            return;
        }
        getView().showSuccessNotification
                (ResManager.loadKDString("保存成功。",
                        "UserGroupUserSyncRuleNewPlugin_5",
                        "bos-permission-formplugin",new Object[0]),2000);

        Map<String, String> customData = saveResult.getCustomData();
        // The save may return extra tips as a JSON string list under perm_saveres_tipList; each
        // tip is shown separately for four seconds.
        if (null != customData && StringUtils.isNotEmpty(customData.get("perm_saveres_tipList"))){
            String perm_saveres_tipListStr = customData.get("perm_saveres_tipList");
            List<String> tipList = SerializationUtils.fromJsonStringToList(perm_saveres_tipListStr, String.class);
            if (null != tipList && !tipList.isEmpty()){
                for (String tip : tipList) {
                    getView().showTipNotification(tip,4000);
                }
            }
        }
        // The group now has a stored rule, so empty_config is cleared. refresh then rebuilds the
        // tree and re-clicks the group, which reloads the editor from the saved rule.
        getPageCache().remove("empty_config");
        refresh();


    }

    /**
     * Writes one entry row per comma-separated value, each with the same field key and type. For
     * example, "101,102" with key dpt gives two rows, (dpt, type, 101) and (dpt, type, 102). An
     * empty value adds no rows.
     */
    private static void wrapEntryEntity(String grpRefValue, DynamicObjectType entryentityDot, String grpRefFieldKey, String grpRefDdType, DynamicObjectCollection entryentity) {
        if (StringUtils.isEmpty(grpRefValue))
            return;
        String[] split = grpRefValue.split(",");
        if (null != split && split.length > 0){
            for (String oneGrpRefValue : split) {
                DynamicObject entityDyn = new DynamicObject(entryentityDot);
                entityDyn.set("d_grpreffieldkey",grpRefFieldKey);
                entityDyn.set("d_grprefbdtype",grpRefDdType);
                entityDyn.set("d_grprefvalue",oneGrpRefValue);
                entryentity.add(entityDyn);
            }
        }
    }

    private void refresh() {
        // Fields are cleared first so that no old rule stays in the editor if the remembered group
        // is no longer in the rebuilt list.
        clearSyncConfig();
        String tabKey = getPageCache().get("pageCache_selectedTab");
        String pageCache_isSearchMode = getPageCache().get("pageCache_isSearchMode");

        // The search-result tab is rebuilt only while search mode is set and that tab was the one
        // selected; every other case falls back to the normal tabs.
        if (StringUtils.isNotEmpty(pageCache_isSearchMode) && "searchresult".equals(tabKey)){
            UserGroupService.addSearchTab(getControl("tabap"),getView());

        }else{
            UserGroupService.initTab(getControl("tabap"),getView());

        }
        clickRow();
    }

    /**
     * Re-selects the group cached in pageCache_clickUsrGrp after a rebuild. It finds the row with
     * the same id and then both fires entryRowClick, which reloads the editor, and highlights the
     * row. If no row matches, nothing is selected.
     */
    private void clickRow() {
        String lastClickUsrGrp = getPageCache().get("pageCache_clickUsrGrp");
        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        int length = dataEntitys.length;
        if (length >0 && StringUtils.isNotEmpty(lastClickUsrGrp)){
            Long userGroupId = Long.parseLong(lastClickUsrGrp);
            treeEntryGrid.addRowClickListener(this);
            for (int i = 0; i < length; i++) {
                DynamicObject dataEntity = dataEntitys[i];
                Long id = dataEntity.getLong("id");
                if (userGroupId.equals(id)){
                    treeEntryGrid.entryRowClick(i);
                    treeEntryGrid.selectRows(i);
                    return;
                }
            }
        }else{
            return;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();

        String pageCache_isSearchMode = getView().getPageCache().get("pageCache_isSearchMode");
        // While searching, switching to a standard tab runs the cached fast filter again, limited
        // to that standard. The tab key must then parse as a long group-standard id.
        if (StringUtils.isNotEmpty(pageCache_isSearchMode) && !"searchresult".equals(tabKey)){
            //查询集合
            getPageCache().put("pageCache_selectedTab",tabKey);
            FilterContainerFilterValues filterContainerAp = ((FilterContainer)this.getControl("filtercontainerap")).getCachedFilterValues();
            FilterKeyValueCollections fastFilterFilterKeyValueCollections = filterContainerAp.getFastFilterValues();

            if (fastFilterFilterKeyValueCollections != null) {
                List<Map<String, List<Object>>> fastFilterValues = fastFilterFilterKeyValueCollections.createFilterValuesList();
                if (CollectionUtils.isEmpty(fastFilterValues)) {
                    return;
                }
                //默认查询条件是根据所选的用户组类型查找
                QFilter[] qFilters = new QFilter[fastFilterValues.size()+1];
                // The first slot limits results to the selected standard, and the later slots hold
                // the same any-field contains matches that the search handler builds.
                qFilters[0] = new QFilter("usrgrpstd", "=",Long.valueOf(tabKey));
                for (int index = 0; index < fastFilterValues.size(); index++) {
                    Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
                    List<Object> fieldNameList = fastFilterValue.get("FieldName");
                    List<Object> valueList = fastFilterValue.get("Value");
                    if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList))
                        continue;

                    QFilter qFilter = new QFilter("1", "=",0);

                    for (Object fieldName : fieldNameList) {
                        for (Object value : valueList) {
                            qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                        }
                    }
                    qFilters[index+1] = qFilter;
                }
                qFilters = Arrays.stream(qFilters).filter(Objects::nonNull).toArray(QFilter[]::new);
                //没有快速过滤条件，直接返回
                if (qFilters.length==1){
                    return;
                }

                getModel().beginInit();
                getModel().deleteEntryData("treeentryentity");
                TableValueSetter vs = new TableValueSetter(new String[]{"id","pid","usrgrp"});


                //过滤出一批数据来
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_usrgrp", "id", qFilters,"id asc");
                if (null!=dynamicObjects && !dynamicObjects.isEmpty()){
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        long id = dynamicObject.getLong("id");
                        vs.addRow(new Object[]{id,"0",id});
                    }
                }
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("treeentryentity", vs);
                getModel().endInit();
                getView().updateView("treeentryentity");

            }


        }else{
            // Outside search mode, loading the tab's groups into the tree is left entirely to
            // UserGroupService.tabSelected.
            UserGroupService.tabSelected(tabKey,getView(),getModel());

        }
        // autocreate is reset on every tab switch, so a value set for one standard is not carried
        // into another.
        getModel().setValue("autocreate",false);

        // This one tab key gets the tipsflex1 panel; every other tab shows the "select a group"
        // tip until a row is clicked.
        if (String.valueOf(PermHelperConst.NOTCLASSIFY_STDID).equals(tabKey)){
            getView().setVisible(Boolean.FALSE,new String[]{TIPS_FLEX_2,SYNC_CONFIG});
            getView().setVisible(Boolean.TRUE,new String[]{TIPS_FLEX_1});
        }else{
            getView().setVisible(Boolean.FALSE,new String[]{TIPS_FLEX_1,SYNC_CONFIG});
            getView().setVisible(Boolean.TRUE,new String[]{TIPS_FLEX_2});
        }

        getView().updateView("splitpanelap1");
        // Both rule-state flags are dropped because they belong to the previously clicked group.
        // clickRow then sets them again if the remembered group is in the new tab.
        getPageCache().remove("empty_config");
        getPageCache().remove("oldOperationKey");
        clickRow();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row -1 means the selection was cleared. A row at or beyond the data length means the
        // grid and the data are out of step, so the list is refreshed instead of reading past the
        // array.
        int row = evt.getRow();
        Object source = evt.getSource();

        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        int length = dataEntitys.length;

        if (row == -1){
            getView().setVisible(Boolean.FALSE,new String[]{TIPS_FLEX_1,SYNC_CONFIG});
            getView().setVisible(Boolean.TRUE,new String[]{TIPS_FLEX_2});
            return;
        }else if (row > length-1){
            getView().showErrorNotification
                    (ResManager.loadKDString("列表数据已变更，请重新选择。",
                            "UserGroupUserSyncRuleNewPlugin_8",
                            "bos-permission-formplugin",new Object[0]));
            refresh();
            return;
        }

        DynamicObject dataEntity = dataEntitys[row];
        Long usrGrpId = dataEntity.getLong("id");
        if (!checkDataExist(usrGrpId))
            return;
        // Groups whose standard equals PermHelperConst.NOTCLASSIFY_STDID get the tip panel and no
        // editor. pageCache_clickUsrGrp is only replaced for groups that can carry a rule.
        Long userGroupStandard = dataEntity.getDynamicObject("usrgrp").getLong("usrgrpstd.id");
        if (PermHelperConst.NOTCLASSIFY_STDID.equals(userGroupStandard)){
            getView().setVisible(Boolean.FALSE,new String[]{TIPS_FLEX_2,SYNC_CONFIG});
            getView().setVisible(Boolean.TRUE,new String[]{TIPS_FLEX_1});
            return;
        }
        // The fields are cleared and the group id is cached before loading, so save and delete act
        // on this group and values of the previous group are never mixed in.
        clearSyncConfig();
        getPageCache().put("pageCache_clickUsrGrp",usrGrpId+"");
        String usrGrpName = dataEntity.getDynamicObject("usrgrp").getString("name");
        getView().setVisible(Boolean.TRUE,new String[]{SYNC_CONFIG});
        getView().setVisible(Boolean.FALSE,new String[]{TIPS_FLEX_1,TIPS_FLEX_2});

        loadSyncRule(usrGrpId, usrGrpName,userGroupStandard);
        // afterDelete is set by confirmCallBack, so the tree view is redrawn once after a deletion
        // and the flag is then removed.
        String afterDelete = getPageCache().get("afterDelete");
        if (StringUtils.isNotEmpty(afterDelete)){
            getView().updateView("treeentryentity");
            getPageCache().remove("afterDelete");
        }


    }

    private void loadSyncRule(Long usrGrpId, String usrGrpName,Long userGroupStandard) {
        // Requests rules for just this one group; the result map is keyed by group id, so a
        // missing key means the group has no rule.
        GetUsrGrpRuleReq getUsrGrpRuleReq = PermBuilder.of
                (GetUsrGrpRuleReq::new)
                .with(GetUsrGrpRuleReq::setUsrGrpIdSet, ListUtil.newHashSet(usrGrpId))
                .build();

        Map<Long, UsrGrpRule> grpRuleSimpleMap = UsrGrpRuleService.
                getGrpRuleSimpleMap(getUsrGrpRuleReq);
        UsrGrpRule grpRule = grpRuleSimpleMap.get(usrGrpId);
        // Both mode panels show the group name, so the label is right whichever mode ends up
        // visible.
        Label userConfigGroup = getControl("usrcfgrp");
        userConfigGroup.setText(usrGrpName);
        Label customerConfigGroup = getControl("cuscfgrp");
        customerConfigGroup.setText(usrGrpName);
        if (null != grpRule){
            loadSyncRuleFromDb(usrGrpId, grpRule,getUsrGrpRuleReq);
        }else{
            //带出同类型用户组最近修改的同步规则
            loadSyncRuleByLast(userGroupStandard);
        }
        getView().updateView(SYNC_CONFIG);
    }

    private void loadSyncRuleByLast(Long userGroupStandard) {
        //未配置同步规则
        getPageCache().put("empty_config","true");
        getPageCache().put("oldOperationKey","");
        DynamicObject lastModifySyncRule = getLastModifySyncRule(userGroupStandard);
        // When no rule exists for the standard, the mode already on the form is kept;
        // clearSyncConfig does not reset radiogroupfield.
        String ruleConfType = (String)getModel().getValue("radiogroupfield");
        if (lastModifySyncRule != null){
            ruleConfType = lastModifySyncRule.getString("ruleconftype");
            getModel().setValue("radiogroupfield",ruleConfType);
        }
        List<String> entitySourceNumber = new ArrayList<>(10);

        if (USER_CONFIG_TYPE.equals(ruleConfType)){
            entitySourceNumber.add("bos_user");
            // The user-mode type list is filled from base-data types referenced by bos_user. The
            // field and type are copied from the latest rule, but its values are not, so values
            // must be picked again.
            setItemClassTypeEdit("usergrprefbdtype", entitySourceNumber);
            if (lastModifySyncRule != null){
                Map<String, String> entityFieldMap = PermCommonUtil.getEntityBaseDataField("bos_user");
                String grpRefFieldKey = lastModifySyncRule.getString("grpreffieldkey");
                String grpRefFieldName = entityFieldMap.get(grpRefFieldKey);
                getModel().setValue("usergrpreffieldkey",grpRefFieldKey);
                getModel().setValue("usergrpreffieldname",grpRefFieldName);

                String grpRefDdType = lastModifySyncRule.getString("grprefbdtype");
                getModel().setValue("usergrprefbdtype",grpRefDdType);
            }
            getView().setVisible(Boolean.TRUE,new String[]{USER_CONFIG,USER_CONFIG_EG});
            getView().setVisible(Boolean.FALSE,new String[]{CUSTOMER_CONFIG,CUSTOMER_CONFIG_EG});
        }else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfType)){
            if (lastModifySyncRule != null){
                // Custom mode copies the source entity, the user field, the group field and its
                // type from the latest rule. Field names are resolved through the source entity's
                // base-data field map, and a key missing from the map gives a null name.
                String sourceEntity = lastModifySyncRule.getString(SOURCE_ENTITY);

                Map<String, String> entityFieldMap = PermCommonUtil.getEntityBaseDataField(sourceEntity);
                getModel().setValue(SOURCE_ENTITY,sourceEntity);
                entitySourceNumber.add(sourceEntity);
                setItemClassTypeEdit("cusgrprefbdtype", entitySourceNumber);

                String userFieldKey = lastModifySyncRule.getString("userfieldkey");
                String userFieldName = entityFieldMap.get(userFieldKey);
                getModel().setValue("userfieldkey",userFieldKey);
                getModel().setValue("userfieldname",userFieldName);

                String grpRefFieldKey = lastModifySyncRule.getString("grpreffieldkey");
                String grpRefFieldName = entityFieldMap.get(grpRefFieldKey);
                getModel().setValue("cusgrpreffieldkey",grpRefFieldKey);
                getModel().setValue("cusgrpreffieldname",grpRefFieldName);
                getModel().setValue("cusgrprefbdtype",sourceEntity);

                String operationKey = lastModifySyncRule.getString("oper");
                // The operation is copied only if EventCenterService can still resolve its name
                // for the source entity, so an operation that is no longer known is left blank.
                String operationName = EventCenterService.getOperationName(sourceEntity, operationKey);
                if (StringUtils.isNotEmpty(operationName)){
                    getModel().setValue("operationkey",operationKey);
                    getModel().setValue("operationname",operationName);
                }

            }
            getView().setVisible(Boolean.TRUE,new String[]{CUSTOMER_CONFIG,CUSTOMER_CONFIG_EG});
            getView().setVisible(Boolean.FALSE,new String[]{USER_CONFIG,USER_CONFIG_EG});
        }
    }

    /**
     * Returns the most recently modified rule among groups of the given standard, or null if there
     * is none. It joins the rule header, its entry rows and the user group, and binds the standard
     * as a parameter. Ties in modify time go to the highest entry id.
     */
    private static DynamicObject getLastModifySyncRule(Long userGroupStandard) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT TOP 1 ");
        sb.append(" a.").append("fusrgrpid,")
                .append(" a.").append("fsrcentity,")
                .append(" a.").append("fuserfieldkey,")
                .append(" af.").append("fgrpreffieldkey,")
                .append(" af.").append("fgrprefbdtype,")
                .append(" a.").append("fruleconftype,")
                .append(" a.").append("foper")
                .append(" FROM t_perm_usrgrprel_ruleent a ")
                .append(" INNER JOIN t_perm_usrgrprel_ruleentd af ON af.fid = a.fid ")
                .append(" INNER JOIN t_sec_usergroup b ON a.fusrgrpid = b.fid AND b.fusrgrpstdid = ? ")
                .append(" ORDER BY a.fmodifytime desc, af.fentryid desc ");

        Object[] params = {userGroupStandard};
        // Only the first result row is read, and it is copied into a new unsaved
        // perm_usrgrpsync_rule object that is used only to prefill the form.
        DynamicObject query = DB.query(DBRoute.permission, sb.toString(), params, rs -> {
            DynamicObject userGroupSyncRule = BusinessDataServiceHelper.newDynamicObject("perm_usrgrpsync_rule");
            if (rs.next()) {
                userGroupSyncRule.set("usergroup",rs.getLong("fusrgrpid"));
                userGroupSyncRule.set(SOURCE_ENTITY,rs.getString("fsrcentity"));
                userGroupSyncRule.set("userfieldkey",rs.getString("fuserfieldkey"));
                userGroupSyncRule.set("grpreffieldkey",rs.getString("fgrpreffieldkey"));
                userGroupSyncRule.set("grprefbdtype",rs.getString("fgrprefbdtype"));
                userGroupSyncRule.set("ruleconftype",rs.getString("fruleconftype"));
                userGroupSyncRule.set("oper",rs.getString("foper"));
                return userGroupSyncRule;
            }
            return null;
        });
        return query;
    }

    private void loadSyncRuleFromDb(Long usrGrpId, UsrGrpRule grpRule,GetUsrGrpRuleReq getUsrGrpRuleReq) {
        //已经配置同步规则
        getPageCache().remove("empty_config");
        getPageCache().put("oldOperationKey",grpRule.getOper());
        String ruleConfType = grpRule.getRuleConfType();
        if (StringUtils.isNotEmpty(ruleConfType)){
            getModel().setValue("radiogroupfield",ruleConfType);
        }
        List<String> entitySourceNumber = new ArrayList<>(10);
        String entityNum = grpRule.getSrcEntity();
        entitySourceNumber.add(entityNum);

        String grpRefDdType = "";
        String grpRefFieldKey = "";
        Map<Long, Set<GrpRefInfo>> grpRefInfoMap = UsrGrpRuleService.getGrpRefInfoMap(getUsrGrpRuleReq);
        Set<GrpRefInfo> grpRefInfos = grpRefInfoMap.get(usrGrpId);
        if (null != grpRefInfos && !grpRefInfos.isEmpty()){
            // The field key and type come from the first item of the group's reference set, so all
            // rows of one rule are expected to share one field and type.
            Optional<GrpRefInfo> first = grpRefInfos.stream().findFirst();
            if (first.isPresent()){
                GrpRefInfo grpRefInfo = first.get();
                grpRefDdType = grpRefInfo.getGrpRefBdType();
                grpRefFieldKey = grpRefInfo.getGrpRefFieldKey();
            }
        }
        String grpRefValue = null;
        String grpRefValueName = null;
        String valueType = grpRefDdType;
        // Picks the entity used to look up value names. If the stored type is empty or "id", the
        // values are ids of the source entity itself; for example, a custom rule on entity X with
        // type "id" looks up its names in X.
        if (StringUtils.isEmpty(valueType) || "id".equals(valueType)){
            valueType = entityNum;
        }


        if (null != grpRefInfos && !grpRefInfos.isEmpty()){
            List<String> ids = grpRefInfos.stream().map(GrpRefInfo::getGrpRefValue).collect(Collectors.toList());
            grpRefValue = String.join(",", ids);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(valueType);
            int dbType = dataEntityType.getPrimaryKey().getDbType();
            DynamicObjectCollection valueObjects;
            // Primary-key ids are compared in their stored type. BIGINT keys get Long parameters,
            // and other keys use the id strings unchanged.
            if (dbType==Types.BIGINT) {
                List<Long> params = ids.stream().map(Long::parseLong).collect(Collectors.toList());

                valueObjects = QueryServiceHelper.query(valueType, "id,name", new QFilter[]{new QFilter("id", "in", params)});
            }else{
                valueObjects = QueryServiceHelper.query(valueType, "id,name", new QFilter[]{new QFilter("id", "in", ids)});
            }
            // Names are joined with "," here, while the value picker joins names with "；". The
            // display separator therefore depends on whether the names were loaded or just picked.
            List<String>  valueName = valueObjects.stream().map(x -> x.getString("name")).collect(Collectors.toList());
            grpRefValueName = String.join(",", valueName);
        }
        Map<String, String> entityFieldMap = PermCommonUtil.getEntityBaseDataField(entityNum);
        String grpRefFieldName = entityFieldMap.get(grpRefFieldKey);

        // User mode fills the type list before setting the type value. The group field name comes
        // from the source entity's base-data field map, which for user mode is bos_user.
        if (USER_CONFIG_TYPE.equals(ruleConfType)){
            setItemClassTypeEdit("usergrprefbdtype", entitySourceNumber);
            getModel().setValue("usergrpreffieldkey",grpRefFieldKey);
            getModel().setValue("usergrpreffieldname",grpRefFieldName);
            getModel().setValue("usergrprefvalue",grpRefValue);
            getModel().setValue("usergrprefvaluename",grpRefValueName);
            getModel().setValue("usergrprefbdtype",grpRefDdType);

            getView().setVisible(Boolean.TRUE,new String[]{USER_CONFIG,USER_CONFIG_EG});
            getView().setVisible(Boolean.FALSE,new String[]{CUSTOMER_CONFIG,CUSTOMER_CONFIG_EG});
        }else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfType)){
            getModel().setValue(SOURCE_ENTITY,entityNum);

            String userFieldKey = grpRule.getUserFieldKey();
            String userFieldName = entityFieldMap.get(userFieldKey);

            getModel().setValue("cusgrpreffieldkey",grpRefFieldKey);
            getModel().setValue("cusgrpreffieldname",grpRefFieldName);
            getModel().setValue("cusgrprefvalue",grpRefValue);
            getModel().setValue("cusgrprefvaluename",grpRefValueName);
            getModel().setValue("userfieldkey",userFieldKey);
            getModel().setValue("userfieldname",userFieldName);
            getModel().setValue("cusgrprefbdtype",entityNum);

            // As when prefilling, the operation key is written only if its name still resolves for
            // the source entity, so an unresolved key leaves both operation fields empty.
            String operationKey = grpRule.getOper();
            String operationName = EventCenterService.getOperationName(entityNum, operationKey);
            if (StringUtils.isNotEmpty(operationName)){
                getModel().setValue("operationkey",operationKey);
                getModel().setValue("operationname",operationName);
            }
            //载入分组字段下拉列表
            setItemClassTypeEdit("cusgrprefbdtype", entitySourceNumber);
            getView().setVisible(Boolean.TRUE,new String[]{CUSTOMER_CONFIG,CUSTOMER_CONFIG_EG});
            getView().setVisible(Boolean.FALSE,new String[]{USER_CONFIG,USER_CONFIG_EG});
        }
    }

    /**
     * Builds the type drop-down from the base-data types referenced by the given entities. Each
     * item uses the entity's localized name as its caption and its number as its value. An empty
     * list leaves the current items unchanged.
     */
    private void setItemClassTypeEdit(String controlKey, List<String> entitySourceNumber) {
        if (CollectionUtils.isEmpty(entitySourceNumber))
            return;
        Set<String> entityBaseDataType = PermCommonUtil.getEntityBaseDataType(entitySourceNumber);
        DynamicObject[] entityInfo = BusinessDataServiceHelper.load("bos_entityobject", "number, name",
                new QFilter[]{new QFilter("number", "in", entityBaseDataType)});

        ItemClassTypeEdit icte = this.getControl(controlKey);
        List<ComboItem> cboList = new ArrayList<>(10);
        for (DynamicObject entity : entityInfo) {
            ComboItem cbi = new ComboItem(new LocaleString(entity.getLocaleString("name").getLocaleValue()), entity.getString("number"));
            cboList.add(cbi);
        }
        icte.setComboItems(cboList);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, which covers the single-field changes
        // this form makes.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Switching mode only swaps the visible panels; values already entered in the other panel
        // stay in the model.
        if ("radiogroupfield".equals(propName)){
            String  value = (String)newValue;
            if (USER_CONFIG_TYPE.equals(value)){
                getView().setVisible(Boolean.TRUE,new String[]{USER_CONFIG,USER_CONFIG_EG});
                getView().setVisible(Boolean.FALSE,new String[]{CUSTOMER_CONFIG,CUSTOMER_CONFIG_EG});
            }else if (CUSTOMER_CONFIG_TYPE.equals(value)){
                getView().setVisible(Boolean.TRUE,new String[]{CUSTOMER_CONFIG,CUSTOMER_CONFIG_EG});
                getView().setVisible(Boolean.FALSE,new String[]{USER_CONFIG,USER_CONFIG_EG});
            }
            getView().updateView(SYNC_CONFIG);
        }else if (SOURCE_ENTITY.equals(propName)){
            // Picking a source entity groups by its own records: the type becomes the entity, the
            // field key becomes "id" and the field name becomes the entity's name. Whether the new
            // value is set or null, the values, operation and user field are cleared because they
            // belong to the old entity.
            if (newValue != null){
                DynamicObject sourceEntity = (DynamicObject) newValue;
                String entityNum = sourceEntity.getString("number");
                String entityName = sourceEntity.getString("name");
                List<String> entitySourceNumber = new ArrayList<>(10);
                entitySourceNumber.add(entityNum);
                setItemClassTypeEdit("cusgrprefbdtype", entitySourceNumber);
                getModel().setValue("cusgrprefbdtype",entityNum);
                getModel().setValue("cusgrpreffieldkey","id");
                getModel().setValue("cusgrpreffieldname",entityName);
            }

            getModel().setValue("cusgrprefvalue",null);
            getModel().setValue("cusgrprefvaluename",null);
            getModel().setValue("operationkey",null);
            getModel().setValue("operationname",null);
            getModel().setValue("userfieldkey",null);
            getModel().setValue("userfieldname",null);
        }else if ("usergrpreffieldname".equals(propName)){
            getModel().setValue("usergrprefvalue",null);
            getModel().setValue("usergrprefvaluename",null);
        }else if ("cusgrpreffieldname".equals(propName)){
            getModel().setValue("cusgrprefvalue",null);
            getModel().setValue("cusgrprefvaluename",null);
        }else if ("usergrprefvaluename".equals(propName)){
            // Clearing the visible value names also clears the hidden ids, so save's completeness
            // check catches the empty value.
            if(null == newValue || StringUtils.isEmpty(String.valueOf(newValue))){
                getModel().setValue("usergrprefvalue",null);
            }
        }else if ("cusgrprefvaluename".equals(propName)){
            if(null == newValue || StringUtils.isEmpty(String.valueOf(newValue))){
                getModel().setValue("cusgrprefvalue",null);
            }
        }
    }

    /**
     * Opens a modal multi-select list of the given entity with callback chooseValue.
     * PermF7BeforeClosePlugin receives the maximum count and its tip, and the current values are
     * preselected.
     */
    private void showValuePage(String entityNum,String grpRefValue) {
        String lspPageId = "";
        try {
            ListShowParameter lsp = ShowFormHelper.createShowListForm(entityNum, true, 0, true);
            lsp.setCloseCallBack(new CloseCallBack(this, "chooseValue"));
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setHasRight(true);

            // For bos_org the list gets the isOrgBaseAdmin parameter. If the user-mode field key
            // is entryentity.dpt, it also gets orgFuncId "01".
            if ("bos_org".equals(entityNum)){
                lsp.setCustomParam("isOrgBaseAdmin",Boolean.TRUE);
                String userGrpRefFieldKey = (String)getModel().getValue("usergrpreffieldkey");
                if ("entryentity.dpt".equals(userGrpRefFieldKey)){
                    lsp.setCustomParam("orgFuncId","01");
                }
            }
            setSelectedRows(lsp, grpRefValue, entityNum);
            lsp.addCustPlugin("kd.bos.permission.formplugin.plugin.PermF7BeforeClosePlugin");
            lsp.setCustomParam("perm_maximal_tips", ResManager.getKDString("UserGroupUserSyncRuleNewPlugin_21",
                    "bos-permission-formplugin", new Object[0]));
            lsp.setCustomParam("perm_maximal_count", PermCommonUtil.getGrpRefValueMaxCount());

            getView().showForm(lsp);
            lspPageId = lsp.getPageId();
        }catch (Exception e){
            logger.warn("UserGroupUserSyncRuleNewPlugin.showValuePage error", e);
            String message = e.getMessage();
            // A failure whose message contains "not find" is shown as a missing list plugin; any
            // other failure shows its raw message. Both cases are also logged as warnings.
            if (message != null && message.contains("not find")){
                getView().showErrorNotification
                        (String.format(ResManager.loadKDString("加载基础资料列表失败，当前环境没有列表使用的插件：%s。",
                                "UserGroupUserSyncRuleNewPlugin_9",
                                "bos-permission-formplugin",new Object[0]),
                                message));
            }else{
                getView().showErrorNotification
                        (String.format(ResManager.loadKDString("加载基础资料列表失败，错误信息：%s。",
                                "UserGroupUserSyncRuleNewPlugin_10",
                                "bos-permission-formplugin",new Object[0]),
                                message));
                // The generic error branch closes the list page when its page id was already
                // obtained, and sends that close to the client.
                if (StringUtils.isNotEmpty(lspPageId)){
                    IFormView viewNoPlugin = getView().getViewNoPlugin(lspPageId);
                    viewNoPlugin.close();
                    getView().sendFormAction(viewNoPlugin);
                }
            }
        }
    }

    /**
     * Turns the stored comma list into preselected ids and drops empty parts. For a BIGINT key,
     * "101,,102" becomes Long 101 and Long 102, so the values match the list's key type.
     */
    private void setSelectedRows(ListShowParameter lsp,String vv,String entityNum) {
        if (StringUtils.isNotEmpty(vv)){
            boolean pkIsLong = getPkType(entityNum);
            Object[] selectedIds = Arrays.stream(vv.split(",")).filter(x -> StringUtils.isNotEmpty(x)).toArray();
            if (pkIsLong) {
                //全部改为Long类型
                selectedIds = Arrays.stream(selectedIds).map(x->Long.parseLong(String.valueOf(x))).toArray();
            }
            if (null != selectedIds && selectedIds.length>0)
                lsp.setSelectedRows(selectedIds);
        }
    }

    /**
     * True only when the entity's primary key is stored as BIGINT; every other key type is treated
     * as a string.
     */
    private boolean getPkType(String entityNum) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        int dbType = dataEntityType.getPrimaryKey().getDbType();
        if (dbType == Types.BIGINT) {
            return true;
        }
        return false;
    }

    /**
     * Opens a modal single-select list of perm_choosecustomfield. The target entity is sent as
     * entityNum and the type as show_page, and the type also picks the callback id and caption. An
     * unlisted type opens the page without a callback.
     */
    private void showFieldPage(String entityNum,String type) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_choosecustomfield", false, 0, true);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("entityNum",entityNum);
        switch (type){
            case "user_group_sync_rule":
                lsp.setCloseCallBack(new CloseCallBack(this, "chooseGrpRefField"));
                lsp.setCaption(ResManager.loadKDString("分组属性",
                        "UserGroupUserSyncRuleNewPlugin_11",
                        "bos-permission-formplugin",new Object[0]));
                break;
            case "user_group_source_field":
                lsp.setCloseCallBack(new CloseCallBack(this, "chooseUserField"));
                lsp.setCaption(ResManager.loadKDString("人员属性",
                        "UserGroupUserSyncRuleNewPlugin_12",
                        "bos-permission-formplugin",new Object[0]));
                break;
            case "event_listen":
                lsp.setCloseCallBack(new CloseCallBack(this, "chooseOperation"));
                lsp.setCaption(ResManager.loadKDString("待监听操作",
                        "UserGroupUserSyncRuleNewPlugin_13",
                        "bos-permission-formplugin",new Object[0]));
                break;
        }

        lsp.setCustomParam("show_page",type);
        lsp.setShowTitle(true);
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Acts only on Yes for del_sync_rule. It deletes every rule stored for the cached group,
        // with permission checks, and does nothing if none is found.
        if (callBackId.equals("del_sync_rule") && e.getResult().equals(MessageBoxResult.Yes)){
            String clickUserGroupId = getPageCache().get("pageCache_clickUsrGrp");
            if (StringUtils.isEmpty(clickUserGroupId)){
                getView().showTipNotification
                        (ResManager.loadKDString("请先选中用户组。",
                                "UserGroupUserSyncRuleNewPlugin_14",
                                "bos-permission-formplugin",new Object[0]),2000);
                return;
            }
            DynamicObject[] ruleArr = BusinessDataServiceHelper.load("perm_usrgrpsync_rule",
                    "id,entryentity",
                    new QFilter[]{new QFilter("usergroup", "=",
                    Long.valueOf(Long.parseLong(clickUserGroupId)))});
            if (null != ruleArr && ruleArr.length>0) {
                OperateOption option = OperateOption.create();
                //设置当前操作要进行权限控制
                option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
                option.setVariableValue("appnumber",getView().getFormShowParameter().getAppId());
                OperationResult saveResult = OperationServiceHelper.
                        executeOperate("delete", "perm_usrgrpsync_rule",
                                ruleArr, option);
                PermResult permResult = OperationHelper.returnPermResultByOpResult(saveResult);
                if (!permResult.isOk()) {
                    getView().showErrorNotification(permResult.getMsg());
                    return;
                }
                // afterDelete is set before refresh, so the re-click in entryRowClick redraws the
                // tree once after the deletion.
                getPageCache().put("afterDelete","true");
                refresh();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A picker closed without a choice returns null, so no field changes. The field pickers
        // return rows whose primary key has the form "key|name|bdtype".
        ListSelectedRowCollection retData = (ListSelectedRowCollection) e.getReturnData();

        if (retData != null) {
            //分组字段
            if ("chooseGrpRefField".equals(actionId)) {
                // Only the first selected row is used. For example, "fieldkey|Field name|bos_org"
                // sets key fieldkey, name Field name and type bos_org, and clears the values for
                // the active mode.
                String idStr = (String) retData.get(0).getPrimaryKeyValue();
                String[] info = idStr.split("\\|");
                String ruleConfigType = (String)getModel().getValue("radiogroupfield");
                if (USER_CONFIG_TYPE.equals(ruleConfigType)){
                    getModel().setValue("usergrpreffieldkey", info[0]);
                    getModel().setValue("usergrpreffieldname", info[1]);
                    getModel().setValue("usergrprefbdtype", info[2]);

                    getModel().setValue("usergrprefvaluename", "");
                    getModel().setValue("usergrprefvalue", "");
                }else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfigType)){
                    getModel().setValue("cusgrpreffieldkey", info[0]);
                    getModel().setValue("cusgrpreffieldname", info[1]);
                    getModel().setValue("cusgrprefbdtype", info[2]);

                    getModel().setValue("cusgrprefvaluename", "");
                    getModel().setValue("cusgrprefvalue", "");
                }

            } else if ("chooseUserField".equals(actionId)) {
                //人员属性字段
                String idStr = (String) retData.get(0).getPrimaryKeyValue();
                // The user field keeps only the key and name parts; a type part, if present, is
                // ignored.
                String[] info = idStr.split("\\|");
                getModel().setValue("userfieldname", info[1]);
                getModel().setValue("userfieldkey", info[0]);

            } else if ("chooseValue".equals(actionId)) {
                List<String> realValue = new ArrayList<>(10);
                List<String> showName = new ArrayList<>(10);
                //自定义分组值
                String ruleConfigType = (String)getModel().getValue("radiogroupfield");
                // Each selected record adds its primary key, with its name as the label or the key
                // if the name is empty. Keys are joined with "," so save can split them, and names
                // are joined with "；".
                for (ListSelectedRow row : retData) {
                    String value = String.valueOf(row.getPrimaryKeyValue());
                    String name = row.getName();
                    if (StringUtils.isEmpty(name))
                        name = value;
                    realValue.add(value);
                    showName.add(name);
                }
                if (USER_CONFIG_TYPE.equals(ruleConfigType)){
                    getModel().setValue("usergrprefvalue",String.join(",",realValue));
                    getModel().setValue("usergrprefvaluename",String.join("；",showName));
                }else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfigType)){
                    getModel().setValue("cusgrprefvalue",String.join(",",realValue));
                    getModel().setValue("cusgrprefvaluename",String.join("；",showName));
                }
            } else if ("chooseOperation".equals(actionId)) {
                //待监听操作
                List<String> realValue = new ArrayList<>(10);
                List<String> showName = new ArrayList<>(10);
                // Several operations may be chosen. Their keys are joined with "," into
                // operationkey, and save stores that string as the rule's operation.
                for (ListSelectedRow row : retData) {
                    String idStr = (String)row.getPrimaryKeyValue();
                    String[] info = idStr.split("\\|");
                    realValue.add(info[0]);
                    showName.add(info[1]);
                }
                getModel().setValue("operationkey", String.join(",",realValue));
                getModel().setValue("operationname", String.join("；",showName));
            }
        }

    }

    /**
     * Empties every field of both modes but leaves radiogroupfield and autocreate alone. Each
     * setValue also passes through propertyChanged.
     */
    private void clearSyncConfig() {
        getModel().setValue("usergrpreffieldkey",null);
        getModel().setValue("usergrpreffieldname",null);
        getModel().setValue("usergrprefbdtype",null);
        getModel().setValue("usergrprefvalue",null);
        getModel().setValue("usergrprefvaluename",null);

        getModel().setValue(SOURCE_ENTITY,null);
        getModel().setValue("cusgrpreffieldkey",null);
        getModel().setValue("cusgrpreffieldname",null);
        getModel().setValue("cusgrprefbdtype",null);
        getModel().setValue("cusgrprefvalue",null);
        getModel().setValue("cusgrprefvaluename",null);

        getModel().setValue("operationkey",null);
        getModel().setValue("operationname",null);
        getModel().setValue("userfieldkey",null);
        getModel().setValue("userfieldname",null);
    }

    /**
     * Checks that the group still exists in bos_usrgrp. If it does not, an error is shown and
     * refresh rebuilds the list before false is returned, so callers only need to stop.
     */
    private boolean checkDataExist(Long userGroupId){
        boolean exists = QueryServiceHelper.exists("bos_usrgrp", userGroupId);
        if (!exists){
            getView().showErrorNotification
                    (ResManager.loadKDString("您要读取的用户组数据在系统中不存在，可能已经被删除。",
                            "UserGroupUserSyncRuleNewPlugin_16",
                            "bos-permission-formplugin",new Object[0]));
            refresh();
        }
        return exists;
    }

}
