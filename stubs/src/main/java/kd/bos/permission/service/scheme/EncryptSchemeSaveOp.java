/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.DataStore;
import kd.bos.permission.cache.model.EncryptionScheme;

/** The permission service's save of an encryption scheme: a scheme saved without a key gets its first version's key. */
public class EncryptSchemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject obj : e.getDataEntities()) {
            if (StringUtils.isNotBlank(obj.getString("schemekey"))) {
                continue;
            }
            EncryptionScheme scheme = new EncryptionScheme();
            scheme.setPkId(obj.getLong("id"));
            scheme.setNumber(obj.getString("number"));
            scheme.setAlgorithm(obj.getString("algorithm"));
            scheme.setLength(Integer.parseInt(obj.getString("length")));
            scheme.setSource(obj.getString("source"));
            scheme.setVersion("1.0");
            scheme.setTrustDataKey(obj.getString("trust_data_key_tag"));
            obj.set("version", scheme.getVersion());
            obj.set("schemekey", new EncryptSchemeService().getSchemeKey(scheme));
            DataStore.get().save(obj);
        }
    }
}
