/*
 * Stand-in for the permission service's deletion of operation rules (perm_operationruleassign's
 * donothing_del2), which cannot be had here. The rules named in delOpRuleIds are deleted with the
 * rule objects that assign them.
 */
package kd.bos.permission.service.oprule;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OperationRuleDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Object[] ruleIds = JSON.parseArray(getOption().getVariableValue("delOpRuleIds", "[]")).toArray();
        DeleteServiceHelper.delete("perm_operationruleobj", new QFilter[]{new QFilter("operationrule", "in", ruleIds)});
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("perm_operationrule"), ruleIds);
    }
}
