/*
 * Keeps one bank's accounts keyed by account id, creating each Account with a back-reference to
 * this bank. The two request queries walk the accounts in HashMap iteration order. Each account
 * adds its requests into one shared collection until the requested count is reached, so which
 * accounts contribute is not fixed. dump prints every account.
 */
package ibts.server.transf.logic;

import ibts.api.transf.TransferResult;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// A representation for a bank in the world.
// A bank handles its own accounts.
public class Bank
{
  public Bank( int bankId )
{
  this.bankId = bankId;
  accounts = new HashMap<Integer, Account>();
}



public int getId()
{
  return bankId;
}



public Account getAccount( int accountId )
{
  return accounts.get( accountId );
}



/**
 * A duplicate id prints an error and leaves the existing account in place rather than replacing
 * it.
 */
public void addAccount( int accountId )
{
  if ( accounts.containsKey( accountId ) )
  {
    System.out.println( "ERROR: Account with id " + accountId + " already exists." );
    return;
  }
  accounts.put( accountId, new Account( accountId, this ) );
}



public Set<TransferResult> getOutgoingCompletedRequests( int numReqs )
{
  Set<TransferResult> reqs = new HashSet<TransferResult>();
  // The size check runs only before each account, and each account is handed the full cap. With a
  // numReqs of zero or less, no account is visited and the set comes back empty.
  for ( Iterator<Account> iterator = accounts.values().iterator();
        iterator.hasNext() && reqs.size() < numReqs; )
  {
    Account account = iterator.next();
    account.addOutgoingCompletedRequestsTo( reqs, numReqs );
  }
  return reqs;
}



public Map<Integer, TransferRequest> getNewIncomingRequests( int numReqs )
{
  Map<Integer, TransferRequest> reqs = new HashMap<Integer, TransferRequest>();
  for ( Iterator<Account> iterator = accounts.values().iterator();
        iterator.hasNext() && reqs.size() < numReqs; )
  {
    Account account = iterator.next();
    account.addNewIncomingRequestsTo( reqs, numReqs );
  }
  return reqs;
}



public void dump( PrintStream out )
{
  for ( Iterator<Map.Entry<Integer, Account>> iterator = accounts.entrySet().iterator();
        iterator.hasNext(); )
  {
    Map.Entry<Integer, Account> e = iterator.next();
    out.println( "Account no. " + e.getKey() );
    e.getValue().dump( out );
  }
}



private Map<Integer, Account> accounts; // a mapping between an account id and an account
private int bankId;

}
