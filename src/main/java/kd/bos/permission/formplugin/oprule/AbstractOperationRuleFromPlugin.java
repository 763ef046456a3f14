/*
 * Common base of the operation-rule forms: the assignment page, the batch page and the dialogs
 * that edit one rule object's directors, excepted roles and excepted users. A dialog opened from
 * the assignment grid hands its opening parameters (the rule id, the rule object id and the grid
 * row) back to its opener when it closes, so the opener refreshes that row. The pages list rules
 * and rule objects in the order of the keys getOrderKey builds.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作规则相关界面的公共基类
 */
public abstract class AbstractOperationRuleFromPlugin extends AbstractFormPlugin {

    protected static final Log logger = LogFactory.getLog(AbstractOperationRuleFromPlugin.class);

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> returnData = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        this.getView().returnDataToParent(returnData);
    }

    /**
     * 排序键：各部分依次比较，前一部分相同时才比较后一部分
     */
    protected String getOrderKey(String... parts) {
        // "#" sorts below digits, letters and CJK text, so "a#..." comes before "ab#...".
        return String.join("#", parts);
    }
}
