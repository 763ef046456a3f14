/*
 * Provides a permission form whose button clears every permission cache after writing an operation
 * log entry, then shows a brief success notice. Opening the form is refused unless the current
 * user is a super user or an admin user.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 清除所有缓存
 * 
 */
public class ClearAllPermCachePlugin extends AbstractFormPlugin implements preOpenPermFormCheck {

	private static final Log log = LogFactory.getLog(ClearAllPermCachePlugin.class);
	private static final String PERM_CLEARALLCACHE = "perm_clearallcache";

	@Override
	public void initialize() {
		super.initialize();
		// Registers "buttonap" so that click runs; the handler does not check which control fired
		// it.
		this.addClickListeners("buttonap");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		try {
			// 添加日志
			String curLogAppId = AppHelper.getCurAppId(PERM_CLEARALLCACHE,
					this.getView().getFormShowParameter().getAppId());
			MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("通过[ClearAllPermCachePlugin]清除权限缓存",
					"ClearAllPermCachePlugin_3", "bos-permission-formplugin");
			MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("通过[ClearAllPermCachePlugin]清除权限缓存",
					"ClearAllPermCachePlugin_3", "bos-permission-formplugin");
			String[] opDescParam = null;
			String oldOpDescription = ResManager.loadKDString("通过[ClearAllPermCachePlugin]清除权限缓存",
					"ClearAllPermCachePlugin_3", "bos-permission-formplugin");
			// The log entry is written before the caches are cleared, so it is recorded even if a
			// later clear call throws.
			PermCommonUtil.addLog(null, null, PERM_CLEARALLCACHE, null, "1", "save", opNameLangEnumBridge,
					opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, curLogAppId);
			// 清除权限缓存
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			CacheMrg.clearAllLocalCache();
			CacheMrg.clearType4EditingPermUserId();
			// 完成后提示
			this.getView().showSuccessNotification(
					ResManager.loadKDString("权限缓存已清理。", "ClearAllPermCachePlugin_1", "bos-permission-formplugin"),
					2500);
		} catch (Exception e) {
			// Failures are only logged as a warning, so the user sees neither the success notice
			// nor an error message.
			log.warn("ClearAllPermCachePlugin.click error", e);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 打开标准表单前，进行固定逻辑校验
		preOpenPermForm(e);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Only a user who is neither a super user nor an admin user is turned away, with the
		// cancel message shown.
		if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
					"ClearAllPermCachePlugin_2", "bos-permission-formplugin"));
			return;
		}
	}

}
