/*
 * Fills in missing numbers and names on SOD records when the save operation registers its
 * validators, so validation already sees complete values. A blank number becomes the subclass
 * prefix plus the record id, generating and assigning an id first if it is still 0. For example,
 * prefix RP- and id 123 give RP-123. A blank name comes from getName, or else falls back to the
 * number.
 */
package kd.bos.permission.formplugin.sod;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.ORM;

/**
 * 权限SOD保存
 *
 */
public abstract class AbstractPermSodSavePlugin extends AbstractOperationServicePlugIn {
	
	protected abstract String getNumberPrefix();

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		long id;
		for(DynamicObject obj : dataEntities) {
			if(StringUtils.isBlank(obj.get("number"))) {
				id = obj.getLong("id");
				// A new record has id 0, so an id is generated and kept on the record; the later
				// save then uses this same id, and it matches the number.
				if(obj.getLong("id") == 0L) {
					id = ORM.create().genLongId(obj.getDataEntityType());
					obj.set("id", id);
				}
				obj.set("number", this.getNumberPrefix() + id);
			}
			if(StringUtils.isBlank(obj.getString("name"))) {
				ILocaleString name = this.getName(obj);
				if(name == null) {
					// Runs after the number step, so even a record that had a blank number gets
					// its generated number as its name.
					name = new LocaleString(obj.getString("number"));
				}
				obj.set("name", name);
			}
		}
	}

	/**
	 * 子类若需要设置名称，则返回对应的值，否则返回null，则默认为编码
	 */
	protected ILocaleString getName(DynamicObject obj) {
		return null;
	}
	
}
