/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The errors a validation found. */
public class ValidateResult {
    private List<OperateErrorInfo> allErrorInfo;

    public ValidateResult() {
        this(new ArrayList<>());
    }

    public ValidateResult(List<OperateErrorInfo> errors) {
        this.allErrorInfo = errors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
    private boolean showMessage;
    private List<?> successPkIds = new ArrayList<>();

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setSuccessPkIds(List<?> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }
}
