/*
 * Stand-in for the permission service's save of a rule object's directors (perm_director_edit's
 * donothing_save), which cannot be had here. The dialog sends the work in the option: the ids of
 * the stored perm_director records to delete (oldPkIds) and one director-department pair per new
 * record (forSaveObjs), all for the rule object opRuleObjId.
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

public class DirectorEditSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String oldPkIds = getOption().getVariableValue("oldPkIds", "[]");
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("perm_director"),
                JSON.parseArray(oldPkIds).toArray());
        String forSaveObjs = getOption().getVariableValue("forSaveObjs", "[]");
        for (Object item : JSON.parseArray(forSaveObjs)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) item;
            DynamicObject director = BusinessDataServiceHelper.newDynamicObject("perm_director");
            director.set("operationruleobj", map.get("operationruleobj"));
            director.set("director", map.get("director"));
            director.set("org", map.get("org"));
            SaveServiceHelper.save(new DynamicObject[]{director});
        }
    }
}
