/*
 * Reports a failed offer to a client, keeping the client address and port, the offered port and
 * protocol, and the error text, and building its message from them. The getters give code that
 * catches it the client address, offered port and protocol.
 */
package edu.belvaren.cs.net.DPRPManager;

import java.net.InetAddress;

class DPRPOfferException extends DPRPException {

	private InetAddress		cliIP;
	private int				cliPort;
	private String			errorText;
	private int				offeredPort;
	private byte        offeredProtocol;
	
	public DPRPOfferException(InetAddress cliIP, int cliPort, int offeredPort, 
												 byte offeredProtocol, String errorText) 
	{
		// cliIP must not be null, since its host address is read while building the message.
		super("Client " + cliIP.getHostAddress() + ":" + cliPort + 
		" errored thusly: " + errorText + "\n\tUnallocating port: " + offeredPort);
		
		this.cliIP = cliIP;
		this.cliPort = cliPort;
		this.errorText = errorText;
		this.offeredPort = offeredPort;
		this.offeredProtocol = offeredProtocol;
	}
	
	public int getOfferedPort() {
		return offeredPort;
	}
	
	public InetAddress getClientIP() {
		return cliIP;
	}

  public byte getProtocol() {
    return offeredProtocol;
  }
	
} // end DPRPOfferException
