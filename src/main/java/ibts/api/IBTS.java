package ibts.api;

import ibts.api.transf.TransferException;
import ibts.api.transf.TransferRequestTuple;
import ibts.api.transf.TransferResult;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Set;

/**
 * Remote interface of the integrated IBTS server. Every call but
 * {@code allocateBlock} takes the caller's id and secret, and is
 * refused with an {@link AuthException} if the secret is wrong or the
 * id lacks the capability for it.
 *
 */
public interface IBTS extends Remote {

    /**
     * Allocates a block of identifiers no earlier call returned.
     *
     * @param numIds The number of identifiers in the block.
     * @return The first identifier of the block.
     */
    int allocateBlock(int numIds) throws RemoteException, IOException;

    /**
     * Sends a transfer request from an account of the sender bank to an
     * account of the receiver bank.
     */
    void send(String secret, int reqId, int senderBankId, int senderAccountId, int receiverBankId, int receiverAccountId, int amount)
            throws RemoteException, SQLException, AuthException;

    /**
     * Returns the results of up to {@code numReqs} completed outgoing
     * requests of a bank.
     */
    Set<TransferResult> getCompletedRequestsOf(String secret, int senderBankId, int numReqs)
            throws RemoteException, SQLException, AuthException;

    /**
     * Deletes a completed outgoing request.
     */
    void deleteRequest(String secret, int senderBankId, int senderAccountId, int reqId)
            throws RemoteException, TransferException, SQLException, AuthException;

    /**
     * Returns up to {@code numReqs} new incoming requests of a bank.
     */
    Set<TransferRequestTuple> getNewRequestsFor(String secret, int receiverBankId, int numReqs)
            throws RemoteException, SQLException, AuthException;

    /**
     * Accepts an incoming request.
     */
    void accept(String secret, int receiverBankId, int accountId, int reqId)
            throws RemoteException, TransferException, SQLException, AuthException;

    /**
     * Rejects an incoming request.
     */
    void reject(String secret, int receiverBankId, int accountId, int reqId)
            throws RemoteException, TransferException, SQLException, AuthException;

    /**
     * Returns the requests held in the cache (administrator only).
     */
    String dumpCache(String secret, int id) throws RemoteException, AuthException;

    /**
     * Returns the requests held in the database (administrator only).
     */
    String dumpStorage(String secret, int id) throws RemoteException, SQLException, AuthException;

    /**
     * Empties the cache (administrator only).
     */
    void clearCache(String secret, int id) throws RemoteException, AuthException;
}
