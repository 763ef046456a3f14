/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** The errors a validator found. */
public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
