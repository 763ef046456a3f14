/*
 * Stand-in for the permission service's save of a rule object's excepted users and user groups
 * (perm_exceptuser_edit's donothing_save), which cannot be had here. For each grid the dialog
 * marked changed (CHANGE_USER, CHANGE_USERGROUP), the records listed for deletion go, the listed
 * new records are added and the listed kept records are written again.
 */
package kd.bos.permission.service.oprule;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExceptUserEditSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if ("1".equals(getOption().getVariableValue("CHANGE_USER", null))) {
            apply("perm_exceptuser", "user", "excUser", "exceptUser", "OpRuleExcUserObjPkId");
        }
        if ("1".equals(getOption().getVariableValue("CHANGE_USERGROUP", null))) {
            apply("perm_exceptusrgrp", "usergroup", "excUserGroup", "exceptUserGroup", "OpRuleExcUserGroupPkId");
        }
    }

    private void apply(String entity, String field, String deleteSuffix, String listSuffix, String pkKey) {
        String deleteIds = getOption().getVariableValue("forDeleteIds_" + deleteSuffix, "[]");
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), JSON.parseArray(deleteIds).toArray());
        for (Object item : JSON.parseArray(getOption().getVariableValue("listForInsertObj_" + listSuffix, "[]"))) {
            save(field, BusinessDataServiceHelper.newDynamicObject(entity), item);
        }
        for (Object item : JSON.parseArray(getOption().getVariableValue("listForUpdateObj_" + listSuffix, "[]"))) {
            Object pk = ((Map<?, ?>) item).get(pkKey);
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (stored != null) {
                save(field, stored, item);
            }
        }
    }

    private static void save(String field, DynamicObject obj, Object item) {
        Map<?, ?> map = (Map<?, ?>) item;
        obj.set("operationruleobj", map.get("operationruleobj"));
        obj.set(field, map.get(field));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
