package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;

/** Helpers of the permission trees. */
public class PermTreeUtil {
    /** The menus of the app in their order on the app's menu, which the trees follow for an app's entities. */
    public static List<AppMenuElement> getSortedMenuList(String appId) {
        List<AppMenuElement> menus = new ArrayList<>(AppMetadataCache.getAppMenuElements(appId));
        menus.sort(Comparator.comparingInt(AppMenuElement::getSeq));
        return menus;
    }
}
