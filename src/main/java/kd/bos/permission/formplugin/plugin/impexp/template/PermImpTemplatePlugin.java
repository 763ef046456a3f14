/*
 * Fills a base-data drop-down in permission import templates with the numbers of permission
 * control types. Each subclass overrides beforeSetBaseData and calls beforeSetBaseDataCommon with
 * its own column key. The common routine queries IsoDimHelper, maps each result to its number, and
 * stores the list in the event's drop-down map under that key.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;

public class PermImpTemplatePlugin implements ImportTemplateListener {
    protected void beforeSetBaseDataCommon(BeforeDownloadImportTemplateEvent evt, String import_dimtype_flag) {
        List<String> dimTypeList = null;
        // Only the first and fourth criteria are set, each to a one-element set; the other three
        // are left null.
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(ListUtil.newHashSet(new String[]{"1"}),
                null, null,
                ListUtil.newHashSet(new String[]{"bos_objecttype"}), null);

        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);

        if (!CollectionUtils.isEmpty(permCtrlTypeList)) {
            dimTypeList = permCtrlTypeList.stream().map(PermCtrlType::getNumber).collect(Collectors.toList());
        } else {
            // 未取到控制类型时默认使用组织维度
            dimTypeList = ListUtil.newArrayList(new String[]{"DIM_ORG"});
        }
        // Put replaces any list already held for this key, so a key that is filled twice keeps the
        // later list.
        evt.getBaseDataDropDownValues().put(import_dimtype_flag, dimTypeList);
    }
}
