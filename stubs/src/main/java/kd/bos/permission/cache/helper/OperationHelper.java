/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.PermResult;

public class OperationHelper {
    /** An operation's result as the permission service's answer: done, or failed with its errors. */
    public static PermResult returnPermResultByOpResult(OperationResult result) {
        if (result != null && result.isSuccess()) {
            return new PermResult(0, result.getMessage(), result.getSuccessPkIds());
        }
        String msg = result == null ? null : result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("\n"));
        return new PermResult(-1, msg == null || msg.isEmpty() ? (result == null ? null : result.getMessage()) : msg, null);
    }
}
