/*
 * Supplies rows for the user business role list, querying only in search mode or when the list is
 * shown as an F7 lookup. It records in the page cache, under PERM_MAXCOUNT, how many rows the last
 * getData call returned. getRealCount, getBillDataCount and getMaxCount read that key and report 0
 * until getData has stored a non-zero count. Unlike the multi-type provider, it returns the
 * queried rows without adding columns.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.util.StringUtils;

public class UserBusiRoleListProvider extends ListDataProvider {
    private IPageCache pageCache;
    private IFormView view;

    public UserBusiRoleListProvider() {
    }

    public UserBusiRoleListProvider(IPageCache pageCache, IFormView view) {
        this.pageCache = pageCache;
        this.view = view;
    }

    public int getBillDataCount() {
        return this.getRealCount();
    }

    public int getMaxCount() {
        return this.getRealCount();
    }

    @Override
    public int getRealCount() {
        String maxCount = pageCache.get("PERM_MAXCOUNT");
        // An empty value or "0" means the last load was skipped or returned nothing; only a
        // non-zero marker lets the base class count through.
        return StringUtils.isEmpty(maxCount) || Objects.equals("0", maxCount) ? 0 : super.getRealCount();
    }


    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("perm_userrole_multype");


        /*------判定是否是平台查询专用模式，获得isSearchMode方法-------*/
        String isSearchMode = pageCache.get("isSearchMode");

        /*-----判断是否为F7------*/
        boolean isF7 = false;
        // Only a list opened as a lookup sets isF7; a missing show parameter leaves it false.
        FormShowParameter fsp = this.view.getFormShowParameter();
        if (null != fsp) {
            ListShowParameter lsp = (ListShowParameter) fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }


        /*------如果为非搜索模式，则不去执行查询（大于10万数据不查询）-------*/
        if (!Objects.equals("1", isSearchMode) && !isF7) {

            // No query runs here, and the marker set to 0 makes every count method report 0 for
            // this load.
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            return new DynamicObjectCollection(type, null);
        }
        DynamicObjectCollection data = super.getData(start, limit);


        /*--------在搜索模式下判断是否超过10万数据，若超过则不展示数据------*/
        if (null != data && !data.isEmpty()) {
            // The check is an exact match against CONST_100000 + 1. A lookup never gets this tip,
            // nor the emptied result.
            int billDataCount = getQueryResult().getBillDataCount();
            //isF7下面不显示数据量过大提示
            if (!isF7
                    && Objects.equals(Long.valueOf(billDataCount), PermHelperConst.CONST_100000 + 1)) {

                this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
                this.view.showTipNotification(
                        ResManager.loadKDString(
                                "数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。",
                                "PermUserRoleMulTypeListProvider_0", "bos-permission-formplugin", new Object[0]),
                        5000);

                // The emptied result is typed as perm_userrole_multype, the entity loaded above.
                return new DynamicObjectCollection(type, null);
            }



            // Stores the size of the page just returned, which getRealCount treats only as a
            // non-zero marker.
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(data.size()));
            return data;
        }
        // Covers both a null and an empty result, so the counts fall back to 0.
        this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
        return data;
    }
}
