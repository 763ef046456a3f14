/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.constant;

import kd.bos.dataentity.resource.ResManager;

/** The permission service's common texts. */
public class NormalConst {
    public static String getINFO_DEL() {
        return ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？", "NormalConst_0", "bos-permission-cache");
    }
}
