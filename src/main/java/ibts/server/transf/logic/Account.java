/*
 * Keeps one account's transfer requests in two maps keyed by request id: the ones it sends and the
 * ones it receives. send and receive store a request once per id, and a repeated id only prints a
 * notice. Callers pull finished outgoing results and new incoming requests into collections they
 * supply, up to a given size. delete removes an outgoing request only once its status is DONE.
 */
package ibts.server.transf.logic;

import ibts.api.transf.TransferException;
import ibts.api.transf.TransferResult;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// An opened account.
public class Account
{
  public Account( int accountId, Bank bank )
{
  this.bank = bank;
  this.accountId = accountId;

  incomingRequests = new HashMap<Integer, TransferRequest>();
  outgoingRequests = new HashMap<Integer, TransferRequest>();
}



public int getId()
{
  return accountId;
}



public Bank getBank()
{
  return bank;
}



public void send( int reqId, TransferRequest req )
{
  // The assertion runs only when the JVM has assertions enabled; otherwise a request naming
  // another sender is stored too.
  assert( req.getSenderAccount() == this );
  // A repeated id keeps the first stored request and drops the new one.
  if ( outgoingRequests.containsKey(reqId) )
  {
    System.out.println( "INFO: request " + reqId + " already sent." );
    return;
  }
  outgoingRequests.put( reqId, req );
}



public void receive( int reqId, TransferRequest req )
{
  assert( req.getReceiverAccount() == this );
  if ( incomingRequests.containsKey(reqId) )
  {
    System.out.println( "INFO: request " + reqId + " already received." );
    return;
  }
  incomingRequests.put( reqId, req );
}



/**
 * Adds a result for each DONE outgoing request until reqs reaches numReqs, counting entries
 * already in it: with 3 present and numReqs 5, at most 2 are added. HashMap order decides which
 * ones are picked.
 */
public void addOutgoingCompletedRequestsTo( Set<TransferResult> reqs, int numReqs )
{
  for ( Iterator<Map.Entry<Integer, TransferRequest>> iterator = outgoingRequests.entrySet().iterator();
        iterator.hasNext() && reqs.size() < numReqs; )
  {
    Map.Entry<Integer, TransferRequest> e = iterator.next();
    if ( e.getValue().getStatus() == TransferRequest.Status.DONE )
      reqs.add( new TransferResult( e.getKey(), e.getValue().getOutcome().getValue() ) );
  }
}



/**
 * Copies NEW incoming requests the same way; a key already in reqs is overwritten without growing
 * the map, so the loop keeps going.
 */
public void addNewIncomingRequestsTo( Map<Integer, TransferRequest> reqs, int numReqs )
{
  for ( Iterator<Map.Entry<Integer, TransferRequest>> iterator = incomingRequests.entrySet().iterator();
        iterator.hasNext() && reqs.size() < numReqs; )
  {
    Map.Entry<Integer, TransferRequest> e = iterator.next();
    if ( e.getValue().getStatus() == TransferRequest.Status.NEW )
      reqs.put( e.getKey(), e.getValue() );
  }
}



public TransferRequest getIncomingRequest( int reqId )
{
  return incomingRequests.get( reqId );
}



public TransferRequest getOutgoingRequest( int reqId )
{
  return outgoingRequests.get( reqId );
}



/**
 * An unknown id only logs a warning, while a request that is not DONE raises TransferException and
 * stays stored.
 */
public void delete( int reqId ) throws TransferException
{
  TransferRequest req = outgoingRequests.get( reqId );
  if ( req == null )
  {
    System.out.println( "WARN: account no. " + accountId + " does not hold outgoing request no. " + reqId );
    return;
  }
  if ( outgoingRequests.get( reqId ).getStatus() != TransferRequest.Status.DONE )
    throw new TransferException( "Cannot delete request no. " + reqId + " because it is not complete yet." );
  outgoingRequests.remove( reqId );
}



public boolean containsOutgoing( int reqId )
{
  return outgoingRequests.containsKey( reqId );
}



/**
 * Each request prints through its own showState followed by an empty line, in unspecified map
 * order.
 */
public void dump( PrintStream out )
{
  out.println( "Incoming requests:" );
  for ( Iterator<Map.Entry<Integer, TransferRequest>> iterator = incomingRequests.entrySet().iterator();
        iterator.hasNext(); )
  {
    Map.Entry<Integer, TransferRequest> e = iterator.next();
    e.getValue().showState( out );
    out.println("");
  }
  out.println( "Outgoing requests:" );
  for ( Iterator<Map.Entry<Integer, TransferRequest>> iterator = outgoingRequests.entrySet().iterator();
        iterator.hasNext(); )
  {
    Map.Entry<Integer, TransferRequest> e = iterator.next();
    e.getValue().showState( out );
    out.println("");
  }
}



private Map<Integer, TransferRequest> incomingRequests; // a mapping between a request id and a request
private Map<Integer, TransferRequest> outgoingRequests; // a mapping between a request id and a request
private int accountId;
private Bank bank;

}
