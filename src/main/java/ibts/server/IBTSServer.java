/*
 * Serves a single RMI object that puts bank-id checks in front of an identifier generator and a
 * transfer manager. Each transfer, dump and clear call first checks the caller's id and secret
 * with the Authenticator. It then asks the Authorizer whether that id may perform the named
 * operation, and only then delegates to the TransferManager. A failed check throws AuthException
 * before the transfer manager is reached. allocateBlock is the only method delegated without
 * checks. main builds the server, exports it and binds it in the local registry.
 */
package ibts.server;

import ibts.api.AuthException;
import ibts.api.IBTS;
import ibts.api.idgen.IdentifierGenerator;
import ibts.api.transf.TransferException;
import ibts.api.transf.TransferManager;
import ibts.api.transf.TransferRequestTuple;
import ibts.api.transf.TransferResult;
import ibts.server.auth.Authenticator;
import ibts.server.auth.Authorizer;
import ibts.server.idgen.IdentifierGeneratorServer;
import ibts.server.transf.logic.TransferManagerServer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.Set;

/**
 * Integrated server combining identifier generation, transfers,
 * authentication and authorization.
 *
 */
class IBTSServer implements IBTS {

    /**
     * Built once in the constructor and shared by every remote call; none of these fields is
     * reassigned afterwards.
     */
    private IdentifierGenerator idgen;
    private TransferManager trans;
    private Authenticator authen;
    private Authorizer authorizer;

    /**
     * Launches the IBTS server, exporting it via RMI.
     * The server is available at the address rmi://localhost/IBTS.
     * 
     * @param args Command-line arguments: none
     */
    public static void main(String[] args) {
        // Any failure while constructing, exporting or binding is only printed, so the process
        // reports the error and leaves nothing bound under the name.
        try {
            /* Name for registration with rmiregistry */
            String name = "IBTS";

            /* Export this object on an anonymous port and bind
               the resulting stub under the given name in the
               local rmiregistry. */
            IBTSServer server = new IBTSServer();
            // Port 0 lets the RMI runtime choose a free port; the returned stub is what remote
            // clients receive from the registry.
            IBTS stub = (IBTS) UnicastRemoteObject.exportObject(server, 0);
            // With no arguments this locates the registry on the local host at the default port
            // 1099, which must already be running.
            Registry registry = LocateRegistry.getRegistry();
            // rebind replaces any existing binding for the name, so a restarted server overwrites
            // the previous stub instead of failing.
            registry.rebind(name, stub);

            System.out.println("IBTS bound");
        } catch (Exception e) {
            System.err.println("IBTS exception:");
            e.printStackTrace();
        }
    }

    /**
     * Construction fails with IOException or SQLException if the identifier generator or transfer
     * manager cannot be created, so a half-built server is never exported.
     */
    public IBTSServer()
            throws IOException, SQLException {
        idgen = new IdentifierGeneratorServer();
        trans = new TransferManagerServer();
        authen = new Authenticator();
        authorizer = new Authorizer();
    }

    @Override
    public int allocateBlock(int numIds) throws RemoteException, IOException {
        // Passed straight to the generator without any secret or permission check.
        return idgen.allocateBlock(numIds);
    }

    @Override
    public void send(String secret, int reqId, int senderBankId, int senderAccountId, int receiverBankId, int receiverAccountId, int amount)
            throws RemoteException, SQLException, AuthException {
        // Authentication comes before authorization; an id absent from the password table fails
        // here, so it never reaches the permission check.
        if (!authen.knowsPassword(senderBankId, secret)) {
            throw new AuthException("Wrong secret for id " + senderBankId);
        }
        if (!authorizer.mayPerform(senderBankId, Authorizer.SEND)) {
            throw new AuthException("Id " + senderBankId + " is not authorized to " + "send.");
        }
        // Exceptions thrown by the transfer manager propagate unchanged to the remote caller.
        trans.send(reqId, senderBankId, senderAccountId, receiverBankId, receiverAccountId, amount);
    }

    @Override
    public Set<TransferResult> getCompletedRequestsOf(String secret, int senderBankId, int numReqs)
            throws RemoteException, SQLException, AuthException {
        if (!authen.knowsPassword(senderBankId, secret)) {
            throw new AuthException("Wrong secret for id " + senderBankId);
        }
        if (!authorizer.mayPerform(senderBankId, Authorizer.GETCOMPLETEDREQUESTSOF)) {
            throw new AuthException("Id " + senderBankId + " is not authorized to " + "get completed requests.");
        }
        // Results are looked up by the sending bank, while getNewRequestsFor looks them up by the
        // receiving bank.
        return trans.getCompletedRequestsOf(senderBankId, numReqs);
    }

    @Override
    public void deleteRequest(String secret, int senderBankId, int senderAccountId, int reqId)
            throws RemoteException, TransferException, SQLException, AuthException {
        if (!authen.knowsPassword(senderBankId, secret)) {
            throw new AuthException("Wrong secret for id " + senderBankId);
        }
        if (!authorizer.mayPerform(senderBankId, Authorizer.DELETEREQUEST)) {
            throw new AuthException("Id " + senderBankId + " is not authorized to " + "delete request.");
        }
        trans.deleteRequest(senderBankId, senderAccountId, reqId);
    }

    @Override
    public Set<TransferRequestTuple> getNewRequestsFor(String secret, int receiverBankId, int numReqs)
            throws RemoteException, SQLException, AuthException {
        // On the receiving side the receiver's own id and secret are the credentials checked.
        if (!authen.knowsPassword(receiverBankId, secret)) {
            throw new AuthException("Wrong secret for id " + receiverBankId);
        }
        if (!authorizer.mayPerform(receiverBankId, Authorizer.GETNEWREQUESTSFOR)) {
            throw new AuthException("Id " + receiverBankId + " is not authorized to " + "get new requests.");
        }
        return trans.getNewRequestsFor(receiverBankId, numReqs);
    }

    @Override
    public void accept(String secret, int receiverBankId, int accountId, int reqId)
            throws RemoteException, TransferException, SQLException, AuthException {
        if (!authen.knowsPassword(receiverBankId, secret)) {
            throw new AuthException("Wrong secret for id " + receiverBankId);
        }
        if (!authorizer.mayPerform(receiverBankId, Authorizer.ACCEPT)) {
            throw new AuthException("Id " + receiverBankId + " is not authorized to " + "accept a request.");
        }
        // accept and reject are passed the receiver's account id and the request id; their checks
        // match apart from the permission constant.
        trans.accept(receiverBankId, accountId, reqId);
    }

    @Override
    public void reject(String secret, int receiverBankId, int accountId, int reqId)
            throws RemoteException, TransferException, SQLException, AuthException {
        if (!authen.knowsPassword(receiverBankId, secret)) {
            throw new AuthException("Wrong secret for id " + receiverBankId);
        }
        if (!authorizer.mayPerform(receiverBankId, Authorizer.REJECT)) {
            throw new AuthException("Id " + receiverBankId + " is not authorized to " + "reject a request.");
        }
        trans.reject(receiverBankId, accountId, reqId);
    }

    @Override
    public String dumpCache(String secret, int id) throws RemoteException, AuthException {
        // The id here is the caller's own identity only, and it is used for nothing beyond the two
        // checks.
        if (!authen.knowsPassword(id, secret)) {
            throw new AuthException("Wrong secret for id " + id);
        }
        if (!authorizer.mayPerform(id, Authorizer.DUMPCACHE)) {
            throw new AuthException("Id " + id + " is not authorized to " + "dump the cache.");
        }
        return trans.dumpCache();
    }

    @Override
    public String dumpStorage(String secret, int id) throws RemoteException, SQLException, AuthException {
        if (!authen.knowsPassword(id, secret)) {
            throw new AuthException("Wrong secret for id " + id);
        }
        // This checks the same Authorizer.DUMPCACHE permission that dumpCache uses, so any id
        // allowed to dump the cache may also dump storage.
        if (!authorizer.mayPerform(id, Authorizer.DUMPCACHE)) {
            throw new AuthException("Id " + id + " is not authorized to " + "dump the storage.");
        }
        return trans.dumpStorage();
    }

    @Override
    public void clearCache(String secret, int id) throws RemoteException, AuthException {
        if (!authen.knowsPassword(id, secret)) {
            throw new AuthException("Wrong secret for id " + id);
        }
        if (!authorizer.mayPerform(id, Authorizer.CLEARCACHE)) {
            throw new AuthException("Id " + id + " is not authorized to " + "clear the cache.");
        }
        // Runs only after both checks have passed for the caller's id.
        trans.clearCache();
    }
}
