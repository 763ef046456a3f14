/*
 * Drives a confirmation dialog that resets the passwords of preselected users, either to the
 * default password or by sending reset emails. On creation it reads which reset modes are enabled.
 * With both enabled, a mode-choice panel is shown first; otherwise the single enabled mode is set
 * up at once. The chosen mode is kept in the page cache under resetType. The user list is limited
 * to the ids passed in selUserIds, and all rows are preselected. Pressing OK runs the cached mode
 * over the selected rows, logs each affected user, and opens the modal result form; when that form
 * closes, this dialog closes too.
 */
package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.PermEmailHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.util.StringUtils;

/**
 * 重置用户密码
 */
public class UserResetPwdConfirmFormPlugin extends AbstractFormPlugin  implements ListRowClickListener {
	
	
	/**
	 * 重置为默认密码按钮
	 */

	private static final String BTN_RESETDEFPWD = "btn_resetdefpwd";
	
	/**
	 * 发邮件按钮
	 */
	private static final String BTN_SENDURL = "btn_sendurl";
	
	/**
	 * 重置密码结果列表表单
	 */
	private static final String FORMNUM_RESETPWD_RESULT = "perm_resetpwd_result";
	
	/**
	 * billList 控件key
	 */
	private static final String CTRL_BILLLIST = "billlistap";
	
	/**
	 * 确定按钮
	 */
	private static final String BTN_OK = "btnok";
	
	

	/**
	 * These custom-parameter keys are shared with the result form, which reads the message, code
	 * and reset type under these names.
	 */
	public final static String FSP_CUSTPARAMKEY_RESULTMSG = "resultMsg";//结果提示信息
	
	public final static String FSP_CUSTPARAMKEY_ERRORCODE = "errorCode";//错误代码
	
	public final static String FSP_CUSTPARAMKEY_RESETTYPE = "resetType";//重置类型
	
	private static final String FLEXPNL_RESETTYPE = "contentpanel1";//重置类型选择面板key
	
	private static final String FLEXPNL_RESETUSERLIST = "flexpanelap2";//选择重置用户列表面板key
	
	/**
	 * This is the same string as FSP_CUSTPARAMKEY_RESETTYPE, so the value set under this key in
	 * showForm_resetResult is what the result form reads as the reset type.
	 */
	private static final String PGKEY_RESETTYPE = "resetType";//页面缓存 重置密码类型key
	
	public static final String RESETTYPE_TOORGNL = "reset2orgnl";//重置为默认密码
	
	public static final String RESETTYPE_BYEMAIL = "resetbyEmail";//通过邮件发起重置

	
	
	@Override
	public void initialize() {
		super.initialize();
		//将页面按钮加入点击监听
		this.addClickListeners(new String[] {
				BTN_OK,
				BTN_RESETDEFPWD,
				BTN_SENDURL
		});
		
		// Registering here sends every row click to listRowClick, which enables OK only while a
		// row is selected.
		BillList billList = (BillList)this.getControl(CTRL_BILLLIST);
		
		billList.addListRowClickListener(this);
	}
	
	
	/**
	 * 判断当前是否为发邮件重置
	 * 
	 * @return  当前重置类型为发邮件重置 -->true , 否则false
	 */
	private boolean isSendEmail(){
		String curResetType = (String)this.getPageCache().get(PGKEY_RESETTYPE);
		
		// Any other cached value, including no value yet, counts as a reset to the default
		// password.
		if (RESETTYPE_BYEMAIL.equals(curResetType)){
			return true;
		}
		
		return false;
	}
	
	
	
	
	/**
	 * 打开表单事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//判断启用了哪些重置密码方式
		boolean enableResetUsrPwdToOrgnl = PermCommonUtil.isEnableResetUsrPwd2Orgnl();
		boolean enableResetUsrPwdByEmail = PermCommonUtil.isEnableResetUsrOrgnlPwdByEmail();
        
        // If neither mode is enabled, neither branch below runs and no mode is cached, so OK later
        // takes the default-password path because isSendEmail returns false.
        if (enableResetUsrPwdToOrgnl && enableResetUsrPwdByEmail){
        	/*重置为默认密码、发邮件重置都支持：先展示重置类型选择面板*/
        	this.getView().setVisible(true, FLEXPNL_RESETTYPE);
			this.getView().setVisible(false, FLEXPNL_RESETUSERLIST);
        }else{
        	if (enableResetUsrPwdToOrgnl){
        		this.resetpwd2OrgnlFormProcess();
        	}
        	
        	if (enableResetUsrPwdByEmail){
        		this.sendEmailFormProcess();
        	}
        }
		
		//默认选中用户
		BillList billList = (BillList)this.getControl(CTRL_BILLLIST);
		
		
		QFilter qFilter = null;
		String selUserIdsJsonStr = (String)this.getView().getFormShowParameter().getCustomParam("selUserIds");
		List<Long> selUserIds = null;
		// The parameter is a JSON array of user ids; for example "[101,102]" limits the list to
		// users 101 and 102. When it is absent or empty, the filter uses an empty id list, so no
		// user is shown.
		if (StringUtils.isNotEmpty(selUserIdsJsonStr)){
			selUserIds = SerializationUtils.fromJsonStringToList(selUserIdsJsonStr, Long.class);

		    qFilter = new QFilter("id", "in", selUserIds);
		    
		}else{
			qFilter = new QFilter("id", "in", new ArrayList<>());
		}
		billList.setFilterParameter(new FilterParameter(qFilter, null));
		
		
		//默认全选
		billList.selectAllRows();
		
		billList.refresh();
		
		
	}
	
	
	/**
	 * 用于设置用户列表界面上显示的提示信息(label控件的文本内容)
	 * 
	 * @param text 要设置的label的文本
	 */
	private void setTipInfo_Confirm(String text){
		// The label is optional; if there is no labelap control, the text is dropped without
		// error.
		Label label = (Label)this.getControl("labelap");
		if(label != null){
			label.setText(text);
		}
	}

	
	/**
	 * 面板控件单击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control)evt.getSource();
		String ctrlKey = c.getKey();
		
		// OK dispatches on the mode stored in the page cache, so it acts on whichever panel setup
		// ran last.
		switch(ctrlKey){
			case BTN_OK ://确定
				
				if (this.isSendEmail()){//发邮件重置
					this.sendEmailForResetPwd();
				}else{//重置为默认密码
					this.resetPwdToOrgnlPwd();
				}
				
				break;
			case BTN_RESETDEFPWD:
				/*重置默认密码按钮*/
				this.resetpwd2OrgnlFormProcess();
				
				break;
			case BTN_SENDURL:
				/*发邮件按钮*/
				this.sendEmailFormProcess();
				
				break;
			default:
				break;
				
		}
	}
	
	
	
	/**
	 * 展示重置为默认密码页面
	 */
	private void resetpwd2OrgnlFormProcess(){
		// Switches from the mode-choice panel to the user list and caches the default-password
		// mode; the email field is hidden here.
		this.getView().setVisible(false, FLEXPNL_RESETTYPE);
		this.getView().setVisible(true, FLEXPNL_RESETUSERLIST);
		
		//设置标题
		this.getView().setFormTitle(new LocaleString(ResManager.getKDString("UserResetPwdConfirmFormPlugin_7","bos-permission-formplugin")));
		
		this.setTipInfo_Confirm(ResManager.getKDString("UserResetPwdConfirmFormPlugin_6","bos-permission-formplugin"));
		
		//隐藏邮箱地址文本编辑控件
		this.getView().setVisible(false, "email");
		
		this.getPageCache().put(PGKEY_RESETTYPE, RESETTYPE_TOORGNL);
	}
	
	/**
	 * 展示发送邮箱界面
	 */
	private void sendEmailFormProcess(){
		// Shows the user list for the email mode, relabels OK through updateControlMetadata, and
		// caches the email mode that isSendEmail checks.
		this.getView().setVisible(false, FLEXPNL_RESETTYPE);
		this.getView().setVisible(true, FLEXPNL_RESETUSERLIST);
		
		//设置标题
		this.getView().setFormTitle(new LocaleString(ResManager.getKDString("UserResetPwdConfirmFormPlugin_4","bos-permission-formplugin")));
		
		this.setTipInfo_Confirm(ResManager.getKDString("UserResetPwdConfirmFormPlugin_3","bos-permission-formplugin"));
		
		//设置确定按钮的文字
		Map<String, Object> captionInfo = new HashMap<>();
		captionInfo.put("text", new LocaleString(ResManager.getKDString("UserResetPwdConfirmFormPlugin_2","bos-permission-formplugin")));
		this.getView().updateControlMetadata(BTN_OK, captionInfo);
		
		this.getPageCache().put(PGKEY_RESETTYPE, RESETTYPE_BYEMAIL);
	}

	
	/**
	 * 发送重置密码邮件给用户的注册邮箱
	 */
	private void sendEmailForResetPwd(){
		BillList billList = (BillList)this.getControl(CTRL_BILLLIST);
		// A missing list control and an empty selection both end with the same prompt and no
		// reset.
		if(billList == null){
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "UserGroupTreeListPlugin_10",
					"bos-permission-formplugin"));
			return;
		}
		
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if(selectedRows == null || selectedRows.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "UserGroupTreeListPlugin_10",
					"bos-permission-formplugin"));
			return;
		}
		
		// Primary keys are cast to Long to match the ids used in the list filter; duplicate keys
		// collapse in the set.
		Set<Long> userIdSet = selectedRows.stream().map(x -> (Long)x.getPrimaryKeyValue() ).collect(Collectors.toSet());
		
		// User details are fetched in the current request language and passed whole to the email
		// helper.
		Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
		
		PermResult permResult = PermEmailHelper.resetPwdByEmail(userInfoMap);
		
		
		String formCaption = ResManager.getKDString("UserResetPwdConfirmFormPlugin_4","bos-permission-formplugin");
		
		// On success, every looked-up user is logged. Code 1 means partial success: the helper
		// message follows a prefix, and only the users in the result data are logged. Any other
		// failure shows the message and writes no log.
		if (permResult.isOk()){
			
			String resultMsg = ResManager.getKDString("UserResetPwdConfirmFormPlugin_5","bos-permission-formplugin");
			
			
			this.showForm_resetResult(formCaption, RESETTYPE_BYEMAIL, resultMsg, permResult.getCode());
			
			//记录日志
			this.addLogForEmailReset(userInfoMap);
			
		}else{
			if (permResult.getCode() == 1){
				//部分用户发送失败
				String partSuccessMsg = ResManager.getKDString("UserResetPwdConfirmFormPlugin_8","bos-permission-formplugin");
				String resultMsg = partSuccessMsg + permResult.getMsg();
				this.showForm_resetResult(formCaption, RESETTYPE_BYEMAIL, resultMsg, permResult.getCode());
				
				this.addLogForEmailReset((Map<Long, User>)permResult.getData());
			}else{
				String resultMsg = permResult.getMsg();
				
				this.showForm_resetResult(formCaption, RESETTYPE_BYEMAIL, resultMsg, permResult.getCode());
			}
		}
		
		
	}
	
	
	/**
	 * 邮件重置密码成功，记录日志
	 * 
	 * @param userInfoMap 用户的map,其中User代表重置密码成功的用户
	 */
	private void addLogForEmailReset(Map<Long, User> userInfoMap){
		// Builds one log line per non-null user: a newline, the true name, two spaces, then the
		// number.
		List<StringBuilder> sblogList = new ArrayList<>(userInfoMap.size());
		
		for (Map.Entry<Long, User> userInfo : userInfoMap.entrySet()){
			User value = userInfo.getValue();
			
			if (null == value){
				continue;
			}
			
			String ftruename = value.getFtruename();
			String fnumber = value.getFnumber();
			sblogList.add(new StringBuilder("\n").append(ftruename).append("  ").append(fnumber));
		}
		
		
		
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Falls back to a fixed application id when the form has no app id, so every log entry
		// carries one.
		String appId = null != formShowParameter && !StringUtils.isEmpty(formShowParameter.getAppId()) ? formShowParameter.getAppId() : "0XWTKVOQW+ML";//默认应用ID
		
		// One log entry is written per user, with that user's line put in place of the %s in the
		// description.
		for (StringBuilder sblog : sblogList){
			MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("重置密码","UserGroupTreeListPlugin_38","bos-permission-formplugin");
			MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("重置密码成功。用户如下：%s。","UserGroupTreeListPlugin_39","bos-permission-formplugin");
			String[] opDescParam = {sblog.toString()};
			String oldOpDescription = ResManager.loadKDString("重置密码成功。用户如下：%s。","UserGroupTreeListPlugin_39","bos-permission-formplugin", sblog.toString());
			PermCommonUtil.addLog(null, null, "bos_usergroup_user", null, "1", "btn_resetpwd",
					opNameLangEnumBridge,opDescLangEnumBridge,opDescParam,
					oldOpDescription,null,null,appId);
		}
	}
	
	/**
	 * 展示处理结果
	 * 
	 * @param caption 结果表单的标题
	 * @param resetType 重置类型，RESETTYPE_TOORGNL=重置为默认密码，RESETTYPE_BYEMAIL=发邮件通知用户重置密码
	 * @param resultMsg 结果提示信息
	 * @param errorCode 错误代码
	 * @see PermResult 
	 * @see #RESETTYPE_TOORGNL
	 * @see #RESETTYPE_BYEMAIL
	 */
	private void showForm_resetResult(String caption, String resetType, String resultMsg, int errorCode){
		
		FormShowParameter fsp = new FormShowParameter();
	
		fsp.setFormId(FORMNUM_RESETPWD_RESULT);
		
		// The result form opens as a modal, so this dialog waits for it to close.
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		fsp.setCaption(caption);
		
		// The reset type is passed only for the default-password mode; the result form treats a
		// missing value as the email flow.
		if (RESETTYPE_TOORGNL.equals(resetType)){
			fsp.setCustomParam(PGKEY_RESETTYPE, resetType);
		}

		
		
		//设置结果提示信息与错误代码
		fsp.setCustomParam(FSP_CUSTPARAMKEY_RESULTMSG, resultMsg);
		fsp.setCustomParam(FSP_CUSTPARAMKEY_ERRORCODE, errorCode);
		
		
		
		// The action id equals the result form number, which closedCallBack matches to close this
		// dialog as well.
		fsp.setCloseCallBack(new CloseCallBack(this, FORMNUM_RESETPWD_RESULT));

		this.getView().showForm(fsp);
	}
	
	
	/**
	 * 选中列表用户，直接重置为默认密码 
	 */
	private void resetPwdToOrgnlPwd(){
		BillList billList = (BillList)this.getControl(CTRL_BILLLIST);
		if(billList == null){
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "UserGroupTreeListPlugin_10",
					"bos-permission-formplugin"));
			return;
		}
		
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if(selectedRows == null || selectedRows.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "UserGroupTreeListPlugin_10",
					"bos-permission-formplugin"));
			return;
		}
		Set<Long> userIdSet = selectedRows.stream().map( x -> (Long)x.getPrimaryKeyValue() ).collect(Collectors.toSet());
		
		Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
		
		
		// Log lines are built from the full lookup before the reset, so on success every looked-up
		// user gets a log entry.
		List<StringBuilder> sblogList = new ArrayList<>(userInfoMap.size());
		
		for (Map.Entry<Long, User> userInfo : userInfoMap.entrySet()){
			User value = userInfo.getValue();
			
			if (null == value){
				continue;
			}
			
			String ftruename = value.getFtruename();
			String fnumber = value.getFnumber();
			sblogList.add(new StringBuilder("\n").append(ftruename).append("  ").append(fnumber));
		}
		
		
		PermResult resetPswResult = UserHelper.resetPssw(userInfoMap);
		
		String resetPswMsg = resetPswResult.getMsg();
		// Only a successful reset writes logs; a failure opens the result form with the helper's
		// message and code.
		if (resetPswResult.isOk()){
			//重置密码成功
			this.showForm_resetResult(ResManager.getKDString("UserResetPwdConfirmFormPlugin_1","bos-permission-formplugin"), 
					RESETTYPE_TOORGNL, resetPswMsg, resetPswResult.getCode());
			
			
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String appId = null != formShowParameter && !StringUtils.isEmpty(formShowParameter.getAppId()) ? formShowParameter.getAppId() : "0XWTKVOQW+ML";//默认应用ID
			
			for (StringBuilder sblog : sblogList){
				MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("重置密码","UserGroupTreeListPlugin_38","bos-permission-formplugin");
				MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("重置密码成功。用户如下：%s。","UserGroupTreeListPlugin_39","bos-permission-formplugin");
				String[] opDescParam = {sblog.toString()};
				String oldOpDescription = ResManager.loadKDString("重置密码成功。用户如下：%s。","UserGroupTreeListPlugin_39","bos-permission-formplugin", sblog.toString());
				PermCommonUtil.addLog(null, null, "bos_usergroup_user", null, "1", "btn_resetpwd",
						opNameLangEnumBridge,opDescLangEnumBridge,opDescParam,
						oldOpDescription,null,null,appId);
			}
			
		}else{
			
			String formCaption = ResManager.getKDString("UserResetPwdConfirmFormPlugin_1","bos-permission-formplugin");
			
			this.showForm_resetResult(formCaption, RESETTYPE_TOORGNL, resetPswMsg, resetPswResult.getCode());
		}
		
	}
	
	
	/**
	 * 结果表单关闭后的事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		
		String actionId = e.getActionId();
		// Callbacks from other forms leave this dialog open.
		if(FORMNUM_RESETPWD_RESULT.equals(actionId)){
			this.getView().close();
		}
	}

	/**
	 * 行单选事件 
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRowCollection lsrc = evt.getListSelectedRowCollection();
		
		// A null or empty selection disables OK, and any selected row enables it.
		if(lsrc == null || lsrc.isEmpty()){
			this.getView().setEnable(false, BTN_OK);
		}else{
			this.getView().setEnable(true, BTN_OK);
		}
		
	}

	
	
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Adds nothing to the base behaviour.
		super.preOpenForm(e);
	}
}
