/*
 * Supplies rows for the perm_usrgrprole list only in quick-search mode or an F7 lookup, and
 * returns an empty collection otherwise. Each getData call records its result size under the
 * page-cache key PERM_MAXCOUNT. getRealCount, getBillDataCount and getMaxCount read that key back,
 * so the counts remain zero until getData has stored a positive size. Returned rows gain a
 * dimtypenum text column.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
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

public class UsrGrpRoleMulTypeListProvider extends ListDataProvider {

    private IPageCache pageCache;
    
    private IFormView view;

    public UsrGrpRoleMulTypeListProvider() {
        // default constructor
    }

    /**
     * getData and getRealCount dereference pageCache and view, which the empty constructor leaves
     * null, so this constructor must be used.
     */
    public UsrGrpRoleMulTypeListProvider(IPageCache pageCache, IFormView view) {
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
        // A missing, empty or "0" value gives 0; any other value defers to the base provider's
        // count.
        return !StringUtils.isEmpty(maxCount) && !Objects.equals("0", maxCount) ? super.getRealCount() : 0;
                
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_usrgrprole");
        String isSearchMode = pageCache.get("isSearchMode");
        //是否F7弹框
        boolean isF7 = false;
        // Lookup mode is read from the show parameter cast to ListShowParameter; with no
        // parameter, isF7 stays false.
        FormShowParameter fsp = view.getFormShowParameter();
        if (null != fsp) {
            ListShowParameter lsp = (ListShowParameter)fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }

        //仅在快速搜索模式或F7选择弹框时查询数据，否则返回空集合
        if (!Objects.equals("1", isSearchMode) && !isF7) {
            // Every early return zeroes PERM_MAXCOUNT, so a positive size left by an earlier
            // search never keeps getRealCount non-zero.
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            return new DynamicObjectCollection(dataEntityType, null);
        }
        DynamicObjectCollection data = super.getData(start, limit);
        if (null == data || data.isEmpty()) {
			this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
			return data;
		}

        int billDataCount = this.getQueryResult().getBillDataCount();
        // Outside a lookup, a count of exactly CONST_100000 plus one is treated as too many rows:
        // a tip asking the user to narrow the query shows for 5000 and an empty collection is
        // returned.
        if (!isF7 && Objects.equals((long) billDataCount, PermHelperConst.CONST_100000.longValue() + 1)) {
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            this.view.showTipNotification(ResManager.loadKDString("数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。", "PermUserRoleMulTypeListProvider_0",
                "bos-permission-formplugin", new Object[0]), Integer.valueOf(5000));
            return new DynamicObjectCollection(dataEntityType, null);
        }

        DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
        // dimtypenum is added to the result's type with an empty default and filled with each
        // row's dimtype unchanged, with no control-type lookup.
        dynamicObjectType.addProperty(new DynamicSimpleProperty("dimtypenum", String.class, ""));
        for (DynamicObject dyn : data) {
            String dimType = dyn.getString("dimtype");
            dyn.set("dimtypenum", dimType);
        }
        this.pageCache.put("PERM_MAXCOUNT", String.valueOf(data.size()));
        return data;
    }
}
