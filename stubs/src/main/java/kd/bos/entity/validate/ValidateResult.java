/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The errors a validation found. */
public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo;

    public ValidateResult() {
        this(new ArrayList<>());
    }

    public ValidateResult(List<OperateErrorInfo> errors) {
        this.allErrorInfo = errors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
