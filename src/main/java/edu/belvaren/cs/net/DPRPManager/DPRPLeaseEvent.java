package edu.belvaren.cs.net.DPRPManager;

import java.util.EventObject;

/**
 * The DPRPLeaseEvent is the object used by DPRPManager to notify DPRPLeaseListener's of 
 * when new leases are acquired. 
 * 
 */ 
public class DPRPLeaseEvent extends EventObject
{
    protected DPRPLease    sentLease;
	protected char         leaseCommand;
	protected boolean      isError;
	protected boolean      isNew;
	protected short        errorcode;
	
	public DPRPLeaseEvent(Object source, DPRPLease aLease, char command) {
		// A new event starts as not an error, marked new, with errorcode 0; markAsError and
		// markAsOld change these one way only.
		super(source);
		
		this.sentLease    = aLease;
		this.leaseCommand = command;
		
		this.isError      = false;
		this.isNew        = true;
		this.errorcode    = 0;
	}
	
	// ------------------------------------------------------------------
	// Accessors; setters and getters
	// ------------------------------------------------------------------
	
	public void      setSource(Object source)   { this.source       = source;    }
	
	/**
	 * The lease is shared, not copied, so a listener's changes reach the sender's object.
	 */
	public DPRPLease getLease()                  { return sentLease;             }
	public void      setLease(DPRPLease aLease) { this.sentLease = aLease;     }
	
	public char  getCommand()                    { return leaseCommand;          }
	public void  setCommand(char value)          { this.leaseCommand = value;    }
	
	public void    markAsError()                 { this.isError = true;          }
	public boolean isError()                     { return isError;               }
	
	public short   getErrorcode()                { return errorcode;             }
	public void    setErrorcode(short value)     { this.errorcode = value;       }
	
	public boolean isNew()                       { return isNew;                 }
	public void    markAsOld()                   { this.isNew = false;           }
	
	/**
	 * Returns the string name for any of the event types. Returns UNKNOWN_COMMAND if 
	 * the command char could not be translated. 
	 */
	public static String resolveLeaseCommand(char command) {
		// The command is one of the three DPRPLeaseListenerConstants chars; any other char gives
		// "UNKNOWN_COMMAND".
		if(command == DPRPLeaseListener.REMOVE_LEASE_EVENT)   return "REMOVE_LEASE_EVENT";
		if(command == DPRPLeaseListener.NEW_LEASE_EVENT)      return "NEW_LEASE_EVENT";
		if(command == DPRPLeaseListener.UPDATE_LEASE_EVENT)   return "UPDATE_LEASE_EVENT";
		return "UNKNOWN_COMMAND";
	}
	
	
}
