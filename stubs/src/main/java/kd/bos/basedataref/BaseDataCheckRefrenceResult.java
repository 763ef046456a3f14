/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final boolean refence;
    private final String refEntityId;

    public BaseDataCheckRefrenceResult(boolean refence, String refEntityId) {
        this.refence = refence;
        this.refEntityId = refEntityId;
    }

    public boolean isRefence() {
        return refence;
    }
}
