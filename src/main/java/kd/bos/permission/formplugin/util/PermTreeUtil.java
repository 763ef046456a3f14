/*
 * Helpers of the permission trees: the menus of an app, in the order the app's design lists them.
 */
package kd.bos.permission.formplugin.util;

import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 权限树工具
 */
public class PermTreeUtil {

    /**
     * 应用的菜单，按设计时的顺序
     */
    public static List<AppMenuElement> getSortedMenuList(String appId) {
        return BizAppServiceHelp.getAllAppMenusByAppID(appId);
    }
}
