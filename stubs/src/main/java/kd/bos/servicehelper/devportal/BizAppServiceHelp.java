/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.FormMetadata;

/** The app a form belongs to, from its metadata. */
public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? null : meta.getAppId();
    }
}
