package edu.belvaren.cs.net.DPRPManager;

/**
 * Any object that wishes to be notifed as the event at which a new lease is acquired (or
 * updated, or deleted) must be an instance of this listener interface as well.
 *  
 */ 
public interface DPRPLeaseListener
extends DPRPLeaseListenerConstants
{
	/**
	 * The event's getCommand() holds one of the inherited DPRPLeaseListenerConstants values.
	 */
	public void receiveLease(DPRPLeaseEvent evt);
}
