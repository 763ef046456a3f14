/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** A check an operation runs on its objects before it acts; errors stop the operation. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), ErrorLevel.Error, dataEntity.getBillPkId());
        info.setMessage(message);
        errors.add(info);
        errorIndexes.add(dataEntity.getDataEntityIndex());
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    private final Set<Integer> errorIndexes = new HashSet<>();

    /** The positions of the data entities this validator refused. */
    public Set<Integer> getErrorIndexes() {
        return errorIndexes;
    }
}
