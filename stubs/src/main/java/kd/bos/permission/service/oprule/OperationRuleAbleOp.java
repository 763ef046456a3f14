/*
 * Stand-in for the permission service's enabling and disabling of a rule on a business object
 * (perm_operationruleassign's donothing_able), which cannot be had here. The option names the
 * rule (opRuleId), the rule object where one is stored (opObjId), the business objects with their
 * apps (entityAppMap) and the state asked for (enable). The rule objects are stored or updated
 * through perm_operationruleobj's save, whose checks apply; a refused save fails the operation
 * with their messages.
 */
package kd.bos.permission.service.oprule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationRuleAbleOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String ruleId = getOption().getVariableValue("opRuleId");
        String objId = getOption().getVariableValue("opObjId", null);
        boolean enable = Boolean.parseBoolean(getOption().getVariableValue("enable"));
        JSONObject entityAppMap = JSON.parseObject(getOption().getVariableValue("entityAppMap", "{}"));
        List<DynamicObject> objs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : entityAppMap.entrySet()) {
            for (Object appId : (JSONArray) entry.getValue()) {
                DynamicObject obj = objId == null || objId.isEmpty() ? null : DataStore.get().load("perm_operationruleobj", objId);
                if (obj == null) {
                    List<DynamicObject> found = DataStore.get().query("perm_operationruleobj", new QFilter[]{
                            new QFilter("operationrule", "=", ruleId), new QFilter("entitytype", "=", entry.getKey()),
                            new QFilter("bizapp", "=", appId)});
                    obj = found.isEmpty() ? null : found.get(0);
                }
                if (obj == null) {
                    obj = BusinessDataServiceHelper.newDynamicObject("perm_operationruleobj");
                    obj.set("id", ORM.create().genStringId("perm_operationruleobj"));
                    obj.set("operationrule", ruleId);
                    obj.set("entitytype", entry.getKey());
                    obj.set("bizapp", appId);
                }
                obj.set("objenabled", enable);
                objs.add(obj);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "perm_operationruleobj",
                objs.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            StringJoiner msg = new StringJoiner("\n");
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.add(info.getMessage());
            }
            throw new KDBizException(msg.toString());
        }
    }
}
