package ibts.server.transf.logic;

import ibts.api.transf.TransferException;
import ibts.api.transf.TransferManager;
import ibts.api.transf.TransferRequestTuple;
import ibts.api.transf.TransferResult;
import ibts.server.transf.storage.JDBCStorage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// An implementation of the transfer manager interface.
public class TransferManagerServer
  implements TransferManager
{
  /**
   * Exports on an anonymous port (0) and rebinds, replacing any stub already bound under this name
   * in the default local registry. Failures are only printed, and the process is not stopped.
   */
  public static void main( String args[] )
  {
    try {
      String name = "TransferManager";
      TransferManager server = new TransferManagerServer();
      TransferManager stub = (TransferManager)UnicastRemoteObject.exportObject(server, 0);
      Registry registry = LocateRegistry.getRegistry();
      registry.rebind( name, stub );
      System.out.println("TransferManager bound");
    } catch (Exception e) {
      System.err.println("TransferManager exception:");
      e.printStackTrace();
    }
  }



  public TransferManagerServer() throws SQLException
{
  banks = new HashMap<Integer, Bank>();
  storage = new JDBCStorage();
}



/**
 * Duplicates are checked in the cache first, then in storage. Either kind is ignored with a
 * message rather than an error. Looking up the sender account creates it if it is new.
 */
@Override
public synchronized void send( int reqId, int senderBankId, int senderAccountId,
                               int receiverBankId, int receiverAccountId, int amount )
  throws SQLException
{
  Bank bank = getBank( senderBankId );
  Account account = getAccount( bank, senderAccountId );
  if ( account.containsOutgoing( reqId ) )
  {
    System.out.println( "INFO: request no. " + reqId + " already exists." );
    return;
  }
  if ( storage.contains( reqId ) )
  {
    System.out.println( "INFO: request no. " + reqId + " already exists." );
    return;
  }

  // record the new request
  Date now = new Date();
  TransferRequestTuple tuple = new TransferRequestTuple( reqId, senderBankId, senderAccountId,
                                                         receiverBankId, receiverAccountId,
                                                         amount, TransferRequest.Status.NEW.getValue(),
                                                         TransferRequest.Outcome.UNDETERMINED.getValue(), now );
  // Storage is written before the cache, so a failing insert leaves the cache untouched.
  storage.add( tuple );
  makeRequest( tuple );
}



/**
 * Serves from the cache first. Only when too few are cached are up to numReqs DONE requests loaded
 * from storage, and the cache is then queried again. makeRequest() skips ids already cached, so
 * nothing is duplicated. The result can still hold fewer than numReqs entries.
 */
@Override
public synchronized Set<TransferResult> getCompletedRequestsOf( int senderBankId, int numReqs )
  throws SQLException
{
  Bank bank = getBank( senderBankId );
  Set<TransferResult> reqs = bank.getOutgoingCompletedRequests( numReqs );
  if ( reqs.size() < numReqs )
  {
    loadOutgoingRequests( bank, numReqs, TransferRequest.Status.DONE.getValue() );     // load more requests from the storage
    reqs = bank.getOutgoingCompletedRequests( numReqs );
  }
  return reqs;
}



/**
 * Same pattern as getCompletedRequestsOf(), but for NEW incoming requests. Each request is
 * exported under its own id.
 */
@Override
public synchronized Set<TransferRequestTuple> getNewRequestsFor( int receiverBankId, int numReqs )
  throws SQLException
{
  Bank bank = getBank( receiverBankId );
  Map<Integer, TransferRequest> reqs = bank.getNewIncomingRequests( numReqs );
  if ( reqs.size() < numReqs )
  {
    loadIncomingRequests( bank, numReqs, TransferRequest.Status.NEW.getValue() );     // load more requests from the storage
    reqs = bank.getNewIncomingRequests( numReqs );
  }
  Set<TransferRequestTuple> tuples = new HashSet<TransferRequestTuple>();
  for ( Iterator<Map.Entry<Integer, TransferRequest>> iterator = reqs.entrySet().iterator();
        iterator.hasNext(); )
  {
    Map.Entry<Integer, TransferRequest> e = iterator.next();
    tuples.add( e.getValue().export( e.getKey() ) );
  }
  return tuples;
}



@Override
public synchronized void deleteRequest( int senderBankId, int senderAccountId, int reqId )
  throws TransferException, SQLException
{
  TransferRequest req = getOutgoingRequest( senderBankId, senderAccountId, reqId );
  if ( req == null )
  {
    System.out.println( "WARN: account no. " + senderAccountId + " does not hold outgoing request no. " + reqId );
    return;
  }
  Account account = req.getSenderAccount();
  if ( req.getStatus() != TransferRequest.Status.DONE )
    throw new TransferException( "Cannot delete request no. " + reqId + " because it is not complete yet." );

  // If the storage delete throws, the cached request remains and a later retry finds it again.
  storage.delete( reqId );      // changes made to persistent storage first
  account.delete( reqId );      // and as last action changes are made to the cache
}



@Override
public synchronized void accept( int receiverBankId, int accountId, int reqId )
  throws TransferException, SQLException
{
  TransferRequest req = getIncomingRequest( receiverBankId, accountId, reqId );
  if ( req == null )
    throw new TransferException( "Account no. " + accountId + " cannot accept request no. " + reqId + 
                                 " because either it is not the receiver for this request, or a request with this id does not exist." );
  // The cached request is changed before storage is written. undo() below reverts it if the update
  // fails.
  req.accept();

  // the try block and the explicit exception handler try to present an "all or nothing"
  // behavior, but this is not guaranteed under all conditions.
  // similar code appears in reject()
  try
  {
    storage.update( req.export( reqId ) );      // changes made to persistent storage first
  }
  catch ( Exception err )       // something went wrong but we must still revert changes made to the cache
  {
    req.undo();
    throw err;
  }
}



@Override
public synchronized void reject( int receiverBankId, int accountId, int reqId )
  throws TransferException, SQLException
{
  TransferRequest req = getIncomingRequest( receiverBankId, accountId, reqId );
  if ( req == null )
    throw new TransferException( "Account no. " + accountId + " cannot accept request no. " + reqId + 
                                 " because either it is not the receiver for this request, or a request with this id does not exist." );
  req.reject();

  try
  {
    storage.update( req.export( reqId ) );      // changes made to persistent storage first
  }
  catch ( Exception err )       // something went wrong but we must still revert changes made to the cache
  {
    req.undo();
    throw err;
  }
}



/**
 * Banks are created on first lookup, so this never returns null and any id adds an entry to the
 * cache.
 */
private Bank getBank( int bankId )
{
  Bank bank = banks.get( bankId );
  if ( bank == null )
  {
    bank = new Bank( bankId );
    banks.put( bankId, bank );
  }
  return bank;
}



/**
 * Accounts are likewise created on first use. The second lookup returns the newly added account.
 */
private Account getAccount( Bank bank, int accountId )
{
  Account account = bank.getAccount( accountId );
  if ( account == null )
  {
    bank.addAccount( accountId );       // create a new account with default settings
  }
  return bank.getAccount( accountId );
}



/**
 * The same TransferRequest object is registered with both sender and receiver, so a status change
 * is seen from both sides. If the receiver already caches this id, the cached object wins and the
 * tuple's state is ignored.
 */
private void makeRequest( TransferRequestTuple tuple )
{
  Bank senderBank = getBank( tuple.senderBankId );
  Bank receiverBank = getBank( tuple.receiverBankId );


  Account sender = getAccount( senderBank, tuple.senderAccountId );
  Account receiver = getAccount( receiverBank, tuple.receiverAccountId );

  TransferRequest req = receiver.getIncomingRequest( tuple.id );        // try to find this request in the cache
  if ( req == null )
  {
    req = new TransferRequest( sender, receiver, tuple.amount, tuple.status, tuple.outcome, tuple.arrivalDate );
    sender.send( tuple.id, req );
    receiver.receive( tuple.id, req );
  }
}



private void loadIncomingRequests( Bank bank, int numReqs, int status )
  throws SQLException
{
  for ( TransferRequestTuple tuple : storage.loadIncomingRequests( bank.getId(), numReqs, status ) )
  {
    makeRequest( tuple );
  }
}



private void loadOutgoingRequests( Bank bank, int numReqs, int status )
  throws SQLException
{
  for ( TransferRequestTuple tuple : storage.loadOutgoingRequests( bank.getId(), numReqs, status ) )
  {
    makeRequest( tuple );
  }
}



/**
 * Falls back to storage only when the request is not cached. It returns null when storage has no
 * such id. With assertions disabled, a tuple owned by another account is cached there and null is
 * returned here.
 */
private TransferRequest getIncomingRequest( int bankId, int accountId, int reqId )
  throws SQLException
{
  Bank bank = getBank( bankId );
  Account account = getAccount( bank, accountId );
  if ( account.getIncomingRequest( reqId ) == null )
  {
    TransferRequestTuple tuple = storage.load( reqId );
    if ( tuple == null )
      return null;
    assert( tuple.receiverBankId == bankId && tuple.receiverAccountId == accountId );
    makeRequest( tuple );
  }
  return account.getIncomingRequest( reqId );
}



private TransferRequest getOutgoingRequest( int bankId, int accountId, int reqId )
  throws SQLException
{
  Bank bank = getBank( bankId );
  Account account = getAccount( bank, accountId );
  if ( account.getOutgoingRequest( reqId ) == null )
  {
    TransferRequestTuple tuple = storage.load( reqId );
    if ( tuple == null )
      return null;
    assert( tuple.senderBankId == bankId && tuple.senderAccountId == accountId );
    makeRequest( tuple );
  }
  return account.getOutgoingRequest( reqId );
}



@Override
public synchronized String dumpStorage()
  throws SQLException
{
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  PrintStream out = new PrintStream( buffer );

  storage.dump( out );

  // The PrintStream is not auto-flushing, so it is flushed before the buffer is read.
  out.flush();
  return buffer.toString();
}



@Override
public synchronized String dumpCache()
{
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  PrintStream out = new PrintStream( buffer );

  for ( Iterator<Map.Entry<Integer, Bank>> iterator = banks.entrySet().iterator();
        iterator.hasNext(); )
  {
    Map.Entry<Integer, Bank> e = iterator.next();
    out.println( "Bank no. " + e.getKey() );
    e.getValue().dump( out );
  }

  out.flush();
  return buffer.toString();
}



/**
 * Only the in-memory cache is dropped. Later calls rebuild banks, accounts and requests from
 * storage on demand.
 */
@Override
public synchronized void clearCache()
{
  banks = new HashMap<Integer, Bank>();
}



private Map<Integer, Bank> banks; // a mapping between a bank id and a bank
private JDBCStorage storage;

}
