/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** An operation a form invokes: its key, its type and what it acts on. */
public class FormOperate extends AbstractOperate {
    private String operateKey;
    private String type;
    private IFormView view;
    private ListSelectedRowCollection listSelectedData;
    private final OperateOption option = OperateOption.create();

    public void init(String operateKey, String type, IFormView view, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
        this.listSelectedData = listSelectedData;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public OperateOption getOption() {
        return option;
    }
}
