/*
 * Supplies rows for the perm_userrole_multype list, but runs the query only in search mode or when
 * the list is opened as an F7 lookup. getData decides whether to query and then writes the number
 * of rows it returned, or 0, into the page cache under PERM_MAXCOUNT. getRealCount, and through it
 * getBillDataCount and getMaxCount, reads that key back, so the counts only reflect the most
 * recent getData call. Rows it returns gain a dimtypenum column resolved through the permission
 * control types.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import java.util.Map;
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
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.StringUtils;

public class PermUserRoleMulTypeListProvider extends ListDataProvider {
    private IPageCache pageCache;
    private IFormView view;

    public PermUserRoleMulTypeListProvider() {
    }

    public PermUserRoleMulTypeListProvider(IPageCache pageCache, IFormView view) {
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
        // The key is absent before any getData call, so the count is 0. Any other non-zero value
        // does not become the count itself; it only lets the base class count through.
        String maxCount = pageCache.get("PERM_MAXCOUNT");
        return StringUtils.isEmpty(maxCount) || Objects.equals("0", maxCount) ? 0 : super.getRealCount();
    }


    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("perm_userrole_multype");


        /*------判定是否是平台查询专用模式，获得isSearchMode方法-------*/
        String isSearchMode = pageCache.get("isSearchMode");

        /*-----判断是否为F7------*/
        boolean isF7 = false;
        // isF7 stays false when there is no show parameter. A lookup list is always queried and
        // never gets the too-much-data tip.
        FormShowParameter fsp = this.view.getFormShowParameter();
        if (null != fsp) {
            ListShowParameter lsp = (ListShowParameter) fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }


        /*------如果为非搜索模式，则不去执行查询（大于10万数据不查询）-------*/
        if (!Objects.equals("1", isSearchMode) && !isF7) {

            // Outside search mode and outside a lookup, no query is run. The marker is set to 0 so
            // the counts report 0, and an empty collection of the entity type is returned.
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            return new DynamicObjectCollection(type, null);
        }
        DynamicObjectCollection data = super.getData(start, limit);


        /*--------在搜索模式下判断是否超过10万数据，若超过则不展示数据------*/
        if (null != data && !data.isEmpty()) {
            // The tip fires only when this count equals CONST_100000 + 1 exactly; any other count,
            // larger or smaller, takes the normal path below.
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

                return new DynamicObjectCollection(type, null);
            }



            // Loaded once per call with an all-null request and used as a lookup from dimension
            // type to control type for every row.
            Map<String, PermCtrlType> entPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(new PermCtrlTypeReq(null,
                    null, null, null, null));

            //扩展字段
            DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
            // The property is added to the collection's type, which all the rows share, so every
            // row below can hold dimtypenum.
            dynamicObjectType.addProperty(new DynamicSimpleProperty("dimtypenum", String.class, ""));

            for (DynamicObject dyn : data) {
                String dimType = dyn.getString("itemclasstypefield");

                //缓存集合字段
                dyn.set("itemclass", dyn.getDynamicObject("itemclass"));

                PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
                // Falls back to the raw dimension type when the map has no entry. For example, a
                // row whose itemclasstypefield is X, with no X key in the map, gets dimtypenum X.
                dyn.set("dimtypenum", null == permCtrlType ? dimType : permCtrlType.getNumber());

            }
            // Stores the size of the page just returned, not a total. It only serves as a non-zero
            // marker so that getRealCount defers to the base class.
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(data.size()));
            return data;
        }
        // Reached for a null or empty result. The marker is reset so the list reports 0.
        this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
        return data;
    }
}
