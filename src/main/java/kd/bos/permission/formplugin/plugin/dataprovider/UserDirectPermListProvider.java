/*
 * Supplies rows for the perm_userpermdetail list, querying only in search mode or as an F7 lookup.
 * It keeps the row count of the last load in the page cache under PERM_MAXCOUNT for getRealCount,
 * getBillDataCount and getMaxCount. When rows come back, each one gains three extra columns: the
 * number of its dimension control type, and the number and name of the cloud of its business
 * application. The clouds are looked up once for the distinct application ids on the page.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import java.util.Iterator;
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

public class UserDirectPermListProvider extends ListDataProvider {
    private IPageCache pageCache;
    private IFormView view;

    public UserDirectPermListProvider() {
    }

    public UserDirectPermListProvider(IPageCache pageCache, IFormView view) {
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
        String maxCount = this.pageCache.get("PERM_MAXCOUNT");
        // The count is 0 until getData has stored a non-zero marker; after that the base class
        // count is used.
        return StringUtils.isEmpty(maxCount) || Objects.equals("0", maxCount) ? 0 : super.getRealCount();
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("perm_userpermdetail");
        String isSearchMode = pageCache.get("isSearchMode");

        /*-----判断是否为F7------*/
        boolean isF7 = false;
        // isF7 is true only for a list opened as a lookup; a missing show parameter leaves it
        // false.
        FormShowParameter fsp = this.view.getFormShowParameter();
        if (null != fsp) {
            ListShowParameter lsp = (ListShowParameter) fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }


        /*------如果为非搜索模式，则不去执行查询（大于10万数据不查询）-------*/
        if (!Objects.equals("1", isSearchMode) && !isF7) {
            // Without search mode or a lookup, no query runs and the counts report 0.
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            return new DynamicObjectCollection(type, null);
        } else {
            DynamicObjectCollection data = super.getData(start, limit);
            if (null != data && !data.isEmpty()) {
                int billDataCount = getQueryResult().getBillDataCount();
                // The long comparison matches only when the count is exactly CONST_100000 + 1, and
                // never applies to a lookup.
                if (!isF7 && Objects.equals(Long.valueOf((long)billDataCount), PermHelperConst.CONST_100000 + 1L)) {
                    this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
                    this.view.showTipNotification(ResManager.loadKDString("数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。", "PermUserRoleMulTypeListProvider_0", "bos-permission-formplugin", new Object[0]), 5000);
                    return new DynamicObjectCollection(type, null);
                } else {
                    // Collecting into a set means each application id is fetched only once,
                    // however many rows share it.
                    Set<String> appIdSet = (Set)data.stream().map((x) -> {
                        return x.getString("bizapp_id");
                    }).collect(Collectors.toSet());
                    Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
                    Map<String, PermCtrlType> entPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(new PermCtrlTypeReq(null,
                            null, null, null, null));
                    DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
                    // All three columns are added to the shared row type before any row is filled
                    // in.
                    dynamicObjectType.addProperty(new DynamicSimpleProperty("dimtypenum", String.class, ""));
                    dynamicObjectType.addProperty(new DynamicSimpleProperty("cloudnum", String.class, ""));
                    dynamicObjectType.addProperty(new DynamicSimpleProperty("cloudname", String.class, ""));
                    Iterator<DynamicObject> iterator = data.iterator();

                    while(iterator.hasNext()) {
                        DynamicObject dyn = iterator.next();
                        String dimType = dyn.getString("dimtype");
                        PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
                        // An unknown dimension type is shown as its raw value instead of a control
                        // type number.
                        dyn.set("dimtypenum", null == permCtrlType ? dimType : permCtrlType.getNumber());
                        String bizapp_id = dyn.getString("bizapp_id");
                        Cloud cloud = cloudMap.get(bizapp_id);
                        // When a row's application has no entry in cloudMap, cloudnum and
                        // cloudname are left unset for that row.
                        if (null != cloud) {
                            dyn.set("cloudnum", cloud.getCloudNumber());
                            dyn.set("cloudname", cloud.getCloudName());
                        }
                    }

                    // Stores the page size only as a non-zero marker that lets getRealCount defer
                    // to the base class.
                    this.pageCache.put("PERM_MAXCOUNT", String.valueOf(data.size()));
                    return data;
                }
            } else {
                // A null or empty result resets the marker so the list reports 0.
                this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
                return data;
            }
        }
    }
}
