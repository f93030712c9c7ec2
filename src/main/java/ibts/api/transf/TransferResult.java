package ibts.api.transf;

import java.io.Serializable;

/**
 * The outcome of a completed transfer request.
 *
 */
public class TransferResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ID of the request. */
    public final int reqId;

    /** Outcome code of the request: 31 accepted, 32 rejected. */
    public final int outcome;

    /**
     * Creates a new transfer result.
     *
     * @param reqId The id of the request.
     * @param outcome The outcome code of the request.
     */
    public TransferResult(int reqId, int outcome) {
        this.reqId = reqId;
        this.outcome = outcome;
    }
}
