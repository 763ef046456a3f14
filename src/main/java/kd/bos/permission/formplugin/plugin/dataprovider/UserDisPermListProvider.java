/*
 * Supplies rows for the perm_direct_disperm list, but only in quick-search mode or an F7 lookup;
 * otherwise it returns an empty collection. Each getData call stores its result size under the
 * page-cache key PERM_MAXCOUNT. getRealCount, getBillDataCount and getMaxCount read that key back,
 * so the counts stay zero until getData has stored a positive size. Returned rows gain three text
 * columns: the control-type number for dimtype, and the cloud number and name for bizapp_id.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.StringUtils;

public class UserDisPermListProvider extends ListDataProvider {

    private IPageCache pageCache;
    
    private IFormView view;

    public UserDisPermListProvider() {
        // default constructor
    }

    /**
     * getData and getRealCount both dereference pageCache and view, so this constructor, not the
     * empty one, must be used before either is called.
     */
    public UserDisPermListProvider(IPageCache pageCache, IFormView view) {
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
        
        // A missing, empty or "0" value, as written by any early return in getData, yields 0; any
        // other stored size defers to the base count.
        String maxCount = pageCache.get("PERM_MAXCOUNT");
        return !StringUtils.isEmpty(maxCount) && !Objects.equals("0", maxCount) ? super.getRealCount() : 0;
                
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_direct_disperm");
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
        // The null or empty result is passed back as is, after zeroing the cached count.
        if (null == data || data.isEmpty()) {
			this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
			return data;
		}

        int billDataCount = this.getQueryResult().getBillDataCount();
        // Outside a lookup, a count of exactly CONST_100000 plus one is treated as too many rows:
        // the count is zeroed, a tip asking the user to narrow the query shows for 5000, and an
        // empty collection replaces the page.
        if (!isF7 && Objects.equals((long) billDataCount, PermHelperConst.CONST_100000.longValue() + 1)) {
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            this.view.showTipNotification(ResManager.loadKDString("数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。", "PermUserRoleMulTypeListProvider_0",
                "bos-permission-formplugin", new Object[0]), Integer.valueOf(5000));
            return new DynamicObjectCollection(dataEntityType, null);
        }
        
        // Clouds are fetched once for the distinct bizapp_id values on this page, and control
        // types once with an all-null request, so the loop below only reads maps.
        Set<String> appIdSet = data.stream().map(x -> x.getString("bizapp_id")).collect(Collectors.toSet());
        Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
        Map<String, PermCtrlType> entPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null));
        DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
        dynamicObjectType.addProperty(new DynamicSimpleProperty("dimtypenum", String.class, ""));
        dynamicObjectType.addProperty(new DynamicSimpleProperty("cloudnum", String.class, ""));
        dynamicObjectType.addProperty(new DynamicSimpleProperty("cloudname", String.class, ""));
        for (DynamicObject dyn : data) {
            String dimType = dyn.getString("dimtype");
            PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
            // A dimtype with no matching control type keeps its raw value, and a row whose app has
            // no cloud keeps the empty default in both cloud columns.
            dyn.set("dimtypenum", null == permCtrlType ? dimType : permCtrlType.getNumber());
            String bizapp_id = dyn.getString("bizapp_id");
            Cloud cloud = cloudMap.get(bizapp_id);
            if (null != cloud) {
                dyn.set("cloudnum", cloud.getCloudNumber());
                dyn.set("cloudname",cloud.getCloudName());
            }
        }
        // The stored value is this page's row count, for example "20" for a 20-row page, which
        // only tells getRealCount to use the base count.
        this.pageCache.put("PERM_MAXCOUNT", String.valueOf(data.size()));
        return data;
    }
}
