/*
 * Models one transfer between two accounts whose state is a status and an outcome, both built from
 * integer codes. accept and reject move a request to DONE with a decided outcome, while undo
 * returns it to NEW and UNDETERMINED. export turns it back into codes and bank and account ids for
 * the API tuple.
 */
package ibts.server.transf.logic;

import ibts.api.transf.TransferRequestTuple;

import java.io.PrintStream;
import java.util.Date;

// A request for one account to transfer money to another account.
public class TransferRequest
{
  public static enum Status
{
  INVALID( -1 ),
  NEW( 1 ),
  DONE( 2 );

  private final int value;

  private Status( int value )
{
  this.value = value;
}

  public int getValue()
{
  return value;
}

  /**
   * Any code other than 1 or 2 yields INVALID, whose -1 value also maps back to INVALID, so
   * make(getValue()) returns the same constant for every status.
   */
  public static Status make( int code )
{
  switch ( code )
  {
  case 1: return NEW;
  case 2: return DONE;
  default: return INVALID;
  }
}
}

  static enum Outcome
{
  INVALID( -1 ),
  UNDETERMINED( 30 ),
  ACCEPT( 31 ),
  REJECT( 32 );

  private final int value;

  private Outcome( int value )
{
  this.value = value;
}

  public int getValue()
{
  return value;
}

  /**
   * Same scheme as Status: 31 gives ACCEPT, while 0 or 5 give INVALID.
   */
  public static Outcome make( int code )
{
  switch ( code )
  {
  case 30: return UNDETERMINED;
  case 31: return ACCEPT;
  case 32: return REJECT;
  default: return INVALID;
  }
}
}

  public TransferRequest( Account sender, Account receiver, int amount, int status, int outcome,
                          Date arrivalDate )
{
  this.sender = sender;
  this.receiver = receiver;
  this.amount = amount;
  this.status = Status.make( status );
  this.outcome = Outcome.make( outcome );
  this.arrivalDate = arrivalDate;
}



public void showState( PrintStream out )
{
  out.print( arrivalDate + ": " );
  // Any status other than NEW, INVALID included, prints as DONE; likewise any outcome other than
  // UNDETERMINED or ACCEPT prints as REJECTED.
  if ( status == Status.NEW )
{
  out.print( "NEW" );
}
  else
{
  out.print( "DONE" );
}
  out.print( ": " );
  if ( outcome == Outcome.UNDETERMINED )
{
  out.print( "UNDET" );
}
  else if ( outcome == Outcome.ACCEPT )
{
  out.print( "ACCEPTED" );
}
  else
{
  out.print( "REJECTED" );
}
  out.print( ": " );
  out.print( amount + " ILS, from account no. " + sender.getId() + " at bank no. " +
             sender.getBank().getId() + " to account no. " + receiver.getId() + " at bank no. " +
             receiver.getBank().getId() );
}



public void accept()
{
  status = Status.DONE;
  outcome = Outcome.ACCEPT;
}



public void reject()
{
  status = Status.DONE;
  outcome = Outcome.REJECT;
}



public void undo()
{
  status = Status.NEW;
  outcome = Outcome.UNDETERMINED;
}



/**
 * reqId is supplied by the caller and is not stored in the request; status and outcome are sent as
 * their integer codes.
 */
public TransferRequestTuple export( int reqId )
{
  return new TransferRequestTuple( reqId, sender.getBank().getId(), sender.getId(),
                                   receiver.getBank().getId(), receiver.getId(),
                                   amount, status.getValue(),
                                   outcome.getValue(), arrivalDate );
}



public Account getSenderAccount()
{
  return sender;
}



public Account getReceiverAccount()
{
  return receiver;
}



public int getAmount()
{
  return amount;
}



public Status getStatus()
{
  return status;
}



public Outcome getOutcome()
{
  return outcome;
}



private Account sender;
private Account receiver;
private int amount;
private Status status;
private Outcome outcome;
private Date arrivalDate;

}
