package edu.belvaren.cs.net.DPRPManager;

import java.util.EventListener;

/**
 * This interface is used to aggregate all of the event type constants that are
 * sent to DPRPLeaseListener's. The three types of single-character commands are:
 * NEW_LEASE, UPDATE_LEASE, and REMOVE_LEASE.
 * 
 *  
 */ 
public interface DPRPLeaseListenerConstants 
extends EventListener
{
	/**
	 * These are single chars to fit DPRPLeaseEvent's command field; resolveLeaseCommand maps them
	 * back to names.
	 */
	char REMOVE_LEASE_EVENT = 'r';
	char NEW_LEASE_EVENT    = 'n';
	char UPDATE_LEASE_EVENT = 'u';
}
