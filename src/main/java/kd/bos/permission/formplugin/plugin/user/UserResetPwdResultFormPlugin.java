/*
 * Fills the result form opened by the reset confirmation dialog, using its custom parameters. The
 * error code picks a headline and one of three images, and the reset type picks between
 * default-password and email wording. The result message goes into a second label. Only one image
 * is visible at a time. Initialize starts with the restore-success image, which stays when the
 * code is null or is not 0, 1 or -1.
 */
package kd.bos.permission.formplugin.plugin.user;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 重置用户密码结果表单
 */
public class UserResetPwdResultFormPlugin extends AbstractFormPlugin {
	
	private static final String IMGKEY_RESTOREPWDSUCCESS = "imageap";//恢复默认密码成功
	private static final String IMGKEY_SENDSUCCESS = "imageap1";//发送成功
	private static final String IMGKEY_SENDFAIL = "imageap2";//发送失败
	
	@Override
	public void initialize() {
		super.initialize();
		setImageVisible(IMGKEY_RESTOREPWDSUCCESS);
	}

	/**
	 * 加载重置密码结果
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The code comes from the helper result passed by the confirmation dialog: 0 is success, 1
		// partial success, and -1 a system error.
		Integer errorCode =(Integer)fsp.getCustomParam(UserResetPwdConfirmFormPlugin.FSP_CUSTPARAMKEY_ERRORCODE);
		// Only the default-password flow passes a reset type, so null here selects the email
		// wording.
		String resetType = (String)fsp.getCustomParam(UserResetPwdConfirmFormPlugin.FSP_CUSTPARAMKEY_RESETTYPE);
		
		if(errorCode != null){
			String centerTitle = "";
			
			switch(errorCode){
				case 0://成功
					if (UserResetPwdConfirmFormPlugin.RESETTYPE_TOORGNL.equals(resetType)){
						//重置为默认密码
						centerTitle=ResManager.getKDString("UserResetPwdConfirmFormPlugin_15","bos-permission-formplugin"); 
					}else{
						//邮件重置
						centerTitle=ResManager.getKDString("UserResetPwdConfirmFormPlugin_10","bos-permission-formplugin"); 
					}
					
					this.setLabelText("labelap", centerTitle);
					// Code 0 shows the restore-success image for the default-password reset and the send-success image otherwise.
					this.setImageVisible(UserResetPwdConfirmFormPlugin.RESETTYPE_TOORGNL.equals(resetType) ? IMGKEY_RESTOREPWDSUCCESS : IMGKEY_SENDSUCCESS);
					
					break;
				case 1://部分成功
					if (UserResetPwdConfirmFormPlugin.RESETTYPE_TOORGNL.equals(resetType)){
						//重置为默认密码
						centerTitle=ResManager.getKDString("UserResetPwdConfirmFormPlugin_13","bos-permission-formplugin"); 
					}else{
						//邮件重置
						centerTitle=ResManager.getKDString("UserResetPwdConfirmFormPlugin_11","bos-permission-formplugin"); 
					}
					
					this.setLabelText("labelap", centerTitle);
					
				
				//不管哪种重置类型，这里都只用IMGKEY_SENDFAIL
					this.setImageVisible(IMGKEY_SENDFAIL);
					
					break;

				case -1:
					//系统异常，重置、发送邮件都这样
					if (UserResetPwdConfirmFormPlugin.RESETTYPE_TOORGNL.equals(resetType)){
						
						centerTitle=ResManager.getKDString("UserResetPwdConfirmFormPlugin_14","bos-permission-formplugin"); 
					}else{

						centerTitle=ResManager.getKDString("UserResetPwdConfirmFormPlugin_12","bos-permission-formplugin"); 
					}
					this.setLabelText("labelap", centerTitle);
					
					this.setImageVisible(IMGKEY_SENDFAIL);
					break;
				
			}
			
		}
		
		//获取重置密码返回的信息，设置到面板上 
		String resultMsg = (String)this.getView().getFormShowParameter().getCustomParam(UserResetPwdConfirmFormPlugin.FSP_CUSTPARAMKEY_RESULTMSG);
		// An empty or missing message leaves labelap1 unchanged.
		if (StringUtils.isNotEmpty(resultMsg)){
			this.setLabelText("labelap1", resultMsg);
		}
		
		
	}
	
	
	/**
	 * 设置图片可见性，同一时间只有一个图片可见
	 * 
	 * @param imageKey 要显示的图片元素的key
	 */
	private void setImageVisible(String imageKey){
		// Each branch sets all three images so exactly one is visible; an unknown key changes
		// nothing.
		if(IMGKEY_RESTOREPWDSUCCESS.equals(imageKey)){
			this.getView().setVisible(true, IMGKEY_RESTOREPWDSUCCESS);
			this.getView().setVisible(false, IMGKEY_SENDSUCCESS);
			this.getView().setVisible(false, IMGKEY_SENDFAIL);
		}else if(IMGKEY_SENDSUCCESS.equals(imageKey)){
			this.getView().setVisible(false, IMGKEY_RESTOREPWDSUCCESS);
			this.getView().setVisible(true, IMGKEY_SENDSUCCESS);
			this.getView().setVisible(false, IMGKEY_SENDFAIL);
		}else if(IMGKEY_SENDFAIL.equals(imageKey)){
			this.getView().setVisible(false, IMGKEY_RESTOREPWDSUCCESS);
			this.getView().setVisible(false, IMGKEY_SENDSUCCESS);
			this.getView().setVisible(true, IMGKEY_SENDFAIL);
		}
	}
	
	/**
	 * 设置label显示内容
	 * 
	 * @param labelKey
	 * @param resultMsg
	 */
	private void setLabelText(String labelKey, String resultMsg){
		Label resultMsgLabel = (Label)this.getView().getControl(labelKey);
		// A missing label is ignored instead of failing.
		if (resultMsgLabel != null){
			resultMsgLabel.setText(resultMsg);
		}
	}
	
}
