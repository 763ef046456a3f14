/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.exception;

/** A business error: its code's message, formatted with the arguments where it has any. */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final String message;

    public KDBizException(ErrorCode errorCode, Object... args) {
        this.errorCode = errorCode;
        String m = errorCode.getMessage();
        this.message = m != null && args != null && args.length > 0 ? String.format(m, args) : m;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
