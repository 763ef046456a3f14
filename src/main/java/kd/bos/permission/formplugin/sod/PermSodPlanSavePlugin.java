package kd.bos.permission.formplugin.sod;

/**
 * 权限SOD保存
 *
 */
public class PermSodPlanSavePlugin extends AbstractPermSodSavePlugin {
	
	/**
	 * The prefix gives plans numbers such as RP-123 for id 123.
	 */
	private static final String NUMBER_RP = "RP-";

	@Override
	protected String getNumberPrefix() {
		return NUMBER_RP;
	}
	
}
