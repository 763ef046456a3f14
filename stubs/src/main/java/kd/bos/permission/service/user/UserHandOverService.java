/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.user;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;

/** The compare types of a user's hand-over, offered in data rules. */
public class UserHandOverService {
    public static ValueMapItem getCompareType_curUserHandOverAnd() {
        return new ValueMapItem("perm_curuserhandoverand", new LocaleString(
                ResManager.loadKDString("当前用户及其交接人", "UserHandOverService_0", "bos-permission-service")));
    }

    public static ValueMapItem getCompareType_nonCurUserHandOverAnd() {
        return new ValueMapItem("perm_noncuruserhandoverand", new LocaleString(
                ResManager.loadKDString("非当前用户及其交接人", "UserHandOverService_1", "bos-permission-service")));
    }
}
