/*
 * Edits a business role: common roles, organisation or other dimension objects, and granted and
 * forbidden function permissions are kept in entry grids and trees and saved as one perm_bizrole
 * record. On load or on a new record, the plugin fills the page cache, builds the full permission
 * trees, restores the entries from the stored record and then builds the role's own trees. After
 * the framework's save operation succeeds, saveBizRole rebuilds the record from model values and
 * replaces the stored copy inside one transaction. It then refreshes licences and caches for users
 * who already hold the role and writes an operation log, and the form reloads from the database.
 * Selection dialogs leave out items already in the entries, and only super users or administrators
 * may open the form.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

@Deprecated
public class BizRoleEditPlugin  extends BusiRoleEditPlugin implements preOpenPermFormCheck {
	
    protected  final static boolean isNewBizRoleForm = false;		//是否使用新的权限配置页面

	/**
	 * Model field that receives the saved role's primary key, as a string from loadBizRoleFromDB
	 * or as the key object after saveBizRole.
	 */
	public static final String BIZROLEID="bizroleid";
	
	private static final Log logger = LogFactory.getLog(BizRoleEditPlugin.class);
	/**
	 * Entity number used to load, create and delete the stored role, and also as the object key in
	 * operation logs and for resolving the current app id.
	 */
	public static final String BIZOBJID = "perm_bizrole";
	
    @Override
    public void registerListener(EventObject e) {
        // The parent registers its listeners first, so the F7 hooks below are added to controls
        // the parent has already wired.
        super.registerListener(e);
        addListener();
         
        MulBasedataEdit roleHelp = (MulBasedataEdit) getView().getControl("rolef7");
        // Both exclusion lists are filled once, here, from the entry rows present when listeners
        // are registered, and the lambdas below capture these same list objects.
        final List<Object> roleIdList = new ArrayList<>(10);
        EntryGrid entryGrid = (EntryGrid) getView().getControl("role_entry");
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] roles = entryData.getDataEntitys();
        for (DynamicObject role : roles) {
        	roleIdList.add(role.get("role_visible_id"));
        }
        MulBasedataEdit orgHelp = (MulBasedataEdit) getView().getControl("orgf7");
        final List<Object> orgIdList = new ArrayList<>(10);
        EntryGrid eg = (EntryGrid) getView().getControl("org_entry");
        EntryData ed = eg.getEntryData();
        DynamicObject[] orgs = ed.getDataEntitys();
        for (DynamicObject org : orgs) {
        	orgIdList.add(org.get("org_visible_id"));
        }
        
        // Runs before the common-role picker opens. It always hides roles already in role_entry,
        // then narrows the list by a serialized QFilter from the page cache if one is there, or
        // else by a JSON list of role ids.
        roleHelp.addBeforeF7SelectListener(new BeforeF7SelectListener() {
        	
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
            	FormShowParameter showParam = evt.getFormShowParameter();
            	// Passes the form's own custom parameters on to the picker, so the list page sees
            	// the same context this form was opened with.
            	showParam.setCustomParams(getView().getFormShowParameter().getCustomParams());
            	evt.getCustomQFilters().add(new QFilter("id", "not in",roleIdList));
            	//页面缓存中有角色过滤条件时，按其限定可选角色
            	List<QFilter> filterList = new ArrayList<QFilter>();
            	// The serialized filter takes priority: when it is present, the id-list cache key
            	// below is never read.
            	String roleQFilterCache = getPageCache().get("CustomQFilter_RoleIds");
            	if(StringUtils.isNotEmpty(roleQFilterCache)){
            		QFilter roleQFilter=QFilter.fromSerializedString(roleQFilterCache);
            		filterList.add(roleQFilter);
            		((ListShowParameter) showParam).setListFilterParameter(new ListFilterParameter(filterList, null));
            		// Returning here keeps the id-list branch from replacing the list filter
            		// parameter that was just set.
            		return;
            	}
            	String customRoleIds = getPageCache().get("CustomFilter_RoleIds");
            	if(StringUtils.isNotEmpty(customRoleIds)){
            		@SuppressWarnings("unchecked")
					List<String> strRoleIdList = (List<String>)SerializationUtils.fromJsonString(customRoleIds, List.class);
            		if(!CollectionUtils.isEmpty(strRoleIdList)){
            			filterList.add(new QFilter("id","in",strRoleIdList));
                		((ListShowParameter) showParam).setListFilterParameter(new ListFilterParameter(filterList, null));
                		return;
            		}
            	}
            }
        });
        
        // Organisation picker: hides organisations whose ids were in org_entry when this listener
        // was registered.
        orgHelp.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", orgIdList)));
    }

    /**
     * Wires the function-permission tree helpers, toolbar, tab, buttons, grid and organisation F7
     * together; each add or remove button checks its tree for a selection first and records a data
     * change before editing the tree.
     */
    private void addListener() {
    	allFuncPermTreeUtil.initListener();
    	funcPermTreeUtil.initListener();
    	disAllFuncPermTreeUtil.initListener();
        disFuncPermTreeUtil.initListener();
    	
        Toolbar mainToolBar = getControl("tbmain");
        mainToolBar.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("baritem_assignuser".equals(itemKey)) {
                	showAssignUserForm("baritem_assignuser");
                } 
            }
        });
        
        Tab tab = getControl("tabcontrol");
        tab.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                if ("tabpage_commonrole".equals(itemKey) && "add_role".equals(operationKey)) {
                	// The value is cleared inside beginInit/endInit so that no propertyChanged
                	// event fires, and the picker then opens with nothing selected.
                	getModel().beginInit();
                	getModel().setValue("rolef7",null);
                	getModel().endInit();
                	MulBasedataEdit roleF7 = (MulBasedataEdit) getView().getControl("rolef7");
                	roleF7.click();
                } 
            }
        });
        
        Toolbar orgToolbar = getControl("toolbar_org");
        orgToolbar.addItemClickListener(new ItemClickListener() {
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if ("add_org".equals(itemKey)){
					// Organisation dimensions use the F7 field, whose selection arrives through
					// propertyChanged. Other dimension types open a multi-select list of
					// curCtrlTypeEntNum instead, and its result comes back under the callback key
					// closeCallBack_dimObj_Help.
					if(isOrgCtrlType){
						MulBasedataEdit orgF7 = (MulBasedataEdit) getView().getControl("orgf7");
						orgF7.setIsOrgBaseAdmin(true);
						getModel().beginInit();
						getModel().setValue("orgf7",null);
						getModel().endInit();
						orgF7.click();
					}else{
						ListShowParameter lsp = ShowFormHelper.createShowListForm(
								// 列表使用的业务对象ID
								 curCtrlTypeEntNum// businessObjectId
								// supportMulti
								, true
								// control Type
								, 0);
						// The callback key lets the close-callback handler tell this dialog apart
						// from other child forms that return to the same plugin.
						lsp.setCloseCallBack(new CloseCallBack(BizRoleEditPlugin.this, "closeCallBack_dimObj_Help"));
						List<QFilter> rangeFilterList = getCtrlTypeFilter();
						if(rangeFilterList != null && rangeFilterList.size() > 0){
							lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
						}
						
						//排除分录中已添加的维度对象
						EntryGrid eg = (EntryGrid) getView().getControl("org_entry");
				        EntryData ed = eg.getEntryData();
				        DynamicObject[] dims = ed.getDataEntitys();
				        List<Object> dimIdList = new ArrayList<>(8);
				        for (DynamicObject dim : dims) {
				        	dimIdList.add(dim.get("dim_num_id"));
				        }
				        // Adds the ids already in org_entry (dim_num_id) to whatever filters the
				        // list already holds, including any range filters set just above, so
				        // chosen objects cannot be picked twice.
				        List<QFilter> qFilters=lsp.getListFilterParameter().getQFilters();
				        qFilters.add(new QFilter("id", "not in", dimIdList));
				        lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
						lsp.setCaption(ctrlTypeName);
						getView().showForm(lsp);
					}
				}
			}
		});

        Button addFuncPerm = getControl("addfuncperm");
        addFuncPerm.addClickListener(new ClickListener() {

            public void click(EventObject evt) {
                // Adding to the granted tree depends on the selected node in the full tree, while
                // removing below depends on the checked nodes in the role's tree.
                List<Map<String, Object>> selectedNodes = allFuncPermTree.getTreeState().getSelectedNodes();
                if (selectedNodes.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中节点。", "BizRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                    return;
                }

                // Marks the form dirty before the tree changes, so leaving the page warns even
                // though the tree edit does not touch a model field.
                recordDataChangeFlag();
                funcPermTreeUtil.addFuncPermNode(null);
            }
        });

        Button delFuncPerm = getControl("delfuncperm");
        delFuncPerm.addClickListener(new ClickListener() {

            public void click(EventObject evt) {
                // Removal passes every checked node of the role tree to the helper, which may
                // remove several branches in one call.
                List<Map<String, Object>> checkedNodes = roleFuncPermTree.getTreeState().getCheckedNodes();
                if (checkedNodes.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中节点。", "BizRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                recordDataChangeFlag();
                funcPermTreeUtil.removeFuncPermNode(checkedNodes);
            }
        });

        // The forbidden-permission pair mirrors the granted pair but works on the forbid trees
        // through disFuncPermTreeUtil.
        Button addFuncPermForbid = getControl("addfuncpermforbid");
        addFuncPermForbid.addClickListener(new ClickListener() {

            public void click(EventObject evt) {
                List<Map<String, Object>> selectedNodes = allFuncPermTreeForbid.getTreeState().getSelectedNodes();
                if (selectedNodes.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中节点。", "BizRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                    return;
                }

                recordDataChangeFlag();
                disFuncPermTreeUtil.addFuncPermNode(null);
            }
        });

        Button delFuncPermForbid = getControl("delfuncpermforbid");
        delFuncPermForbid.addClickListener(new ClickListener() {

            public void click(EventObject evt) {
                List<Map<String, Object>> checkedNodes = roleFuncPermTreeForbid.getTreeState().getCheckedNodes();
                if (checkedNodes.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中节点。", "BizRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                recordDataChangeFlag();
                disFuncPermTreeUtil.removeFuncPermNode(checkedNodes);
            }
        });
        
        EntryGrid commonRole = getControl("role_entry");
        commonRole.addCellClickListener(new CellClickListener() {
        	
        	@Override
        	public void cellDoubleClick(CellClickEvent e) {
        		String fieldKey = e.getFieldKey();
        		if ("isenable".equals(fieldKey)) {
        			int row = e.getRow();
            		// Clicking or double-clicking the enable column of a row whose common role is
            		// itself disabled shows a tip only. The cell was already locked for that row
            		// in loadBizRoleCommonRole.
            		DynamicObject role = (DynamicObject) getModel().getValue("role", row);
            		boolean isEnable = role.getBoolean("enable");
            		if(!isEnable) {
            			getView().showTipNotification(ResManager.loadKDString("该通用角色已禁用。", "BizRoleEditPlugin_1", "bos-permission-formplugin", new Object[0]));
            		}
        		}
        	}
        	
			@Override
			public void cellClick(CellClickEvent e) {
				String fieldKey = e.getFieldKey();
        		if ("isenable".equals(fieldKey)) {
        			int row = e.getRow();
            		DynamicObject role = (DynamicObject) getModel().getValue("role", row);
            		boolean isEnable = role.getBoolean("enable");
            		if(!isEnable) {
            			getView().showTipNotification(ResManager.loadKDString("该通用角色已禁用。", "BizRoleEditPlugin_1", "bos-permission-formplugin", new Object[0]));
            		}
        		}
			}
        });
        
        
        MulBasedataEdit orgF7 = (MulBasedataEdit) getView().getControl("orgf7");
        orgF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
        	
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				// Sets the dimension name as the picker caption and applies the control-type range
				// filters when there are any; this runs in addition to the id exclusion listener
				// added in registerListener.
				e.getFormShowParameter().setCaption(ctrlTypeName);
				List<QFilter> rangeFilterList = getCtrlTypeFilter();
				if(!CollectionUtils.isEmpty(rangeFilterList)){
					((ListShowParameter)e.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
				}
			}
        	
        });
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Only the save operation is handled. The first successful primary key is the role id, and
        // the permission data is written by saveBizRole after the framework has saved the main
        // record.
        switch (operateKey) {
			case "save":
				if (evt.getOperationResult().isSuccess()) {
	                String bizRoleId = evt.getOperationResult().getSuccessPkIds().get(0).toString();
	                if (!saveBizRole(bizRoleId)) {
	                	break;
	                }
					// Reloads entries and trees from the database after the save, so the form
					// shows what was stored; resetting the dirty flag then stops the reload from
					// counting as an unsaved edit.
					loadBizRoleFromDB(bizRoleId);
					getModel().setDataChanged(false);
				}
				break;
		}
    }
    
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        //加载权限项和主体信息到缓存
        loadSomeInfoToPageCache();

        //初始化所有权限项
        initAllFuncPermTree();

        // With a single-organisation control type the organisation entry and its buttons are
        // disabled and hidden, because the one organisation cannot be changed.
        if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
            getView().setEnable(Boolean.FALSE, new String[]{"org_entry", "add_org", "del_org"});
            getView().setVisible(Boolean.FALSE, new String[]{"advconap4", "add_org", "del_org"});
        }

        // A new record only defaults usertype to "1". Edit and view both reload the stored role by
        // the entity's Long primary key, so the cast assumes a Long key.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            getModel().setValue("usertype", "1");
            getView().updateView("usertype");
        } else if (OperationStatus.EDIT.equals(status) | OperationStatus.VIEW.equals(status)) {
            String bizRoleId = ((Long) getModel().getDataEntity().getPkValue()).toString();
            loadBizRoleFromDB(bizRoleId);
        }
        // The role's own trees are built after loadBizRoleFromDB, so they can show the permissions
        // it loaded into the tree helpers.
        iniBizRoleFuncPermTree();

        setFuncPermTreeVisiable();
        //设置父页面信息到缓存
        setParentViewIdToCache();
        // Loading writes model values, so the dirty flag is cleared last so that a freshly opened
        // form is not seen as changed.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	// Records created by an import skip all form setup, since no view work is needed for them.
    	if(((IBillModel)getView().getModel()).isFromImport()){
    		return;
    	}
        //加载权限项和主体信息到缓存
        loadSomeInfoToPageCache();

        //初始化所有权限项
        initAllFuncPermTree();

        //单组织时锁定组织分录，新增时默认取根组织
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
        // Single-organisation mode locks the organisation entry just as afterLoadData does.
        if (isSingleOrg) {
        	getView().setEnable(Boolean.FALSE, new String[] { "org_entry", "add_org", "del_org" });
        	getView().setVisible(Boolean.FALSE, new String[] { "advconap4", "add_org", "del_org"});
        }
        
        OperationStatus status = getView().getFormShowParameter().getStatus();

        if (OperationStatus.ADDNEW.equals(status)) {
            getModel().setValue("usertype", "1");
            getView().updateView("usertype");

            // A new single-organisation role gets one org_entry row for the root organisation,
            // without sub-organisations, because the user cannot add one by hand.
            if (isSingleOrg) {
            	int rowIndex = getModel().createNewEntryRow("org_entry");
        	    Long orgId = OrgUnitServiceHelper.getRootOrgId();
                getModel().setValue("dimentitynum", curCtrlTypeEntNum, rowIndex);
        		getModel().setValue(dimFieldKey, orgId, rowIndex);
        		getModel().setValue("isincludesuborg_visible", Boolean.FALSE, rowIndex);
            }
        } else if (OperationStatus.EDIT.equals(status) | OperationStatus.VIEW.equals(status)) {
            String bizRoleId = ((Long) getModel().getDataEntity().getPkValue()).toString();
            loadBizRoleFromDB(bizRoleId);
        }
        // Unlike afterLoadData, this path does not clear the dirty flag at the end.
        iniBizRoleFuncPermTree();

        setFuncPermTreeVisiable();
        //设置父页面信息到缓存
        setParentViewIdToCache();
    }


    private void initAllFuncPermTree() {
        // Both full trees (granted and forbidden) are built with the same argument, true, before
        // any role-specific data is loaded.
        allFuncPermTreeUtil.initTree(true);
        disAllFuncPermTreeUtil.initTree(true);
    }

    private void loadBizRoleFromDB(String bizRoleId) {
        // The key is written to the model first, then the common roles and dimension objects are
        // rebuilt from the stored record. The two trees read the granted and forbidden permissions
        // from their own tables.
        DynamicObject bizRole = BusinessDataServiceHelper.loadSingle(Long.parseLong(bizRoleId), BIZOBJID);
        getModel().setValue(BIZROLEID,bizRoleId);
        loadBizRoleCommonRole(bizRole);
        loadBizRoleOrg(bizRole);
        funcPermTreeUtil.loadBizRolePermFromDB(bizRoleId,"T_PERM_BizRolePerm");
        disFuncPermTreeUtil.loadBizRolePermFromDB(bizRoleId,"T_PERM_BizRoleDisPerm");
    }

    private void loadBizRoleOrg(DynamicObject bizRole) {
    	// The entry is always cleared first, so a stored role with no dimension objects leaves an
    	// empty grid rather than the old rows.
    	getModel().deleteEntryData("org_entry");
    	DynamicObjectCollection dimObjs = bizRole.getDynamicObjectCollection("bizroleorg");
    	if(dimObjs == null || dimObjs.isEmpty()){
    		return;
    	}
    	// All rows are created in one batch, so row index i matches element i of the stored
    	// collection.
    	getModel().batchCreateNewEntryRow("org_entry", dimObjs.size());
    	for (int index = 0;index < dimObjs.size();index++) {
    		DynamicObject entry = dimObjs.get(index);
    		getModel().setValue("dimentitynum", curCtrlTypeEntNum, index);
    		getModel().setValue(dimFieldKey,entry.get("org_id"), index);
    		if(isOrgCtrlType){
    			getModel().setValue("isincludesuborg_visible",entry.get("isincludesuborg"), index);
    		}else{
    			// For non-organisation dimensions dim_name receives the same id as the dimension
    			// field, so the name column resolves from the id.
    			getModel().setValue("dim_name",entry.get("org_id"), index);
    		}
    	}
    	getView().updateView("org_entry");
	}
    
    private void loadBizRoleCommonRole(DynamicObject bizRole) {
    	getModel().deleteEntryData("role_entry");
    	DynamicObjectCollection roleCol = bizRole.getDynamicObjectCollection("bizrolecomrole");
    	// The grid is emptied before this check, so a role without common roles shows an empty
    	// grid.
    	if(roleCol == null || roleCol.size() <= 0){
    		return;
    	}
    	for (int index = 0;index < roleCol.size();index++) {
    		DynamicObject entry = roleCol.get(index);
    		DynamicObject role = (DynamicObject) entry.get("role");
    		// Stored rows whose role reference no longer resolves are skipped, so grid rows may be
    		// fewer than stored rows.
    		if(role != null){
    			int row = getModel().createNewEntryRow("role_entry");
    			getModel().setValue("role_visible", role.getPkValue(), row);
    			getModel().setValue("isenable_visible", entry.get("isenable"), row);
    			// A disabled common role keeps its stored isenable value, but that cell is locked
    			// for its row.
    			if(!role.getBoolean("enable")){
    				getView().setEnable(false, row, new String[]{"isenable"});
    			}
    		}
		}
    	// One view refresh after all rows are added, rather than one per row.
    	getView().updateView("role_entry");
	}

    // 保存业务角色
    @Override
    protected boolean saveBizRole(String bizRoleId) {
    	String bizRoleNum = "";
    	// 获取当前的appId
    	String appId = AppHelper.getCurAppId(BIZOBJID, getView().getFormShowParameter().getAppId());
        // Everything inside runs in one required transaction. Any exception marks it for rollback,
        // which also undoes the delete of the old record.
        try(TXHandle h = TX.required()) {
          try {
        	
            DynamicObject bizRole = BusinessDataServiceHelper.newDynamicObject(BIZOBJID);
            //保存此时已赋权的用户
            List<Object[]> assignedUserList = new ArrayList<>();

            // An empty id means a new role, which starts with status C, enable "1" and the current
            // user and time as creator. An existing role keeps its stored status, enable flag and
            // creator fields and records the current user and time as modifier.
            if (StringUtils.isEmpty(bizRoleId)) {
                bizRole.set("status", "C");
                bizRole.set("enable", "1");
                bizRole.set("creator", RequestContext.get().getUserId());
                bizRole.set("createtime", TimeServiceHelper.now());
            } else {
                //新增无需查询人员 编辑需要(修改时用于清除用户权限，更新人员许可)
                 DynamicObject oldBizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, BIZOBJID);
                 // Users who hold this role are fetched before the old record is deleted, so their
                 // licences and caches can be updated after the new record is saved.
                 assignedUserList = getAssignedUserList(Long.parseLong(bizRoleId));
                bizRole.set("id", Long.parseLong(bizRoleId));
                bizRole.set("status", oldBizRole.get("status"));
                bizRole.set("enable", oldBizRole.get("enable"));
                bizRole.set("creator", oldBizRole.get("creator"));
                bizRole.set("createtime", oldBizRole.get("createtime"));
                bizRole.set("modifier", RequestContext.get().getUserId());
                bizRole.set("modifytime", TimeServiceHelper.now());
            }

            bizRole.set("number", getModel().getValue("number"));
    		bizRole.set("name", getModel().getValue("name"));
    		bizRole.set("usertype",getModel().getValue("usertype"));
    		bizRole.set("description", getModel().getValue("description"));
    		bizRoleNum = bizRole.getString("number");
    		
    		//设置通用角色
    		setCommonRole(bizRole);
    		//设置所属组织
    		setOrg(bizRole);

            // Editing works by deleting the old record and saving a new object with the same id,
            // so child collections are rewritten from the current grids.
            if(StringUtils.isNotEmpty(bizRoleId)){
                DeleteServiceHelper.delete(bizRole.getDataEntityType(), new Object[]{Long.parseLong(bizRoleId)});
            }
            //记录赋权用户id，用于清除缓存
            List<Long> assignedUserIdList = new ArrayList<>(10);
            // Saving assigns the primary key that the rest of the method reads through getPkValue.
            SaveServiceHelper.save(bizRole.getDataEntityType(), new Object[] { bizRole });
            
            // Licence groups are added only for users who already held the role, using each app id
            // and its entity list from the newly saved role.
            if(assignedUserList != null && !assignedUserList.isEmpty()){
                for(Object[] user : assignedUserList){
                    assignedUserIdList.add((Long)user[0]);
                }
                //更新人员许可
                Map<String, List<String>> appEntityMap = PermCommonUtil.getAppEntityByBizRole((Long)bizRole.getPkValue());
                // With no app-entity mapping for the role, no user licence is changed.
                if(appEntityMap != null && appEntityMap.size() > 0){
                    for(Long userId : assignedUserIdList){
                        LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userId, appEntityMap);
                    }
                }
            }
    	
            // Writing the id into the model would mark the form dirty, so the earlier flag is put
            // back afterwards.
            boolean isDataChange = getModel().getDataChanged();
            getModel().setValue(BIZROLEID,bizRole.getPkValue());
            getModel().setDataChanged(isDataChange);
            
            //后台清除用户权限缓存
            if(!CollectionUtils.isEmpty(assignedUserIdList) && PermCommonUtil.isEnableAuthorityChangeNotice()){
                // Failing to cancel cached form rights is only logged as a warning, so the save
                // still succeeds; the role data is already written.
                try {
                    FormConfigFactory.cancelShowFormRights(assignedUserIdList);
                } catch (Exception ex) {
                    logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
                }
            }
            // Related caches are cleared on every successful save, whether or not any user held
            // the role.
            clearRelatedCache();

            String bizRoleName = bizRole.getString("name");
            String roleId = bizRole.getString("id");

            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("业务角色保存", "BizRoleEditPlugin_4", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("业务角色：%1$s (id = %2$s, number = %3$s) 相关权限配置保存成功", "BizRoleEditPlugin_2", "bos-permission-formplugin");

            String[] opDescParam = {bizRoleName, roleId, bizRoleNum};
            // The same text is formatted here for the plain log description, while the language
            // bridge and opDescParam hold the same three values (name, id, number) for
            // multilingual display.
            String oldOpDescription = String.format(ResManager.loadKDString("业务角色：%1$s (id = %2$s, number = %3$s) 相关权限配置保存成功", "BizRoleEditPlugin_2", "bos-permission-formplugin"), bizRoleName, roleId, bizRoleNum);
            PermCommonUtil.addLog(null, null, BIZOBJID, bizRoleNum, "1", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, appId);
          } catch (Exception e1) {
            // Rolls back, shows an error, logs a failure entry with result "0" and returns false;
            // bizRoleNum is empty if the failure happened before the number was read.
            h.markRollback();
            logger.warn(e1.getMessage(), e1);
            getView().showErrorNotification(ResManager.loadKDString("保存失败。", "BizRoleEditPlugin_5", "bos-permission-formplugin", new Object[0]));
            
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("保存", "BizRoleEditPlugin_7", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("业务角色保存失败", "BizRoleEditPlugin_6", "bos-permission-formplugin");
            
            String[] opDescParam = null;
            String oldOpDescription = ResManager.loadKDString("业务角色保存失败", "BizRoleEditPlugin_6", "bos-permission-formplugin");
            PermCommonUtil.addLog(null, null, BIZOBJID, bizRoleNum, "0", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, appId);
            return false;
          }
        }
        return true;
    }
    
    private void setOrg(@SuppressWarnings("hiding") DynamicObject bizRole) {
    	// Builds one dimension row per org_entry grid row, in order: each row gets the dimension
    	// id and the control-type entity number, plus the sub-organisation flag only for
    	// organisation dimensions.
    	DynamicObjectCollection dimObjs = bizRole.getDynamicObjectCollection("bizroleorg");
		DynamicObjectType entryType = dimObjs.getDynamicObjectType();
		int size = getModel().getEntryRowCount("org_entry");
		for(int i = 0; i < size;i++){
			DynamicObject org = new DynamicObject(entryType);
			org.set("org",getModel().getValue(dimFieldKey,i));
			org.set("dimtype",curCtrlTypeEntNum);
			if(isOrgCtrlType){
				org.set("isincludesuborg", getModel().getValue("isincludesuborg_visible",i));
			}
			dimObjs.add(org);
		}
    }
    
    private void setCommonRole(@SuppressWarnings("hiding") DynamicObject bizRole) {
    	DynamicObjectCollection roleCol = bizRole.getDynamicObjectCollection("bizrolecomrole");
		DynamicObjectType entryType = roleCol.getDynamicObjectType();
		int size = getModel().getEntryRowCount("role_entry");
		// Adds one child row per role_entry grid row, using the role id from role_visible.
		for(int i = 0; i < size;i++){
			DynamicObject role = new DynamicObject(entryType);
			role.set("role",getModel().getValue("role_visible",i));
			roleCol.add(role);
		}
		// The granted and forbidden permission sets are written whether or not any common role is present.
		setBizRolePerm(bizRole);
		setBizRoleDisPerm(bizRole);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change set entry is read, so when one event carries several row changes
        // only the first new value is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        if ("orgf7".equals(propName)) {
        	if(newValue instanceof DynamicObjectCollection){
        		DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
            	// An empty selection adds no rows; a collection of three items adds three
            	// org_entry rows through fillDimObjList.
            	if (doc == null || doc.size() == 0) return;
            	int docSize = doc.size();
            	List<Object> orgIds = new ArrayList<>(docSize);
            	for (int index = 0; index < docSize; index++) {
                    DynamicObject curObj = (DynamicObject) doc.get(index);
                    // Each selected item's base-data id is turned into a string before the rows
                    // are filled.
                    orgIds.add(curObj.get("fbasedataid_id").toString());
                }
            	fillDimObjList(orgIds);
        	}
        }
    }

    @Override
    protected void fillDimObjList(Object dimObjInfos) {
        List<Object> selDimObjIds = null;
        // A List is used as it stands, a Map contributes its keys, and any other input is ignored.
        // For example, a map with the single key 101 creates one row with the dimension field and
        // dim_name both set to 101.
        if (dimObjInfos instanceof List) {
            selDimObjIds = (List) dimObjInfos;
        } else if (dimObjInfos instanceof Map) {
            // Map input comes from the dimension list dialog, so only that path also fills
            // dim_name.
            selDimObjIds = new ArrayList<>(((Map) dimObjInfos).keySet());
        } else {
            return;
        }
        int curIndex;
        if (selDimObjIds != null && selDimObjIds.size() > 0) {
            for (Object selDimObjId : selDimObjIds) {
                curIndex = getModel().createNewEntryRow("org_entry");
                getModel().setValue("dimentitynum", curCtrlTypeEntNum, curIndex);
                getModel().setValue(dimFieldKey, selDimObjId, curIndex);
                // Rows are appended without checking for duplicates, so excluding ids in the
                // pickers is what stops the same object from being added twice.
                if (dimObjInfos instanceof Map) {
                    getModel().setValue("dim_name", selDimObjId, curIndex);
                }
            }
        }
    }

    @Override
    protected void setDimVisible() {
        // Organisation columns and generic dimension columns are shown as two opposite sets, so
        // only one set is ever visible.
        getView().setVisible(isOrgCtrlType, new String[]{"org_visible", "org_name", "isincludesuborg_visible"});
        getView().setVisible(!isOrgCtrlType, new String[]{"dim_num", "dim_name"});
    }

    private String getDimType() {
        // Reads the dimension from the custom show parameter and falls back to bos_org when it is
        // missing or empty.
        String dimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (StringUtils.isEmpty(dimType)) return "bos_org";
        return dimType;
    }
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter formShowParameter = e.getFormShowParameter();
	    String formId = formShowParameter.getFormId();
	    // Only the perm_bizrole_edit form is checked, and other forms pass through with no change.
	    if (!"perm_bizrole_edit".equals(formId)) {
	    	return;
	    }
        // The shared pre-open check runs first. The user check below then cancels opening with a
        // message unless the current user is a super user or an administrator.
        preOpenPermForm(e);

        Long userId = Long.valueOf(RequestContext.get().getUserId());
	    if (PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId)) {
	    } else {	// 非超级管理员和管理员，不允许操作
		    e.setCancel(true);
		    e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "BizRoleEditPlugin_8", "bos-permission-formplugin", new Object[0]));
	    }
	}

}
