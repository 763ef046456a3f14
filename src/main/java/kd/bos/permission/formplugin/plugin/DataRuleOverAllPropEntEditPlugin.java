/*
 * Form plugin whose operation hooks only delegate to AbstractFormPlugin, adding no behaviour of
 * its own before or after operations.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 已废弃类
 */
@Deprecated
public class DataRuleOverAllPropEntEditPlugin extends AbstractFormPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}

}
