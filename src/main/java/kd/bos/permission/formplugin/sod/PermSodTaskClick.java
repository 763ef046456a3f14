/*
 * Handles a click on a scheduled rule-run task. If the task has ended, the task is cleared and the
 * report opens; otherwise a modal progress form is shown, at most once. The report opens first
 * through an application menu entry, with the task id merged into the menu parameters. If the app
 * or menu cannot be resolved, it falls back to opening the perm_sod_report list directly. getAppId
 * supplies the app, taking it from the parent view or from a page id stored in the job parameters.
 */
package kd.bos.permission.formplugin.sod;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.sod.SODUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 内控规则运行任务的点击处理。
 * <p>
 * 任务结束时打开内控报告，否则显示任务进度界面。
 *
 */
public class PermSodTaskClick extends AbstractTaskClick {
	/**
	 * Id of the menu entry that openMenu looks up under the resolved app id.
	 */
	private static final String MENU_SOD_REPORT = "1904461091907074048"; // 内控报表

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        if(taskInfo.isTaskEnd()) {
            // The task is cleared even when there is no main view to open the report in.
            e.setClearTask(true);
            IFormView mainView = getMainView();
            if (mainView != null) {
            	Map<String, Object> customParameters = new HashMap<>(1);
            	// The task id travels under the key task whether the report opens through the menu
            	// or through the list fallback.
            	customParameters.put("task", this.getTaskId());
            	boolean opened = openMenu(MENU_SOD_REPORT, this.getMainView(), this.getAppId(), customParameters);
            	if (!opened) {
            		SODUtils.showListForm(mainView, "perm_sod_report", customParameters);
            	}
            }
        }else {
            showProgressForm();
        }
    }

    @Override
    public boolean release() {
        return true;
    }

    private void showProgressForm() {
        // Returning early when a progress form already exists keeps repeated clicks from stacking
        // modal dialogs.
        if(isExistProgressForm()) {
            return;
        }
        IFormView view = getMainView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A blank caption leaves the progress form's default caption.
        if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        // The whole job form info goes to the progress form as JSON, along with the service app id
        // and the task id.
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // The page id is recorded only after the form has been shown.
        setProgressPageId(showParameter.getPageId());
    }

    /**
     * 打开菜单
     *
     * @param menuItemId 要打开的菜单Id
     * @param view 视图
     * @param appId 应用Id
     * @param customParameters <i>可无</i>, 表单参数
     * @return 是否打开成功
     */
    private boolean openMenu(String menuItemId, IFormView view, String appId,
                             Map<String, Object> customParameters) {
        // The app id comes from the argument, then from the view. A null app id or bos becomes
        // secm; for example, a null argument in a view whose app is bos resolves to secm.
        if (appId == null) {
            appId = view.getFormShowParameter().getAppId();
        }
        if (appId == null || "bos".equals(appId)) {
            appId = "secm";
        }
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        // A missing app, menu, home number or menu form id returns false, which makes click fall
        // back to the report list.
        if (app == null) {
            return false;
        }
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuItemId);
        if (menu == null) {
            return false;
        }
        String appHomeNum = app.getHomeNum();
        String menuFormId = menu.getFormId();
        if (StringUtils.isBlank(appHomeNum) || StringUtils.isBlank(menuFormId)) {
            return false;
        }
        String appName = app.getName().getLocaleValue();
        Map<String, Object> map = new HashMap<>();
        map.put("view", view);
        map.put("appname", appName);
        map.put("appmainnumber", appHomeNum);
        map.put("formnumber", menuFormId);
        map.put("parametertype", menu.getParamType());
        // Without custom parameters, the menu's own parameter string is passed unchanged.
        // Otherwise it is parsed as a JSON map, and custom entries overwrite keys with the same
        // name; for example, {a:1, task:x} merged with {task:y} gives {a:1, task:y}.
        if (CollectionUtils.isEmpty(customParameters)) {
            map.put("parameter", menu.getParams());
        } else {
            Map<String, Object> menuParameters;
            try {
                menuParameters = (Map<String, Object>)SerializationUtils.fromJsonString(menu.getParams(), Map.class);
                menuParameters.putAll(customParameters);
            } catch (Exception ex) {
                // If the menu parameters cannot be parsed or merged, only the custom parameters
                // are sent.
                menuParameters = customParameters;
            }
            map.put("parameter", SerializationUtils.toJsonString(menuParameters));
        }
        map.put("menuname", menu.getName().getLocaleValue());
        // Returns true once the open request is made; whether the page actually appears is not
        // checked.
        OpenPageUtils.openApp(app.getNumber(), menuItemId, map, view);
        return true;
    }

    /**
     * 获取当前应用Id
     * @return 应用Id
     */
    private String getAppId() {
        // Without a parent view, the page named by the job parameter customPageId is fetched from
        // the main view. A missing id or a failed lookup gives null, and openMenu then falls back
        // to the view's own app.
        IFormView view = getParentView();
        if (view == null) {
            Object customPageId = getJobFormInfo().getParams().get("customPageId");
            if (customPageId == null) {
                return null;
            }
            try {
                view = getMainView().getView(customPageId.toString());
            } catch (Exception ex) {
                return null;
            }
        }
        return view == null ? null : view.getFormShowParameter().getAppId();
    }
}
