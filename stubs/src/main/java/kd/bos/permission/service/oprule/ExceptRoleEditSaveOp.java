/*
 * Stand-in for the permission service's save of a rule object's excepted roles
 * (perm_exceptrole_edit's donothing_save), which cannot be had here. The roles sent in
 * listForInsertObj replace those stored for the rule object CustParam_OperationRuleObjId; none sent
 * leaves none.
 */
package kd.bos.permission.service.oprule;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExceptRoleEditSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String ruleObjId = getOption().getVariableValue("CustParam_OperationRuleObjId");
        DeleteServiceHelper.delete("perm_exceptrole", new QFilter[]{new QFilter("operationruleobj", "=", ruleObjId)});
        for (Object item : JSON.parseArray(getOption().getVariableValue("listForInsertObj", "[]"))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) item;
            DynamicObject role = BusinessDataServiceHelper.newDynamicObject("perm_exceptrole");
            role.set("operationruleobj", map.get("operationruleobj"));
            role.set("role", map.get("role"));
            SaveServiceHelper.save(new DynamicObject[]{role});
        }
    }
}
