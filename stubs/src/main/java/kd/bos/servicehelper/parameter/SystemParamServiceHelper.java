/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.parameter;

import kd.bos.param.ParameterWriter;

public class SystemParamServiceHelper {
    public static Object getBillParameter(String entityNumber, String key) {
        return ParameterWriter.getBillParameters(entityNumber).get(key);
    }

    /** Whether errors show their stack trace: setting showStackTrace. */
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("showStackTrace");
    }
}
