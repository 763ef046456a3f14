/*
 * In edit mode, for a group loaded from the database, the entity type field is disabled once any
 * perm_sod_rule row points at this group. Switching it would change the item source for those
 * rules.
 */
package kd.bos.permission.formplugin.sod;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 互斥规则分类表单插件
 */
public class PermSodRuleGroupFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        lockEntityType();
    }

    /**
     * 分类下存在规则时，实体类型不能修改
     */
    private void lockEntityType() {
        if(this.getView().getFormShowParameter().getStatus() != OperationStatus.EDIT) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        if(!dataEntity.getDataEntityState().getFromDatabase()) {
            return;
        }
        // An existence query avoids loading the rules; only whether at least one matches is
        // needed.
        QFilter[] filters = new QFilter[]{new QFilter("group", "=", dataEntity.getPkValue())};
        boolean exists = QueryServiceHelper.exists("perm_sod_rule", filters);
        this.getView().setEnable(!exists,  "entitytype");
    }
}
