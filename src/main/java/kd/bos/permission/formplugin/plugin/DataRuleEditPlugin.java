/*
 * Backs the edit form of a data rule: an entity field picks the target business object, a filter
 * grid builds conditions on that object's fields, and on save the grid's condition is stored as
 * JSON in the rule property. initFilterGridData builds the grid's columns from the entity's
 * metadata, and refreshFilterGrid loads the stored rule JSON back into the grid. Both run during
 * binding and again whenever the entity changes. The page cache key preRuleStrPgCache holds the
 * rule text as last loaded in edit status or last saved. Enable and disable are refused until the
 * current rule matches it and the model has no unsaved changes.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7CloseCallBackEvent;
import kd.bos.form.control.events.FilterGridF7CloseCallBackListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.common.factory.PermCommonServiceFactory;
import kd.bos.permission.common.service.PermCommonService;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.util.PermFilterConditionUtil;
import kd.bos.util.StringUtils;

public class DataRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, FilterGridF7CloseCallBackListener {

	private static final Log logger = LogFactory.getLog(DataRuleEditPlugin.class);
	/**
	 * Control and property keys shared by every method below; lookups with them cast the control
	 * straight to BasedataEdit or FilterGrid.
	 */
	private static final String FILTERGRID_KEY = "filtergridap";
    private static final String PROP_ENTITY = "entity";
    private static final String PROP_RULE = "rule";
    private static final String BAR_SAVE = "bar_save";

    @Override
    public void registerListener(EventObject e) {
        // This plugin is both listener objects, so beforeF7Select and filterGridF7CloseCallBack
        // fire only after this registration has run.
        super.registerListener(e);
        BasedataEdit entBdEdit = (BasedataEdit) this.getControl(PROP_ENTITY);
        entBdEdit.addBeforeF7SelectListener(this);
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRID_KEY);
        filterGrid.addFilterGridF7CloseCallBackListeners(this);
    }
    
    @Override
	public void filterGridF7CloseCallBack(FilterGridF7CloseCallBackEvent filterGridF7CloseCallBackEvent) {
    	//初始化过滤面板
		this.initFilterGridData();
	}

	@Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    	// Hands the localized caption text and the event to a shared helper before the entity
    	// picker opens.
    	PermFormCommonUtil.entF7ChangeF7Caption(PROP_ENTITY, ResManager.loadKDString("业务对象", "DataRuleEditPlugin_0", "bos-permission-formplugin", new Object[0]), evt);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The entity field is always locked after loading an existing rule; afterCreateNewData
        // below may unlock it for new rules.
        super.afterLoadData(e);
        this.getView().setEnable(Boolean.FALSE, new String[] {PROP_ENTITY});
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.VIEW)) {
        	PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
        }else if(status.equals(OperationStatus.EDIT)) {
        	PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
        	// Baseline for the enable/disable check; String.valueOf turns a missing rule into the
        	// text "null" rather than a null.
        	this.getPageCache().put("preRuleStrPgCache", String.valueOf(this.getModel().getValue(PROP_RULE)));
        }else if(status.equals(OperationStatus.ADDNEW)) {
        	PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Columns must exist before afterBindData pushes the stored rule into the grid.
        super.beforeBindData(e);
        this.initFilterGridData();
    }
    
    /**
     * Reads the entity's primary key as the entity number, loads its metadata and builds the
     * filter columns from it. Custom compare types are added, unwanted columns are removed, and
     * the result is set on the grid together with the entity number.
     */
    private void initFilterGridData() {
    	//初始化过滤面板
    	DynamicObject entityObj = (DynamicObject) this.getModel().getValue(PROP_ENTITY);
    	// No entity yet, as for a new rule opened without a preset entity: the grid is left
    	// untouched.
    	if(entityObj == null) {
    		return;
    	}
    	String entityNum =(String)((DynamicObject) this.getModel().getValue(PROP_ENTITY)).getPkValue();
    	MainEntityType entityType;
    	try {
            entityType = EntityMetadataCache.getDataEntityType(entityNum);
        }catch (Exception ex) {
        	logger.warn(ex);
        	String errorInfo = ResManager.loadKDString("当前表单(%s)元数据信息不完整，可能已被不当删除，无法加载。", "DataRuleEditPlugin_1", "bos-permission-formplugin", new Object[]{entityNum});
        	this.getView().showErrorNotification(errorInfo);
        	this.getView().setVisible(Boolean.FALSE, new String[] {BAR_SAVE,FILTERGRID_KEY});
        	return;
        }
        final FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRID_KEY);
        // 获取当前单据所有过滤列
		GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
		// Multi-select basedata fields are included among the columns.
		getFilterFieldsParameter.setNeedMulBasedataField(true);
		final PermCommonService service = PermCommonServiceFactory.getService(PermCommonService.class);
		// Runs before createFilterColumns, which reads the same parameter object.
		service.addCustomCompareType(filterGrid, getFilterFieldsParameter);// 添加自定义比较类型
		List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
		// 去掉不期望的过滤字段
		PermCommonUtil.removeExtraColumn(filterColumns, entityType);
		filterGrid.setFilterColumns(filterColumns);
        // 给过滤器设置EntityId
		filterGrid.setEntityNumber(entityNum);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.refreshFilterGrid();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String prevFocusEntNum=(String) getView().getFormShowParameter().getCustomParam("formShowCustomParam_entityNum");
        String prevFocusEntAppId=(String) getView().getFormShowParameter().getCustomParam("formShowCustomParam_appId");
        if(StringUtils.isNotEmpty(prevFocusEntNum)) {
        	this.getModel().setValue(PROP_ENTITY, prevFocusEntNum);
        	this.getModel().setValue("bizapp", prevFocusEntAppId);
            this.getView().setEnable(Boolean.FALSE, new String[] {PROP_ENTITY});
        }else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    	    // A missing parameter becomes the text "null" through String.valueOf, which is what
    	    // the checks below compare against.
    	    String entityNum =String.valueOf(customParams.get("DataRule_entityNum"));
    	    String treeSelected =String.valueOf(customParams.get("DataRule_treeSelected"));
        	if(entityNum!=null && !entityNum.equals("null")){
        		this.getModel().setValue(PROP_ENTITY, entityNum);
        		this.getView().setEnable(Boolean.FALSE, new String[]{"entity"});
        	}else if(treeSelected!=null && !treeSelected.equals("null")) {
        		this.getModel().setValue(PROP_ENTITY, treeSelected);
        		this.getView().setEnable(Boolean.FALSE, new String[]{"entity"});
        	}else {
        		this.getView().setEnable(Boolean.TRUE, new String[]{"entity"});
        		PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
        	}
        }
    }
    
    /**
     * 清空过滤面板 
     */
    protected void clearDataPermFilterGrid() {
        // The grid receives an empty condition and then null before its view refresh;
        // propertyChanged calls this before rebuilding columns for a new entity.
        final FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRID_KEY);
    	FilterCondition filterCondition = new FilterCondition();
    	filterGrid.SetValue(filterCondition);
    	filterCondition = null;
    	filterGrid.SetValue(filterCondition);
    	this.getView().updateView(FILTERGRID_KEY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final String propName = e.getProperty().getName();
        if(PROP_ENTITY.equals(propName)) {
        	this.clearDataPermFilterGrid();
    		this.initFilterGridData();
        	this.refreshFilterGrid();
        	if(newValue !=null) {
        		PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
        	}else {
        		PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
        	}
        }
    }
    
    /**
     * Parses the rule JSON into a FilterCondition and sets it on the grid. An empty rule leaves
     * the grid's condition as is, but the view is still refreshed whenever an entity is set.
     */
    private void refreshFilterGrid() {
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue(PROP_ENTITY);
        if(entityObj == null) {
    		return;
    	}
	    String entityNum =(String)((DynamicObject) this.getModel().getValue(PROP_ENTITY)).getPkValue();
    	final FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRID_KEY);
    	filterGrid.setEntityNumber(entityNum);
        String ruleStr = (String)this.getModel().getValue(PROP_RULE);
        if (StringUtils.isNotEmpty(ruleStr)) {
        	FilterCondition fc = SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
        	filterGrid.SetValue(fc);
        }
        this.getView().updateView(FILTERGRID_KEY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (!(e.getSource() instanceof AbstractOperate)) {
            return;
        }
        final AbstractOperate op =(AbstractOperate) e.getSource();
        final String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
        	// Without an entity, save is refused with the configure-rule message; the entity's
        	// primary key is the entity number used for the metadata lookup.
        	DynamicObject entityObj = (DynamicObject) this.getModel().getValue(PROP_ENTITY);
        	if(entityObj == null) {
        		e.setCancel(true);
        		String errorInfo = ResManager.loadKDString("请配置规则。", "DataRuleEditPlugin_2", "bos-permission-formplugin", new Object[0]);
        		e.setCancelMessage(errorInfo);
        		this.getView().showTipNotification(errorInfo);
        		return;
        	}
        	String entityNum =(String)entityObj.getPkValue();
            final FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRID_KEY);
            FilterCondition fc=filterGrid.getFilterGridState().getFilterCondition();
            boolean canSave=false;
            if(fc!=null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
            	String ruleStr = SerializationUtils.toJsonString(fc);
            	if(StringUtils.isNotEmpty(ruleStr)) {
            		this.getModel().setValue(PROP_RULE, ruleStr);
            		canSave =true;
            	}
            }
            if(!canSave) {
        		// Cancelling does not return here; the metadata lookup and validation below still
        		// run with the same fc.
        		e.setCancel(true);
        		String errorInfo = ResManager.loadKDString("请配置规则。", "DataRuleEditPlugin_2", "bos-permission-formplugin", new Object[0]);
            	e.setCancelMessage(errorInfo);
            	this.getView().showTipNotification(errorInfo);
            }
            MainEntityType entityType;
            try {
	            entityType = EntityMetadataCache.getDataEntityType(entityNum);
            }catch (Exception ex) {
            	logger.warn(ex);
            	String errorInfo = ResManager.loadKDString("当前表单(%s)元数据信息不完整，可能已被不当删除，无法加载。", "DataRuleEditPlugin_1", "bos-permission-formplugin", new Object[]{entityNum});
            	e.setCancel(true);
            	e.setCancelMessage(errorInfo);
            	this.getView().showErrorNotification(errorInfo);
            	return;
            }
			// Checks the grid's condition against the entity's metadata through a shared helper.
			PermCommonUtil.validateFilterCondition(entityType, fc, true);
        }else if("disable".equals(operateKey)||"enable".equals(operateKey)) {
        	String preRuleStrPgCache=this.getPageCache().get("preRuleStrPgCache");
        	// Defaults to the model's rule text and is replaced by the grid's JSON whenever the
        	// grid holds filter rows.
        	String curRuleStr = String.valueOf(this.getModel().getValue(PROP_RULE));
    		final FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRID_KEY);
            FilterCondition fc=filterGrid.getFilterGridState().getFilterCondition();
            if(fc!=null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
            	curRuleStr = SerializationUtils.toJsonString(fc);
            }
            boolean dataChanged=this.getModel().getDataChanged();
            // Example: an existing rule is opened in edit status and a filter row is added without
            // saving. The grid JSON then differs from the cached baseline, so the operation is
            // cancelled with "save first".
            if(PermFilterConditionUtil.compareFilterCondition(preRuleStrPgCache, curRuleStr) && !dataChanged ) {
            	return;
            }else {
            	String please_save_first = ResManager.loadKDString("请先保存单据。", "DataRuleEditPlugin_3", "bos-permission-formplugin", new Object[0]);
            	e.setCancel(true);
            	e.setCancelMessage(please_save_first);
            	this.getView().showTipNotification(please_save_first);
            	return;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if (!(e.getSource() instanceof AbstractOperate)) {
            return;
        }
        final AbstractOperate op =(AbstractOperate) e.getSource();
        final String operateKey = op.getOperateKey();
        final OperationResult operationResult = e.getOperationResult();
        if (null == operationResult || !operationResult.isSuccess() || !"save".equals(operateKey)) {
            return;
        }

        this.getView().setEnable(Boolean.FALSE, new String[] {PROP_ENTITY});
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue(PROP_ENTITY);
        if(entityObj == null) {
    		return;
    	}
    	//保存之前过滤规则记缓存
        this.getPageCache().put("preRuleStrPgCache", String.valueOf(this.getModel().getValue(PROP_RULE)));
    }

}
