package ibts.api.transf;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Set;

/**
 * Remote interface of the transfer manager, which passes transfer
 * requests between the accounts of banks.
 *
 */
public interface TransferManager extends Remote {

    /**
     * Sends a transfer request from an account of the sender bank to an
     * account of the receiver bank.
     */
    void send(int reqId, int senderBankId, int senderAccountId, int receiverBankId, int receiverAccountId, int amount)
            throws RemoteException, SQLException;

    /**
     * Returns the results of up to {@code numReqs} completed outgoing
     * requests of a bank.
     */
    Set<TransferResult> getCompletedRequestsOf(int senderBankId, int numReqs)
            throws RemoteException, SQLException;

    /**
     * Returns up to {@code numReqs} new incoming requests of a bank.
     */
    Set<TransferRequestTuple> getNewRequestsFor(int receiverBankId, int numReqs)
            throws RemoteException, SQLException;

    /**
     * Deletes a completed outgoing request.
     */
    void deleteRequest(int senderBankId, int senderAccountId, int reqId)
            throws RemoteException, TransferException, SQLException;

    /**
     * Accepts an incoming request.
     */
    void accept(int receiverBankId, int accountId, int reqId)
            throws RemoteException, TransferException, SQLException;

    /**
     * Rejects an incoming request.
     */
    void reject(int receiverBankId, int accountId, int reqId)
            throws RemoteException, TransferException, SQLException;

    /**
     * Returns the requests held in the database.
     */
    String dumpStorage() throws RemoteException, SQLException;

    /**
     * Returns the requests held in the cache.
     */
    String dumpCache() throws RemoteException;

    /**
     * Empties the cache.
     */
    void clearCache() throws RemoteException;
}
