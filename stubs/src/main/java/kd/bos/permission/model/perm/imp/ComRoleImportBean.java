/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.imp;

import java.util.List;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;

/** A common role read from an import: its cells, its administrator groups and function permissions, and what the check resolved. */
public class ComRoleImportBean {
    private int lineNum;
    private String id;
    private String number;
    private String name;
    private String bizDomainNumber;
    private String bizDomainId;
    private String userType;
    private String createAdminGrpName;
    private String createAdminGrp;
    private String useScope;
    private String remark;
    private String enable;
    private String groupNum;
    private String groupId;
    private String dimTypeId;
    private List<ComRoleAdminGrp> comRoleAdminGrpList;
    private List<ComRoleFuncPerm> funcPermList;
    private OperationTypeEnum operationTypeEnum;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizDomainNumber() {
        return bizDomainNumber;
    }

    public void setBizDomainNumber(String bizDomainNumber) {
        this.bizDomainNumber = bizDomainNumber;
    }

    public String getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(String bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getCreateAdminGrpName() {
        return createAdminGrpName;
    }

    public void setCreateAdminGrpName(String createAdminGrpName) {
        this.createAdminGrpName = createAdminGrpName;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public List<ComRoleAdminGrp> getComRoleAdminGrpList() {
        return comRoleAdminGrpList;
    }

    public void setComRoleAdminGrpList(List<ComRoleAdminGrp> comRoleAdminGrpList) {
        this.comRoleAdminGrpList = comRoleAdminGrpList;
    }

    public List<ComRoleFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<ComRoleFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public OperationTypeEnum getOperationTypeEnum() {
        return operationTypeEnum;
    }

    public void setOperationTypeEnum(OperationTypeEnum operationTypeEnum) {
        this.operationTypeEnum = operationTypeEnum;
    }
}
