/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.usrgrp;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The delete of a user group the list hands on in the option (usrGrpId): the group goes, with its
 * inheritance and its members.
 */
public class UserGroupDeleteOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String groupId = getOption().getVariableValue("usrGrpId");
        if (groupId == null) {
            return;
        }
        long id = Long.parseLong(groupId);
        DeleteServiceHelper.delete("perm_usrgrp_inh", new QFilter[]{new QFilter("children", "=", id).or("parent", "=", id)});
        DeleteServiceHelper.delete("bos_usergroupstaff", new QFilter[]{new QFilter("usergroup", "=", id)});
        DataStore.get().delete("bos_usrgrp", id);
    }
}
