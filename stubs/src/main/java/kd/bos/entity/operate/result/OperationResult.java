/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import java.util.HashMap;
import java.util.Map;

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

    @SuppressWarnings("unchecked")
    public List<OperateErrorInfo> getAllErrorInfo() {
        return (List<OperateErrorInfo>) (List<?>) errors;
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

    /** The errors of the validators, grouped as the validators found them. */
    public ValidateResultCollection getValidateResult() {
        ValidateResultCollection c = new ValidateResultCollection();
        kd.bos.entity.validate.ValidateResult r = new kd.bos.entity.validate.ValidateResult();
        for (IOperateInfo info : errors) {
            if (info instanceof OperateErrorInfo) {
                r.getAllErrorInfo().add((OperateErrorInfo) info);
            }
        }
        if (!r.getAllErrorInfo().isEmpty()) {
            c.getValidateErrors().add(r);
        }
        return c;
    }

    private final java.util.Map<String, String> customData = new java.util.HashMap<>();

    /** What the operation's plug-ins hand back besides the result. */
    public java.util.Map<String, String> getCustomData() {
        return customData;
    }
    private int billCount;
    private String formId;

    private boolean showMessage;
    private int messageType;

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setSuccessPkIds(List<?> pkIds) {
        successPkIds.clear();
        successPkIds.addAll(pkIds);
    }

    public void setAllErrorInfo(List<OperateErrorInfo> infos) {
        errors.clear();
        errors.addAll(infos);
    }

    private Map<Object, String> billNos = new HashMap<>();

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    /** The checks that found errors; their errors count among this result's. */
    public void setValidateResult(ValidateResultCollection validateResult) {
        for (ValidateResult r : validateResult.getValidateErrors()) {
            errors.addAll(r.getAllErrorInfo());
        }
    }
}
