/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.exception;

/** An exception of the platform, with its error code. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : (args == null || args.length == 0 ? errorCode.getMessage() : String.format(String.valueOf(errorCode.getMessage()), args)));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public KDException(String message) {
        super(message);
    }
}
