/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

/** The outcome of a permission service call: code 0 for success, else a message. */
public class PermResult {
    private int code;
    private String msg;

    public PermResult() {
    }

    public PermResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static PermResult ok() {
        return new PermResult(0, "");
    }

    public static PermResult fail(String msg) {
        return new PermResult(1, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isOk() {
        return code == 0;
    }

    /** An answer by its code's name: "success" done, anything else failed. */
    public PermResult(String code, String msg) {
        this("success".equals(code) ? 0 : -1, msg, null);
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
