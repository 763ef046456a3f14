/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

/** The outcome of a permission service call: a code (0 done, 1 partly done, -1 failed), a message and data. */
public class PermResult {
    private final int code;
    private final String msg;

    /** An answer by its code's name: "success" done, anything else failed. */
    public PermResult(String code, String msg) {
        this("success".equals(code) ? 0 : -1, msg, null);
    }

    public String getMsg() {
        return msg;
    }
    private final Object data;

    public PermResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public boolean isOk() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
