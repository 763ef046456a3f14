/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

/** The outcome of a permission service call: ok, or a code and a message. */
public class PermResult {
    private final String code;
    private final String msg;

    public PermResult(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
