/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.resp.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The base data loaded: users by id. */
public class GetBaseDataDynMapResp {
    private final Map<Object, DynamicObject> userDynMap = new HashMap<>();

    public Map<Object, DynamicObject> getUserDynMap() {
        return userDynMap;
    }
}
