/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The errors a validation found. */
public class ValidateResult {
    private final List<OperateErrorInfo> errors;

    public ValidateResult(List<OperateErrorInfo> errors) {
        this.errors = errors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
