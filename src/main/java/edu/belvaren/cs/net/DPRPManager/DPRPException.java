package edu.belvaren.cs.net.DPRPManager;

/**
 *   General exception class for DPRP operations.
 *   
 */
	
class DPRPException extends Exception
{
	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public DPRPException()               { super(); }
	public DPRPException(String message) { super(message); }
}
