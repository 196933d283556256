/*
 * Extends DatagramSocket to carry DPRPMessage objects: send serializes a message and addresses it
 * to the message's own destination, and receive fills a caller's message from the next datagram.
 * Receive waits up to 4000 ms and reports timeouts, socket errors and unparseable packets as false
 * instead of throwing. An unparseable packet is answered with an ERROR message. PACKET_SIZE is
 * static, so setMTU changes the receive buffer size for every instance.
 */
package edu.belvaren.cs.net.DPRPManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * DPRPSocket is a wrapper class for the Java DatagramSocket that
 * performs additional functions for DPRPMessage objects.
 *
 * @see DPRPLease
 */

public class DPRPSocket extends DatagramSocket {

	protected static int PACKET_SIZE = 1500;

	/**
	 * Used only as the pause after a SocketException in receive.
	 */
	private int defaultSOTIME_OUT		= 4000;	
	private int defaultRcvTIME_OUT		= 4000;	
	private int defaultSndTIME_OUT		= 2000;

	public DPRPSocket() throws SocketException {
		super();
		// Each constructor sets the 4000 ms receive timeout, so a receive call gives up after
		// about four seconds without data.
		setSoTimeout(defaultRcvTIME_OUT);
	}

	public DPRPSocket(int port) throws SocketException {
		super(port);
		setSoTimeout(defaultRcvTIME_OUT);
	}

	public DPRPSocket(int port, InetAddress laddr) throws SocketException {
		super(port, laddr);
		setSoTimeout(defaultRcvTIME_OUT);
	}

	public void setMTU(int mtuSize) {
		PACKET_SIZE = mtuSize;
	}

	public int getMTU() {
		return PACKET_SIZE;
	}

	/**
	 * Send a DPRPMessage
	 */
	public void send(DPRPMessage dm) throws IOException {
		byte[] buffer = dm.serialize();

		// The destination comes from the message's own fields, so callers must set them before
		// sending.
		DatagramPacket p = new DatagramPacket(buffer, buffer.length,
		dm.getDestinationAddress(), dm.getDestinationPort());

		super.send(p);
	}

	/**
	 * Receive a DPRPMessage.
	 */
	public boolean receive(DPRPMessage dm) {
		DatagramPacket packet = null;

		if (dm == null) {
			if (DPRPLease.DEBUG) System.out.println("Passed in null Message to receive().");
			return false;
		}


		try {
			// The whole PACKET_SIZE buffer later goes to deserialize, which reads only its first
			// 36 bytes.
			packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
			super.receive(packet);		// this blocks or times out
		} catch (InterruptedIOException exception) {	// when timed out
      // A receive timeout arrives as SocketTimeoutException, a subclass of InterruptedIOException,
      // so it lands here; this catch and the SocketException one must stay ahead of the
      // IOException catch.
      if (DPRPLease.DEBUG) System.err.println("InterruptedIOException in receive: " + exception);
			return false;
		} catch (SocketException exception) {
			if (DPRPLease.DEBUG) System.err.println("SocketException thrown in receive: " + exception);

			try {
				// Waits defaultSOTIME_OUT, 4000 ms, before returning false after a socket error.
				Thread.sleep(defaultSOTIME_OUT);
			} catch (InterruptedException e) {
				if (DPRPLease.DEBUG) System.out.println("got interruptedException: " + e);
			}
			return false;
		} catch (IOException exception) {
			if (DPRPLease.DEBUG) System.err.println("IOException thrown in receive: " + exception);
			return false;
		}

		// otherwise, no exception
		if (packet != null) {
			// The return value is ignored because deserialize fills dm in place.
			dm.deserialize(packet.getData());	// deconstruct

			// check for fatal error
			if (dm.getMessageType() == DPRPMessage.ERROR &&
			dm.getFlags() == DPRPErrors.INVALID_PACKET_FMT) {

				// send it off anyways
				DPRPMessage sendErrMsg = (DPRPMessage)dm.clone();
				// After the swap, the reply goes to the source endpoint carried inside the
				// message, not to the datagram's sender address.
				sendErrMsg.flipSendRecv();

				sendError(sendErrMsg, DPRPErrors.YOU_SENT_INVALID_PKT_FMT);
				return false;
			}

			return true;
		} else
		return false;
	}

	/**
	 * Overwrites dm's type and flags in place before sending, so the caller's message is changed.
	 */
	public void sendError(DPRPMessage dm, int errorCode) {
			dm.setMessageType(DPRPMessage.ERROR);
			dm.setFlags((short)errorCode);

			byte[] errBuf = dm.serialize();

			DatagramPacket errPack = new DatagramPacket(errBuf, errBuf.length,
			dm.getDestinationAddress(),	dm.getDestinationPort());

			try {
				// Calls DatagramSocket.send with a raw packet; send failures are only printed,
				// never thrown.
				send(errPack);
			} catch (SocketException exception) {
				System.err.println("sendError(): " + exception);

			} catch (IOException exception) {
				System.err.println("sendError(): " + exception);
			}
	}

} // end DPRPSocket
