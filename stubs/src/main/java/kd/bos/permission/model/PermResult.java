/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

/** The outcome of a permission service call: code 0 for success, else a message. */
public class PermResult {
    private int code;
    private String msg;

    public PermResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static PermResult ok() {
        return new PermResult(0, "");
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isOk() {
        return code == 0;
    }

    private Object data;

    public PermResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
