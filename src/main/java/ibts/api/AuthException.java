package ibts.api;

/**
 * Thrown when a caller gives a wrong secret, or its id lacks the
 * capability for the operation it asks for.
 *
 */
public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new authentication exception.
     *
     * @param message What went wrong.
     */
    public AuthException(String message) {
        super(message);
    }
}
