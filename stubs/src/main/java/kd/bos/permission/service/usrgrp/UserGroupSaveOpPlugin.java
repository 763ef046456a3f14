/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.usrgrp;


import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The save of a user group: the parents and children the edit form hands on in the option
 * (parentUserGroupIds, childUserGroupIds) replace the group's stored inheritance.
 */
public class UserGroupSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String parents = getOption().getVariableValue("parentUserGroupIds");
        String children = getOption().getVariableValue("childUserGroupIds");
        if (parents == null || children == null) {
            return;
        }
        for (DynamicObject group : e.getDataEntities()) {
            long id = group.getLong("id");
            DeleteServiceHelper.delete("perm_usrgrp_inh", new QFilter[]{new QFilter("children", "=", id).or("parent", "=", id)});
            for (Long parent : JSON.parseArray(parents, Long.class)) {
                link(parent, id);
            }
            for (Long child : JSON.parseArray(children, Long.class)) {
                link(id, child);
            }
            // the grids only show the inheritance: it is kept in perm_usrgrp_inh, not on the group
            group.getDynamicObjectCollection("parententity").clear();
            group.getDynamicObjectCollection("childrenentity").clear();
            DataStore.get().save(group);
        }
    }

    private static void link(long parent, long child) {
        DynamicObject inh = BusinessDataServiceHelper.newDynamicObject("perm_usrgrp_inh");
        inh.set("parent", DataStore.get().load("bos_usrgrp", parent));
        inh.set("children", DataStore.get().load("bos_usrgrp", child));
        DataStore.get().save(inh);
    }

}
