/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/** What an operation did: success, the keys it acted on, and its errors. */
public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> infos = new ArrayList<>();
        for (IOperateInfo info : errors) {
            infos.add((OperateErrorInfo) info);
        }
        return infos;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The validators' errors, as one result. */
    public ValidateResultCollection getValidateResult() {
        ValidateResultCollection results = new ValidateResultCollection();
        if (!errors.isEmpty()) {
            results.getValidateErrors().add(new ValidateResult(getAllErrorInfo()));
        }
        return results;
    }

    private final java.util.Map<String, String> customData = new java.util.HashMap<>();

    /** What the operation's plug-ins hand back besides the result. */
    public java.util.Map<String, String> getCustomData() {
        return customData;
    }
}
