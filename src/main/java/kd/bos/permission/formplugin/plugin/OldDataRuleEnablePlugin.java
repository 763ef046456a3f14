/*
 * Backs the permission settings form that switches between old and new data rules, property
 * collapse and the role data rule new model, all kept in the single row with id 1 of
 * perm_olddataruleenable. afterCreateNewData loads that row, creating it if absent, and fills the
 * form. A toggle in propertyChanged is first rolled back and a confirm box is opened; the change
 * is made only in confirmCallBack after Yes, which saves the row, clears the permission cache,
 * notifies and logs. The upgrade button follows the same confirm-then-callback path and runs the
 * upgrade. preOpenForm admits only super users and admin users.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.UpgradeRoleDataRuleNewModelUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 @description:旧数据规则维护

 */
public class OldDataRuleEnablePlugin extends AbstractBasePlugIn implements preOpenPermFormCheck {


	//旧数据规则启用配置表id=1【只有1行】（动态表名：perm_olddataruleenable）
	public static final String OLDDATARULE_ENABLE_ENTTYPE = "perm_olddataruleenable";

	/**
	 * Resource project passed to every ResManager.loadKDString and MultiLangEnumBridge call so
	 * that the localized texts resolve.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	//控件key
	//启用旧数据规则字段标识
	private static final String PROP_ENABLE_OLDDATARULE = "enable_olddatarule";
	//启用新数据规则字段标识
	private static final String PROP_ENABLE_NEWDATARULE = "enable_newdatarule";
	//启用属性压缩字段标识
	private static final String PROP_ENABLE_PROPCOLLAPSE = "enable_propcollapse";
	//启用通用角色数据规则新模型字段标识
 	private static final String PROP_ENABLE_ROLEDR_NEWMODEL = "enable_roledr_newmodel";
	//升级按钮标识
	private static final String BTN_UPDATE = "btn_update";

	//用户测试开关按钮标识
	private static final String BTN_TEST = "buttonap_test";




	/**
	 * Registers both buttons so that click receives them; the checkboxes need no registration here
	 * because propertyChanged handles them.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		/**增加点击事件监听**/
		this.addClickListeners(BTN_UPDATE,BTN_TEST);
	}

	/**
	 * One handler for every confirm box on this form, told apart by callback id: the upgrade
	 * button, the test button, or the key of the toggled field.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		//确认框回调事件ID
		String callBackId = evt.getCallBackId();
		String customValue = evt.getCustomVaule();
		// The custom value holds the toggled field's new value as text; Boolean.valueOf maps
		// "true" (any case) to true and null or anything else to false, so the upgrade and test
		// confirms, which carry no such value, give false.
		Boolean newValue = Boolean.valueOf(customValue);
		if(StringUtils.isEmpty(callBackId)) {
			return;
		}
		MessageBoxResult result = evt.getResult();
		// Any result other than Yes, including Cancel, leaves everything unchanged, and for a
		// toggle the rollback already done in propertyChanged stands.
		if(!result.equals(MessageBoxResult.Yes)) {
			return;
		}

		if(BTN_UPDATE.equals(callBackId)) {
			//设置初始化失败
			StringBuilder processInfo = new StringBuilder();
			boolean upgrade = false;
			try {
				//执行角色数据规则配置表升级
				PermResult permResult = UpgradeRoleDataRuleNewModelUtil.upgrade(0);
				upgrade = permResult.isOk();
				processInfo.append(permResult.getMsg());
				showUpdateResult(upgrade,processInfo);
			}catch(Exception e) {
				StringBuilder newProcessInfo = processInfo.append(e.getMessage());
				showUpdateResult(upgrade,newProcessInfo);
			}
			return;
		}
		if(BTN_TEST.equals(callBackId)) {
			deleteTestData();
			return;
		}
		//从数据库中查询数据
		DynamicObject oldDataRuleEnableDObj = loadFromDB();
		if(oldDataRuleEnableDObj == null) {
			//新建
			oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(OLDDATARULE_ENABLE_ENTTYPE);
			oldDataRuleEnableDObj.set("id", 1L);
		} else {
			oldDataRuleEnableDObj.set("modifydate", new Date());
		}
		String enableInfo = "";
		String disableInfo = "";
		String opDescParam[] = null;
		MultiLangEnumBridge opDescLangEnumBridge = null;

		// Each branch updates the persisted row and then pushes the confirmed value back to the
		// model inside beginInit/endInit, so that writing it does not raise propertyChanged again.
		if(PROP_ENABLE_ROLEDR_NEWMODEL.equals(callBackId)) {
			oldDataRuleEnableDObj.set(PROP_ENABLE_ROLEDR_NEWMODEL, newValue);
			if(newValue) {
				enableInfo = ResManager.loadKDString("启用“新模型”。","OldDataRuleEnablePlugin_11",SYSTEM_TYPE);
				opDescLangEnumBridge = new MultiLangEnumBridge("启用“新模型”。","OldDataRuleEnablePlugin_11",SYSTEM_TYPE);
			}else {
				disableInfo = ResManager.loadKDString("禁用“新模型”。","OldDataRuleEnablePlugin_12",SYSTEM_TYPE);
				opDescLangEnumBridge = new MultiLangEnumBridge("禁用“新模型”。","OldDataRuleEnablePlugin_12",SYSTEM_TYPE);
			}

			//更新前端UI
			getModel().beginInit();
			getModel().setValue(PROP_ENABLE_ROLEDR_NEWMODEL, newValue);
			getModel().endInit();
			getView().updateView(PROP_ENABLE_ROLEDR_NEWMODEL);
		} else if(PROP_ENABLE_NEWDATARULE.equals(callBackId)) {
			getModel().beginInit();
			//透出
			if(newValue) {
				enableInfo = ResManager.loadKDString("启用“新数据规则”。","OldDataRuleEnablePlugin_7",SYSTEM_TYPE);
				opDescLangEnumBridge = new MultiLangEnumBridge("启用“新数据规则”。","OldDataRuleEnablePlugin_7",SYSTEM_TYPE);
				getModel().setValue(PROP_ENABLE_OLDDATARULE, false);
				getModel().setValue(PROP_ENABLE_NEWDATARULE, true);
				//启用旧数据规则字段标识
				oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, false);
				//启用通用角色新数据规则新模型，显示
				this.getView().setVisible(Boolean.TRUE, new String[] {PROP_ENABLE_ROLEDR_NEWMODEL});
			}
			// 隐藏
			else {
				disableInfo = ResManager.loadKDString("启用“旧数据规则”。","OldDataRuleEnablePlugin_6",SYSTEM_TYPE);
				opDescLangEnumBridge = new MultiLangEnumBridge("启用“旧数据规则”。","OldDataRuleEnablePlugin_6",SYSTEM_TYPE);
				getModel().setValue(PROP_ENABLE_OLDDATARULE, true);
				getModel().setValue(PROP_ENABLE_NEWDATARULE, false);
				//启用旧数据规则字段标识
				oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, true);
				//启用通用角色新数据规则新模型，不显示
 				this.getView().setVisible(Boolean.FALSE, new String[] {PROP_ENABLE_ROLEDR_NEWMODEL});
			}
			getModel().endInit();
			getView().updateView(PROP_ENABLE_OLDDATARULE);
			getView().updateView(PROP_ENABLE_NEWDATARULE);
		} else if(PROP_ENABLE_PROPCOLLAPSE.equals(callBackId)) {
				oldDataRuleEnableDObj.set(PROP_ENABLE_PROPCOLLAPSE, newValue);
				if(newValue) {
					enableInfo = ResManager.loadKDString("启用“属性压缩”。","OldDataRuleEnablePlugin_9",SYSTEM_TYPE);
					opDescLangEnumBridge = new MultiLangEnumBridge("启用“属性压缩”。","OldDataRuleEnablePlugin_9",SYSTEM_TYPE);
				}else {
					disableInfo = ResManager.loadKDString("禁用“属性压缩”。","OldDataRuleEnablePlugin_10",SYSTEM_TYPE);
					opDescLangEnumBridge = new MultiLangEnumBridge("禁用“属性压缩”。","OldDataRuleEnablePlugin_10",SYSTEM_TYPE);
				}

				//更新前端UI
				getModel().beginInit();
				getModel().setValue(PROP_ENABLE_PROPCOLLAPSE, newValue);
				getModel().endInit();
				getView().updateView(PROP_ENABLE_PROPCOLLAPSE);
		}

		//更新表
		SaveServiceHelper.save(new DynamicObject[] {oldDataRuleEnableDObj});

		//清理缓存
		PermissionServiceHelper.clearAllCache();
	    //记录开关变更日志
	    MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("保存","OldDataRuleEnablePlugin_5",SYSTEM_TYPE);
	    opDescParam = null;

		//提示信息
		if(newValue) {
			getView().showSuccessNotification(enableInfo, Integer.valueOf(20000));
			String curLogAppId = AppHelper.getCurAppId(OLDDATARULE_ENABLE_ENTTYPE, getView().getFormShowParameter().getAppId());
			PermCommonUtil.addLog(null, null, OLDDATARULE_ENABLE_ENTTYPE, null, "1", callBackId, opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, enableInfo, null, null,curLogAppId);
		} else {
			getView().showSuccessNotification(disableInfo, Integer.valueOf(20000));
			String curLogAppId = AppHelper.getCurAppId(OLDDATARULE_ENABLE_ENTTYPE, getView().getFormShowParameter().getAppId());
			PermCommonUtil.addLog(null, null, OLDDATARULE_ENABLE_ENTTYPE, null, "1", callBackId, opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, disableInfo, null, null,curLogAppId);
		}

	}

	private void deleteTestData() {
	}




	/**
	 * 禁用【启用旧数据规则】开关
	 * @param upgradeStatus 升级状态：false=失败、true=成功
	 */
	private void updateChkBox_enableOldDataRule(boolean upgradeStatus) {
		//1.升级成功：
		if(upgradeStatus) {
			getModel().beginInit();
			//由原先启用变更为禁用
			getModel().setValue(PROP_ENABLE_OLDDATARULE, !upgradeStatus);
			//由原先禁用变更为启用
			getModel().setValue(PROP_ENABLE_NEWDATARULE, upgradeStatus);
			//启用通用角色数据规则新模型（默认）
			getModel().setValue(PROP_ENABLE_ROLEDR_NEWMODEL, upgradeStatus);
			getModel().endInit();
			getView().updateView(PROP_ENABLE_OLDDATARULE);
			getView().updateView(PROP_ENABLE_NEWDATARULE);
			getView().updateView(PROP_ENABLE_ROLEDR_NEWMODEL);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control)evt.getSource();
		String key = ctrl.getKey();
		// Reads the form's values, not the database. The upgrade is skipped only when new rules
		// and the new model are both checked; any other combination asks for confirmation first.
		if(BTN_UPDATE.equals(key)) {

            //已启用新数据规则及新模型时不执行升级处理
            Boolean enableNewDataRule = (Boolean)getModel().getValue(PROP_ENABLE_NEWDATARULE);
            Boolean enableNewModel = (Boolean)getModel().getValue(PROP_ENABLE_ROLEDR_NEWMODEL);
            if(Boolean.TRUE.equals(enableNewDataRule) && Boolean.TRUE.equals(enableNewModel)) {
                String finishInfo = ResManager.loadKDString("当前已启用新数据规则，以及通用角色新数据规则的新模型，无升级处理。","OldDataRuleEnablePlugin_13",SYSTEM_TYPE);
                getView().showSuccessNotification(finishInfo);
                return;
            }

            //其他，确认后执行升级处理
			getView().showConfirm(ResManager.loadKDString("升级将把旧表数据加载转换后写入新数据模型，确定继续吗？","OldDataRuleEnablePlugin_2",SYSTEM_TYPE)
					, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_UPDATE));
		} else if (BTN_TEST.equals(key)) {
			// The empty custom value makes confirmCallBack read newValue as false, and that branch
			// then calls only deleteTestData.
			getView().showConfirm(getConfirmMessge_readTipsAndKnowResult(), null, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(BTN_TEST), null, "");
		}
	}


	/**
	 * 显示升级结果
	 * @param upgrade：升级结果
	 * @param processInfo：升级信息
	 */
	private void showUpdateResult(boolean upgrade,StringBuilder processInfo)
	{
		//拼接消息
		String processInfoStr = processInfo.toString();
		//1.升级成功：客户端显示初始化成功【新模型】
		if(upgrade)  {
			// The %1$s in the localized text takes the upgrade message, e.g. "升级成功。" followed by
			// the text from PermResult.getMsg().
			getView().showSuccessNotification(new StringBuilder().append(String.format(ResManager.loadKDString("升级成功。%1$s","OldDataRuleEnablePlugin_3",SYSTEM_TYPE,new Object[0]),processInfoStr)).toString()
					, Integer.valueOf(20000));
			// Reveals the new-model checkbox, which afterCreateNewData hides while old rules are
			// on.
			this.getView().setVisible(Boolean.TRUE, new String[] {PROP_ENABLE_ROLEDR_NEWMODEL});
		}
		//2.升级失败：客户端显示初始化失败【启用旧数据规则】
		else  {
			getView().showErrorNotification(new StringBuilder().append(String.format(ResManager.loadKDString("升级失败。%1$s","OldDataRuleEnablePlugin_4",SYSTEM_TYPE,new Object[0]),processInfoStr)).toString());
		}
		//更新组件状态
		updateChkBox_enableOldDataRule(upgrade);
	}



	/**
	 * 从数据库中加载配置表数据
	 * @return dynamicObject
	 */
	private DynamicObject loadFromDB() {
		// Always id 1, the single configuration row.
		DynamicObject oldDataRuleEnableDObj = BusinessDataServiceHelper.loadSingle(1L,OLDDATARULE_ENABLE_ENTTYPE);
		if(oldDataRuleEnableDObj == null) {
			//如果为空则新建一行
			oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(OLDDATARULE_ENABLE_ENTTYPE);
			// A new row starts with everything off; since the new-rule flag is derived as the
			// negation of the old one, a fresh install shows new rules as enabled.
			oldDataRuleEnableDObj.set("id", 1L);
			//初始化，禁用旧数据规则
			oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, false);
			//禁用属性压缩
            oldDataRuleEnableDObj.set(PROP_ENABLE_PROPCOLLAPSE, false);
            //禁用通用角色数据规则新模型
            oldDataRuleEnableDObj.set(PROP_ENABLE_ROLEDR_NEWMODEL, false);
			SaveServiceHelper.save(new DynamicObject[] {oldDataRuleEnableDObj});
		}
		return oldDataRuleEnableDObj;
	}


	/**
	 *
	 * @return confirmMessage
	 */
	private String getConfirmMessge_readTipsAndKnowResult() {
		return ResManager.loadKDString("请先阅读Tips以知悉切换后果，确定继续吗？","OldDataRuleEnablePlugin_14",SYSTEM_TYPE);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Set just before each rollback below. The next propertyChanged call removes it and
		// returns at once, so the rollback's own change event opens no second confirm box.
		String skipKey = "skipPropertyChanged";
		//该参数为不触发propertyChanged，避免事件依赖
		if(getPageCache().get(skipKey) != null) {
			getPageCache().remove(skipKey);
			return;
		}
		//属性名称
		String propName = e.getProperty().getName();
		//变更之后的值
		Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();

		// A null new value counts as false.
		boolean enableOldDataRule = false;
		if(newValue == null)
			newValue = false;
		else
			enableOldDataRule = newValue;
		if(PROP_ENABLE_NEWDATARULE.equals(propName)) {
			getModel().beginInit();
			//跳过除本次赋值之外的事件
			getPageCache().put(skipKey, "1");
				//先撤回，待确认后再变更
				getModel().setValue(PROP_ENABLE_NEWDATARULE, !enableOldDataRule);
				getModel().endInit();
				getView().updateView(PROP_ENABLE_NEWDATARULE);
				// The intended value goes into the confirm box's custom value, and confirmCallBack
				// applies it only if the user answers Yes.
				getView().showConfirm(getConfirmMessge_readTipsAndKnowResult(), null, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(PROP_ENABLE_NEWDATARULE), null, newValue.toString());

		} else if(PROP_ENABLE_PROPCOLLAPSE.equals(propName)) {
				getModel().beginInit();
				//跳过除本次赋值之外的事件
				getPageCache().put(skipKey, "1");
					//先撤回
					getModel().setValue(PROP_ENABLE_PROPCOLLAPSE, !newValue);
					getModel().endInit();
					getView().showConfirm(getConfirmMessge_readTipsAndKnowResult(), null, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(PROP_ENABLE_PROPCOLLAPSE), null, newValue.toString());
		} else if (PROP_ENABLE_ROLEDR_NEWMODEL.equals(propName)) {
			getModel().beginInit();
			//跳过除本次赋值之外的事件
			getPageCache().put(skipKey, "1");
				//先撤回
				getModel().setValue(PROP_ENABLE_ROLEDR_NEWMODEL, !newValue);
				getModel().endInit();
				getView().showConfirm(getConfirmMessge_readTipsAndKnowResult(), null, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(PROP_ENABLE_ROLEDR_NEWMODEL), null, newValue.toString());
		}
		// Keeps the rolled-back toggles from leaving the form marked as changed.
		getModel().setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//从数据库中查询数据
		DynamicObject loadFromDB = loadFromDB();
		// getBoolean reads the stored flags of the row that loadFromDB returned or created.
		boolean enableOldDataRule = loadFromDB.getBoolean(PROP_ENABLE_OLDDATARULE);
		boolean enablePropCollapse = loadFromDB.getBoolean(PROP_ENABLE_PROPCOLLAPSE);
		boolean enableRoleDrNewMdl = loadFromDB.getBoolean(PROP_ENABLE_ROLEDR_NEWMODEL);

		getModel().beginInit();
		//启用旧数据规则
		getModel().setValue(PROP_ENABLE_OLDDATARULE,enableOldDataRule);
		//启用新数据规则=取反
		getModel().setValue(PROP_ENABLE_NEWDATARULE,!enableOldDataRule);
		//如果启用旧数据规则，隐藏“启用通用角色新数据规则新模型”
		if(enableOldDataRule)
		{
			// The new-model option is shown only while new data rules are on.
			this.getView().setVisible(Boolean.FALSE, new String[] {PROP_ENABLE_ROLEDR_NEWMODEL});
		}


		//启用属性压缩
		getModel().setValue(PROP_ENABLE_PROPCOLLAPSE,enablePropCollapse);

		//启用通用角色新数据规则新模型
		getModel().setValue(PROP_ENABLE_ROLEDR_NEWMODEL,enableRoleDrNewMdl);


		getModel().endInit();
		// A full view refresh is needed because the values were set inside beginInit/endInit.
		getView().updateView();
	}


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Runs the shared permission-form check first; the user-type check below can then cancel
		// the opening with its own message.
		preOpenPermForm(e);
		//判断当前用户的身份
		//当前用户
		long userId = RequestContext.get().getCurrUserId();
		//是否是全功能用户
		boolean su = PermissionServiceHelper.isSuperUser(userId);
		boolean admin = PermissionServiceHelper.isAdminUser(userId);
		// Opening is cancelled only when the user is neither a super user nor an admin user.
		if (!su && !admin) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能","OldDataRuleEnablePlugin_8",SYSTEM_TYPE));
		}
	}

}
