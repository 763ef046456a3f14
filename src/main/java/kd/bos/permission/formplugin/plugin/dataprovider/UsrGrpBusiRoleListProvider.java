/*
 * Supplies rows for the perm_usrgrpbusirole list only in quick-search mode or an F7 lookup, and
 * returns an empty collection otherwise. Each getData call stores its result size under the
 * page-cache key PERM_MAXCOUNT. getRealCount, getBillDataCount and getMaxCount read that key back,
 * so the counts stay zero until getData has cached a positive size. Rows come back from the base
 * provider unchanged.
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

public class UsrGrpBusiRoleListProvider extends ListDataProvider {

    private IPageCache pageCache;
    
    private IFormView view;

    public UsrGrpBusiRoleListProvider() {
        // default constructor
    }

    /**
     * The empty constructor leaves pageCache and view null, while getData and getRealCount use
     * both, so this constructor must be the one used.
     */
    public UsrGrpBusiRoleListProvider(IPageCache pageCache, IFormView view) {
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
        // Returns 0 when PERM_MAXCOUNT is missing, empty or "0", and otherwise the base provider's
        // count.
        return !StringUtils.isEmpty(maxCount) && !Objects.equals("0", maxCount) ? super.getRealCount() : 0;
                
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_usrgrpbusirole");
        String isSearchMode = pageCache.get("isSearchMode");
        //是否F7弹框
        boolean isF7 = false;
        FormShowParameter fsp = view.getFormShowParameter();
        if (null != fsp) {
            ListShowParameter lsp = (ListShowParameter)fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }

        //仅在快速搜索模式或F7选择弹框时查询数据，否则返回空集合
        if (!Objects.equals("1", isSearchMode) && !isF7) {
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            return new DynamicObjectCollection(dataEntityType, null);
        }
        DynamicObjectCollection data = super.getData(start, limit);
        // A null or empty result is returned as is, after the cached count is zeroed.
        if (null == data || data.isEmpty()) {
			this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
			return data;
		}

        int billDataCount = this.getQueryResult().getBillDataCount();
        // Lookups skip this cap; otherwise a count of exactly CONST_100000 plus one zeroes the
        // count, shows a tip for 5000 and returns an empty page.
        if (!isF7 && Objects.equals((long) billDataCount, PermHelperConst.CONST_100000.longValue() + 1)) {
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            this.view.showTipNotification(ResManager.loadKDString("数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。", "PermUserRoleMulTypeListProvider_0",
                "bos-permission-formplugin", new Object[0]), Integer.valueOf(5000));
            return new DynamicObjectCollection(dataEntityType, null);
        }

        // Caching the page size rather than a total is enough, because getRealCount only compares
        // it with zero.
        this.pageCache.put("PERM_MAXCOUNT", String.valueOf(data.size()));
        return data;
    }
}
