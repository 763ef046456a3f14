/*
 * Builds the core filter for a common-role list: a role condition from the dimension and app
 * passed in the list's show parameters, an exclusion of one fixed role group, and a data-rule
 * filter on the dimtype and dimid fields.
 */
package kd.bos.permission.formplugin.plugin.usrgrprole;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.IBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.util.PermFilterUtil;

public class UsrGrpRoleListCustomFilter implements IBasedataController {

	@Override
	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {

		Map<String, Object> roleParamMap = new HashMap<String, Object>(8);
		// 获取前端传递的维度参数为指定的系统维度
		roleParamMap.put("dimType", e.getListShowParameter().getCustomParam("FormShowParam_dimension"));
		// 所属应用
		roleParamMap.put("filterAppNumsStr", e.getListShowParameter().getCustomParam("FormShowParam_appNum"));

		// 通用角色字段
		roleParamMap.put("roleIdField", "role");
		// The util may return null, so each condition is added only when present; the data-rule
		// filter below follows the same rule.
		QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);

		if (null != roleFilter) {
			e.getQfilters().add(roleFilter);
		}

		// 排除该分组下的角色
		e.addQFilter(new QFilter("role.group", "!=", "3G8DIP1FPT8X"));

		// 是否仅显示管理员管辖范围内的数据
		boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();

		Map<String, Object> paramMap = new HashMap<String, Object>(8);
		paramMap.put("dimTypeField", "dimtype");
		paramMap.put("dimIdField", "dimid");
		// The admin-charged switch is read on every call and passed along with the two field names
		// the data-rule filter is built on.
		paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);

		// 如果有数据规则,则加入 高级过滤
		QFilter dimTypeUserDataQfilter = PermFilterUtil.getDimTypeUserDataQfilter(paramMap);
		if (null != dimTypeUserDataQfilter) {
			e.getQfilters().add(dimTypeUserDataQfilter);
		}
	}

}
