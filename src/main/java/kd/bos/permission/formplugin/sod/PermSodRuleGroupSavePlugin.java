/*
 * Registers a save validator that checks every configured mutex property of a rule group against
 * the group's chosen entity type. A group is reported when a property's first dotted segment is
 * not a property of that type.
 */
package kd.bos.permission.formplugin.sod;

import java.util.List;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 互斥规则分类保存插件
 */
public class PermSodRuleGroupSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PermSodRuleGroupSaveValidator());
    }

    /**
     * 互斥项目属性存在校验
     */
    private static class PermSodRuleGroupSaveValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                String entityType = obj.getString("entitytype");
                // Groups with no entity type, or one unknown to the metadata cache, are skipped
                // because there is nothing to check against.
                if(entityType == null) {
                    continue;
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);
                if(dataEntityType == null) {
                    continue;
                }
                String property = obj.getString("property");
                List<String> properties = BaseUtils.getMulComboValues(property);
                for (String prop : properties) {
                    // Only the part before the first dot is checked. For a path such as
                    // entry.field only the top-level entry must exist, since nested properties are
                    // not resolved here.
                    String[] props = prop.split("\\.");
                    if(props.length < 1 || dataEntityType.getProperty(props[0]) != null) {
                        // 要校验的属性存在（有可能是子实体属性）
                        continue;
                    }
                    // One error is added per missing property, so a group with two bad properties
                    // gets two messages naming the entity's display name and the property.
                    super.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "实体类型“%1$s”不存在“%2$s”属性，请修改“互斥项目属性”。",
                            "PermSodRuleGroupSavePlugin_1",
                            "bos-permission-formplugin", new Object[0]), dataEntityType.getDisplayName(), prop));
                }
            }
        }
    }
}
