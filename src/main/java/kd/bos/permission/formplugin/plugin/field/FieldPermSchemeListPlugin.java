/*
 * Filters the field-permission scheme tree list and guards its operations. Outside lookup mode,
 * only rows whose issystem equals 0 are shown, so preset schemes stay hidden, while lookup
 * selection sees every row. Any operation whose source is not a FormOperate is cancelled before it
 * runs.
 */
package kd.bos.permission.formplugin.plugin.field;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 字段权限方案列表
 */
public class FieldPermSchemeListPlugin extends AbstractTreeListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        ListShowParameter lsp = (ListShowParameter) fsp;
        // 如果是查找选择模式则不过滤
        if (!lsp.isLookUp()) {
            // 不显示预制字段权限方案
            e.getQFilters().add(new QFilter("issystem", "=", "0"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        if (!(source instanceof FormOperate)) {
            e.setCancel(true);
        }
    }
}
