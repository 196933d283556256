package edu.belvaren.cs.net.DPRPManager;

/**
 * Specific exception thrown when an invalid protocol is specified where a 
 * byte representation is expected.
 * 
 */
	
class DPRPInvalidProtocolException extends DPRPException
{
	/**
	 * Declared by DPRPLease.setProtocol(String); fromString turns it into a null result.
	 */
	public DPRPInvalidProtocolException()               { super(); }
	public DPRPInvalidProtocolException(String message) { super(message); }
}
