/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.PermResult;

public class OperationHelper {
    /** An operation's result as a permission result: its errors joined into the message. */
    public static PermResult returnPermResultByOpResult(OperationResult result) {
        if (result == null) {
            return PermResult.fail("");
        }
        if (result.isSuccess()) {
            return PermResult.ok();
        }
        StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            msg.append(msg.length() == 0 ? "" : " ").append(info.getMessage());
        }
        return PermResult.fail(msg.toString());
    }
}
