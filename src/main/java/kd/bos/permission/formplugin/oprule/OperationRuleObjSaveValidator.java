/*
 * Checks the rule-to-object assignments a save enables: each business object must have the
 * operation type its rule acts on and every field its rule's condition names. The objects of one
 * rule are checked together through OperationRuleMatcher, and each one that fails is refused with
 * the matcher's message. Disabled assignments are saved unchecked.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;

/**
 * 特殊数据权限规则应用对象保存校验
 */
public class OperationRuleObjSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 按规则分组，每个规则的业务对象批量匹配
        Map<String, List<ExtendedDataEntity>> ruleDataMap = new LinkedHashMap<>();
        Map<String, DynamicObject> ruleMap = new LinkedHashMap<>();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObject rule = obj.getDynamicObject("operationrule");
            if (!obj.getBoolean("objenabled") || rule == null || obj.getDynamicObject("entitytype") == null) {
                continue;
            }
            String ruleId = rule.getString("id");
            ruleMap.put(ruleId, rule);
            ruleDataMap.computeIfAbsent(ruleId, k -> new ArrayList<>()).add(dataEntity);
        }

        for (Map.Entry<String, List<ExtendedDataEntity>> entry : ruleDataMap.entrySet()) {
            DynamicObject rule = ruleMap.get(entry.getKey());
            Set<String> entityNumbers = new HashSet<>();
            for (ExtendedDataEntity dataEntity : entry.getValue()) {
                entityNumbers.add(dataEntity.getDataEntity().getString("entitytype_id"));
            }
            Set<String> fields = PermFormCommonUtil.parseFilterGrid(rule.getString("rule"));
            Map<String, OperationRuleMatcher.Result> resultMap =
                    new OperationRuleMatcher(entityNumbers, rule.getString("operation_type"), fields).match();
            for (ExtendedDataEntity dataEntity : entry.getValue()) {
                OperationRuleMatcher.Result result = resultMap.get(dataEntity.getDataEntity().getString("entitytype_id"));
                if (result != null && !result.isSuccess()) {
                    this.addErrorMessage(dataEntity, result.getMessage());
                }
            }
        }
    }
}
