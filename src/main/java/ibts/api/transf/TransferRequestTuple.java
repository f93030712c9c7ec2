package ibts.api.transf;

import java.io.Serializable;
import java.util.Date;

/**
 * A transfer request as it is stored and handed to clients.
 *
 */
public class TransferRequestTuple implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int id;
    public final int senderBankId;
    public final int senderAccountId;
    public final int receiverBankId;
    public final int receiverAccountId;
    public final int amount;

    /** Status code: 1 new, 2 done. */
    public final int status;

    /** Outcome code: 30 undetermined, 31 accepted, 32 rejected. */
    public final int outcome;

    public final Date arrivalDate;

    /**
     * Creates a new transfer request tuple.
     */
    public TransferRequestTuple(int id, int senderBankId, int senderAccountId, int receiverBankId,
            int receiverAccountId, int amount, int status, int outcome, Date arrivalDate) {
        this.id = id;
        this.senderBankId = senderBankId;
        this.senderAccountId = senderAccountId;
        this.receiverBankId = receiverBankId;
        this.receiverAccountId = receiverAccountId;
        this.amount = amount;
        this.status = status;
        this.outcome = outcome;
        this.arrivalDate = arrivalDate;
    }

    /**
     * Prints the fields of this tuple on one line to standard output.
     */
    public void dump() {
        System.out.print(id + "\t" + senderBankId + "\t" + senderAccountId + "\t" + receiverBankId + "\t"
                + receiverAccountId + "\t" + amount + "\t" + status + "\t" + outcome + "\t" + arrivalDate);
    }
}
