package ibts.api.transf;

/**
 * Thrown when a transfer request cannot be handled as asked.
 *
 */
public class TransferException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new transfer exception.
     *
     * @param message What went wrong.
     */
    public TransferException(String message) {
        super(message);
    }
}
