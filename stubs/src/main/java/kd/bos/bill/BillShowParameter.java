/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill or base data form, new or with the key of a stored object. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (billStatus == null && pkId != null) {
            setStatus(OperationStatus.EDIT);
        }
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                : billStatus == BillOperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
    }
}
