/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.exception;

/** A business error: its message is shown to the user. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("BOS_BIZEXCEPTION", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
    private static final long serialVersionUID = 1L;
}
