/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.OperationService;

/** Runs an entity's operation, with its plug-ins, outside a form. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return OperationService.execute(FormMetadata.get(entityNumber), operationKey, dataEntities, option);
    }
}
