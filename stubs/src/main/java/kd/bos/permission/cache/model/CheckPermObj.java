/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

import kd.bos.metadata.FormMetadata;

/** What a form's permission is checked on: its entity, and whether its layout is checked on its own. */
public class CheckPermObj {
    private final String entityNum;
    private final boolean enableLayoutCheckPerm;

    private CheckPermObj(String entityNum, boolean enableLayoutCheckPerm) {
        this.entityNum = entityNum;
        this.enableLayoutCheckPerm = enableLayoutCheckPerm;
    }

    public static CheckPermObj getCheckPermObj(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return new CheckPermObj(meta == null ? formNum : meta.getEntityId(),
                meta != null && Boolean.TRUE.equals(meta.getValue("layoutCheckPerm")));
    }

    public String getEntityNum() {
        return entityNum;
    }

    public boolean isEnableLayoutCheckPerm() {
        return enableLayoutCheckPerm;
    }
}
