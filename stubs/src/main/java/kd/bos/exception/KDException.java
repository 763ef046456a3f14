/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.exception;

/** The platform's unchecked exception. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
