/*
 * Registers a save-time check that rejects a rule whose main item also appears among its mutex
 * items. onAddValidators adds the validator, and validate then walks every entity being saved,
 * adding one error message for each offending entity.
 */
package kd.bos.permission.formplugin.sod;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 内控规则保存操作插件。用于保存前校验。
 *
 */
public class PermSodRuleSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PermSodRuleSaveValidator());
    }

    /**
     * 校验规则实体的保存前校验器。
     */
    private static class PermSodRuleSaveValidator extends AbstractValidator {
        @Override
        public void validate() {
            for(ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject ruleObj = (DynamicObject) dataEntity.getDataEntity();
                DynamicObjectCollection mutexCol = ruleObj.getDynamicObjectCollection("entryentity");
                // Gathers the mutexitem value of every entry row. contains matches by equals, so a
                // rule with no entry rows never gets this error.
                List<Object> mutexItemIds = new ArrayList<>(mutexCol.size());
                for (DynamicObject mutexObj : mutexCol) {
                    mutexItemIds.add(mutexObj.get("mutexitem"));
                }
                if (mutexItemIds.contains(ruleObj.get("mainitem"))) { //不允许主项目包含在互斥项目中
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "“互斥项目”不能包含有“主项目”，请修改。", "PermSodRuleSavePlugin_1", "bos-permission-formplugin"));
                }
            }
        }
    }
}
