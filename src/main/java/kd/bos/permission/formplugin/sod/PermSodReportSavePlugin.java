/*
 * Gives risk report numbers the "RPT-" prefix through the shared save plugin's getNumberPrefix
 * hook.
 */
package kd.bos.permission.formplugin.sod;

/**
 * 风险报告保存插件类
 * 
 */
public class PermSodReportSavePlugin extends AbstractPermSodSavePlugin {

    private static final String NUMBER_RPT = "RPT-";

    /**
     * 获取编码前缀
     *
     * @return 编码前缀
     */
    @Override
    protected String getNumberPrefix() {
        return NUMBER_RPT;
    }
}
