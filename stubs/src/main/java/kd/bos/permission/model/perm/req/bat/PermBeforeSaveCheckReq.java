/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.bat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.permission.enums.EnumsImportType;

/** The rows of an import batch to check before they are saved, with what the check needs. */
public class PermBeforeSaveCheckReq {
    private EnumsImportType enumsImportType;
    private List<String> keyFieldList;
    private List<?> needCheckBeanList = new ArrayList<>();
    private Map<?, ?> needCheckBeanMap = new HashMap<>();
    private Map<String, Object> checkNeedParamMap = new HashMap<>();

    public EnumsImportType getEnumsImportType() {
        return enumsImportType;
    }

    public void setEnumsImportType(EnumsImportType enumsImportType) {
        this.enumsImportType = enumsImportType;
    }

    public void setKeyFieldList(List<String> keyFieldList) {
        this.keyFieldList = keyFieldList;
    }

    public List<?> getNeedCheckBeanList() {
        return needCheckBeanList;
    }

    public void setNeedCheckBeanList(List<?> needCheckBeanList) {
        this.needCheckBeanList = needCheckBeanList;
    }

    public Map<?, ?> getNeedCheckBeanMap() {
        return needCheckBeanMap;
    }

    public void setNeedCheckBeanMap(Map<?, ?> needCheckBeanMap) {
        this.needCheckBeanMap = needCheckBeanMap;
    }

    public Map<String, Object> getCheckNeedParamMap() {
        return checkNeedParamMap;
    }

    public void setCheckNeedParamMap(Map<String, Object> checkNeedParamMap) {
        this.checkNeedParamMap = checkNeedParamMap;
    }
}
