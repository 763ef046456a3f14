/*
 * Gives report detail numbers the "RPD-" prefix through the shared save plugin's getNumberPrefix
 * hook.
 */
package kd.bos.permission.formplugin.sod;

/**
 * 权限风险分析报告保存插件类。
 *
 */
public class PermSodReportDetailSavePlugin extends AbstractPermSodSavePlugin {

    private static final String NUMBER_RPD = "RPD-";

    /**
     * 获取编码前缀
     *
     * @return 编码前缀
     */
    @Override
    protected String getNumberPrefix() {
        return NUMBER_RPD;
    }
}
