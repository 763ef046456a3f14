/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Writes an object as JSON text. */
public class DataEntitySerializer {
    public static String serializerToString(Object obj, DataEntitySerializerOption option) {
        return JSON.toJSONString(obj);
    }
}
