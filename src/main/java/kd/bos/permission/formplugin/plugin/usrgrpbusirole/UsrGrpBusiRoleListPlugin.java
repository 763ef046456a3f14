/*
 * Drives a list of pairings between business roles and user groups, where the layout decides which
 * side leads: any layout other than perm_usrgrpbizrole_layout is treated as the
 * business-role-first view. The filter-container search checks and setFilter prepare the query,
 * rewriting quick-search text into id-set filters and appending a sort order. The page cache
 * carries an isSearchMode flag and is handed to the data provider created in
 * beforeCreateListDataProvider. Delete operations get log variables and a primary-key-to-row map,
 * and hyperlink clicks open an assignment tab for the row's role or user group, or switch to one
 * already open.
 */
package kd.bos.permission.formplugin.plugin.usrgrpbusirole;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UsrGrpBusiRoleListProvider;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 业务角色分配用户组列表插件
 */
public class UsrGrpBusiRoleListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(UsrGrpBusiRoleListPlugin.class);

    /**
     * Always cancels the chat event, so chat is never available from this list.
     */
    public void chat(ChatEvent e) {
        // 取消聊天
        e.setCancel(true);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on the filter container is what makes beforeF7Select run when an
        // F7 in the filter area opens; without it the business-role F7 would open without the
        // extra filter.
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Passes checkSetDefaultValues to the shared helper as the per-field test that decides
        // which common-filter fields take a default value.
        PermFormCommonUtil.linkQuerySetCommonFilterDefaultV(this.getView(), args, this::checkSetDefaultValues);
        super.filterContainerInit(args);
    }

    /**
     * Allows exactly one field per layout: bizrole.number on business-role-first layouts and
     * usergroup.number on perm_usrgrpbizrole_layout; for example, on that layout bizrole.number
     * returns false.
     */
    private boolean checkSetDefaultValues(IFormView view, String fieldName) {
        ListView listView = (ListView) view;
        String billFormId = listView.getBillFormId();
        boolean busiRoleAssignUsrGrp = this.busiRoleAssignUsrGrp(billFormId);
        if (busiRoleAssignUsrGrp && Objects.equals("bizrole.number", fieldName)) {
            return true;
        }
        if (!busiRoleAssignUsrGrp && Objects.equals("usergroup.number", fieldName)) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        switch (fieldName) {
            // This F7 lists business roles themselves, so the id field passed to the filter
            // builder is id, whereas UsrGrpBusiRoleListCustomFilter passes bizrole for relation
            // rows.
            case "bizrole.id":
                Map<String, Object> busiRoleParamMap = new HashMap<>(8);
                // Reads the flag from this list's own show parameters; only the exact string true
                // turns it on, so a missing parameter means false.
                boolean showForSpecial = "true".equals(this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"));
                busiRoleParamMap.put("showForSpecial", showForSpecial);
                busiRoleParamMap.put("busiRoleIdField", "id");
                QFilter busiRoleFilter = PermFilterUtil.getBusiRoleQfilter(busiRoleParamMap);

                // The builder may return null, in which case the F7 keeps its existing filters.
                if (null != busiRoleFilter) {
                    event.getQfilters().add(busiRoleFilter);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        QFilter bizRoleIdFilter = args.getQFilter("bizrole.id");
        QFilter usrGrpIdFilter = args.getQFilter("usergroup.id");
        List<QFilter> fastQFilters = args.getFastQFilters();
        // A missing filter parameter counts as an empty list, never as null, so the emptiness test
        // below can use it directly.
        List<QFilter> qFilters = null == args.getFilterParameter() ? new ArrayList<>(0) : args.getFilterParameter().getQFilters();
        // With no id filter on either side and no quick-search filters, the isSearchMode flag is
        // cleared; the error below also needs the scheme filters to be empty, so a search that
        // uses only scheme filters clears the flag without throwing.
        if (null == bizRoleIdFilter && null == usrGrpIdFilter && CollectionUtils.isEmpty(fastQFilters)) {
            this.getPageCache().remove("isSearchMode");
        }
        if (null == bizRoleIdFilter && null == usrGrpIdFilter && CollectionUtils.isEmpty(fastQFilters) && CollectionUtils.isEmpty(qFilters)) {
            throw new KDBizException(ResManager.loadKDString("业务角色、用户组不能同时为空，请至少输入一项。", "UsrGrpBusiRoleListPlugin_0", "bos-permission-formplugin"));
        }
        // Only list values are counted, so a single-value filter skips the check; a list of 101
        // ids throws, while exactly 100 passes.
        if (null != bizRoleIdFilter && null != bizRoleIdFilter.getValue() && (bizRoleIdFilter.getValue() instanceof List)) {
            List<Object> valueList = (List<Object>) bizRoleIdFilter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                throw new KDBizException(ResManager.loadKDString("业务角色不能超过100个。", "UserBusiRoleListPlugin_1", "bos-permission-formplugin"));
            }
        }
        // Applies the same 100-item limit to user groups, with its own message.
        if (null != usrGrpIdFilter && null != usrGrpIdFilter.getValue() && (usrGrpIdFilter.getValue() instanceof List)) {
            List<Object> valueList = (List<Object>) usrGrpIdFilter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                throw new KDBizException(ResManager.loadKDString("“用户组”不能超过100个。", "UsrGrpBusiRoleListPlugin_1", "bos-permission-formplugin"));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When any filters exist, each one goes through fast2Normal, which may remove it via the
        // iterator; replacement filters are collected separately and appended only after the loop,
        // so the list is changed only through the iterator while it is being walked.
        List<QFilter> qFilters = e.getQFilters();
        if(CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            //筛选将超级搜索快速搜索条件转换为普通条件
            for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext(); ) {
                fast2Normal(fastQfilter2Qfilter, iterator);
            }
            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }
            // Marks search mode in the page cache, the same cache handed to
            // UsrGrpBusiRoleListProvider; filterContainerSearchClick removes the flag again.
            this.getPageCache().put("isSearchMode", "1");
        }

        StringBuilder appendOrderStr = new StringBuilder();
        ListView view = (ListView)getView();
        String billFormId = view.getBillFormId();
        // The leading sort key follows the layout: business-role number first on
        // business-role-first layouts and user-group number first otherwise, with the other number
        // as a tiebreaker.
        boolean busiRoleAssignUsrGrp = this.busiRoleAssignUsrGrp(billFormId);
        if(busiRoleAssignUsrGrp){
            appendOrderStr.append("bizrole.number, usergroup.number");
        }else{
            appendOrderStr.append("usergroup.number, bizrole.number");
        }

        // Existing sort keys keep priority; for example, createtime desc becomes createtime
        // desc,bizrole.number, usergroup.number on a business-role-first layout.
        String orderBy = e.getOrderBy();
        if(StringUtils.isEmpty(orderBy)){
            e.setOrderBy(appendOrderStr.toString());
        }else{
            e.setOrderBy(orderBy + ','+appendOrderStr);
        }
    }

    /**
     * Consumes exactly one element from the iterator per call, so the caller's loop advances once
     * per call. Only ftlike filters whose property is 1 and whose string value has the form
     * field#text are rewritten; anything else stays in the list untouched.
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        QFilter filter = iterator.next();
        if (null == filter) {
            return;
        }
        String cp = filter.getCP();
        String property = filter.getProperty();
        if (Objects.equals("ftlike", cp) && Objects.equals("1", property)) {
            Object valueObj = filter.getValue();
            if (null == valueObj) {
                return;
            }
            String value = (String) valueObj;
            // The limit of 2 splits only at the first #, so usergroup.name#a#b yields the text
            // a#b; a value without # gives one part and is left alone, as is one with nothing
            // after the #.
            String[] split = value.split("#", 2);
            if (null == split || !Objects.equals(2, split.length)) {
                return;
            }
            if (StringUtils.isEmpty(split[1])) {
                return;
            }
            // Wraps the text for a contains match: ab becomes %ab%.
            String searchContent = String.format("%s%s%s", "%", split[1], "%");
            // For example, bizrole.number#ab looks up ids in perm_busirole whose number is like
            // %ab% and replaces the text filter with bizrole in that id set; the return stops
            // further prefix checks.
            if (value.startsWith("bizrole.number#")) {
                Set<Object> idSet = SqlUtil.getIdSet("perm_busirole", Lists.newArrayList(new QFilter("number", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("bizrole", "in", idSet));
                iterator.remove();
                return;
            }
            if (value.startsWith("bizrole.name#")) {
                Set<Object> idSet = SqlUtil.getIdSet("perm_busirole", Lists.newArrayList(new QFilter("name", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("bizrole", "in", idSet));
                iterator.remove();
                return;
            }
            // User-group prefixes query bos_usergroup instead and filter on the usergroup field; a
            // value with an unknown prefix matches no branch, and its filter is kept.
            if (value.startsWith("usergroup.number#")) {
                Set<Object> idSet = SqlUtil.getIdSet("bos_usergroup", Lists.newArrayList(new QFilter("number", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("usergroup", "in", idSet));
                iterator.remove();
                return;
            }
            if (value.startsWith("usergroup.name#")) {
                Set<Object> idSet = SqlUtil.getIdSet("bos_usergroup", Lists.newArrayList(new QFilter("name", "like", searchContent)));
                fastQfilter2Qfilter.add(new QFilter("usergroup", "in", idSet));
                iterator.remove();

            }

        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider is given this page's cache, the same one that holds the isSearchMode flag,
        // together with the view.
        args.setListDataProvider(new UsrGrpBusiRoleListProvider(this.getPageCache(), this.getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // baritemap2 is cancelled with a tip when no list row is selected; every other item
            // passes through.
            case "baritemap2":
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin"));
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
        super.beforeDoOperation(e);
        Object source = e.getSource();
        // Only Delete operations are prepared here; the source is cast to FormOperate to reach the
        // operation option that the following variables are written into.
        if(source instanceof Delete){
            OperateOption option = ((FormOperate)e.getSource()).getOption();
            // Log variables are set only when permission logging is enabled; the business type and
            // form number record which layout the delete came from.
            if(PermCommonUtil.isEnablePermLog()){
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                option.setVariableValue("permlog_interfacemethod", "UsrGrpBusiRoleListPlugin.beforeDoOperation");

                ListView view = (ListView)getView();
                String billFormId = view.getBillFormId();
                boolean busiRoleAssignUsrGrp = this.busiRoleAssignUsrGrp(billFormId);
                String permlog_busitype = busiRoleAssignUsrGrp? "busi_role_assignusrgrplist_del" : "usrgrp_assignbusirolelist_del";
                option.setVariableValue("permlog_busitype",permlog_busitype);
                option.setVariableValue("permlog_formnum", billFormId);

            }
            // Maps each selected row's primary key, as a string, to its row key and stores the map
            // as JSON in the option; for example, primary key 123 in row 0 gives {"123":0}. The
            // map is filled whether or not logging is on.
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            BillList billlistap = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            for (ListSelectedRow selectedRow:selectedRows) {
                permPkRowNumMap.put(String.valueOf(selectedRow.getPrimaryKeyValue()), selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));
        }
    }

    /**
     * Only perm_usrgrpbizrole_layout counts as the user-group-first layout; every other form id,
     * including null, returns true.
     */
    private boolean busiRoleAssignUsrGrp(String billFormId) {
        if(Objects.equals("perm_usrgrpbizrole_layout", billFormId)){
            return false;
        }
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Cancelling first suppresses the default hyperlink handling on every path, including
            // the early returns and a caught exception.
            args.setCancel(true);
            ListView listView = (ListView) this.getView();
            if(null == listView){
                return;
            }

            String billFormId = listView.getBillFormId();
            if(StringUtils.isEmpty(billFormId)){
                return;
            }

            HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
            if(null == hyperLinkClickEvent){
                return;
            }

            // Assumes the event is a BillListHyperLinkClickEvent; a failing cast, like any other
            // exception here, is only logged as a warning.
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) hyperLinkClickEvent;
            String fieldName = billListHyperLinkClickEvent.getFieldName();
            if(StringUtils.isEmpty(fieldName)){
                return;
            }

            ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
            if(null == currentRow){
                return;
            }

            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            if(null == primaryKeyValue){
                return;
            }
            // Loads the relation row by its primary key from perm_usrgrpbusirole, reading only the
            // id and number of both sides.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_usrgrpbusirole", "bizrole_id, bizrole.number, usergroup_id, usergroup.number");
            if(null == dyn){
                return;
            }
            switch (billFormId) {
                // On perm_bizroleusrgrp_layout only a click on the bizrole_number column opens a
                // page; on perm_usrgrpbizrole_layout any hyperlink column opens the user-group
                // page; other layouts do nothing.
                case "perm_bizroleusrgrp_layout":
                    if (Objects.equals("bizrole_number", fieldName)) {
                        String bizRoleId = dyn.getString("bizrole_id");
                        String bizRoleNumber = dyn.getString("bizrole.number");
                        this.showBusiRoleAssignUsrGrpPage(args, bizRoleId, bizRoleNumber, billFormId);
                    }
                    break;
                case "perm_usrgrpbizrole_layout":
                    String usrGrpId = dyn.getString("usergroup_id");
                    String usrGrpNum = dyn.getString("usergroup.number");
                    this.showUsrGrpAssignBusiRolePage(args, usrGrpId, usrGrpNum);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.warn("UsrGrpBusiRoleListPlugin.billListHyperLinkClick error. ", e);
        }
    }

    private void showUsrGrpAssignBusiRolePage(HyperLinkClickArgs args , String paramUsrGrpId, String paramUsrGrpNum) {
        // A non-numeric id throws NumberFormatException here, which the caller catches and logs.
        Long usrGrpIdL = Long.valueOf(paramUsrGrpId);
        String formId = "perm_usrgrpassignbizrole";
        String pageId = getView().getParentView().getPageId();
        // The page id combines the parent view's page id, the form id and the group id, e.g.
        // P1|perm_usrgrpassignbizrole|42, so each user group gets one tab under a parent; if that
        // tab is already open, the user is redirected to it instead of opening another.
        String newPageId = pageId + "|" + formId + "|" + usrGrpIdL;
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setPageId(newPageId);
        fsp.setCaption(ResManager.loadKDString("分配业务角色", "UserGroupListNewPlugin_11", "bos-permission-formplugin"));
        fsp.setCustomParam("usrgrpid", usrGrpIdL);
        String opKey = "assignbizrole";
        // If the mutex for this user group and operation cannot be taken, a message is shown and
        // the page opens read-only; otherwise it opens for editing.
        boolean require = PermCommonUtil.requireOneMutex(paramUsrGrpId, paramUsrGrpNum, opKey, "bos_usrgrp", opKey, true, "default");
        if (require){
            fsp.setStatus(OperationStatus.EDIT);
        } else {
            this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
            fsp.setStatus(OperationStatus.VIEW);
        }
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(formId);

        getView().showForm(fsp);
    }

    private void showBusiRoleAssignUsrGrpPage(HyperLinkClickArgs args, String bizRoleId, String bizRoleNumber, String billFormId) {
        String formId = "perm_bizroleassignusrgrp";
        // This page id uses a different order and separator from the user-group page, e.g.
        // 42-perm_bizroleassignusrgrp-P1 for role 42 under parent page P1.
        String newPageId = bizRoleId + "-" + formId + "-" + this.getView().getParentView().getPageId();
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setPageId(newPageId);
        // The edit or view status is chosen only when getView also finds no page with this id; the
        // mutex outcome decides it, as for user groups.
        IFormView fv = this.getView().getView(newPageId);
        if (fv == null) {
            String opkey = "donothing_bizroleassignusrgrp";
            boolean require = PermCommonUtil.requireOneMutex(bizRoleId, bizRoleNumber, opkey, "perm_busirole", opkey,  true, "default");
            if (!require){
                this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                fsp.setStatus(OperationStatus.VIEW);
            } else {

                fsp.setStatus(OperationStatus.EDIT);
            }
        }
        fsp.setFormId(formId);
        fsp.setCaption(ResManager.loadKDString("分配用户组", "BusiRoleListPlugin_2", "bos-permission-formplugin"));
        // All custom params of this list, including the special-user flag, are copied first so
        // that the id and FromList values put after them override any entries with the same name.
        fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        fsp.getCustomParams().put("id", Long.valueOf(bizRoleId));
        fsp.getCustomParams().put("FromList", "true");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }
}
