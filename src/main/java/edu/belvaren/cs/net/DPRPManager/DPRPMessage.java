/*
 * Holds one DPRP message and converts it to and from a fixed 36-byte big-endian wire layout. The
 * layout is type, protocol, flags, xid and duration, then three address/port pairs for the source,
 * destination and external endpoints. serialize and deserialize must agree on that field order. A
 * null address travels as four zero bytes and comes back as null. Each new instance draws a random
 * transaction id from one Random shared by all instances, and hashCode and equals both rely on
 * that id. Static helpers turn protocol codes and address bytes into strings, and getPrimaryKey
 * and getSourceKey build lookup strings from the external and source endpoints.
 */
package edu.belvaren.cs.net.DPRPManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;

/**
 * This class <B>DPRPMessage</B> contains the relevant
 * information regarding a specific DPRP message.
 *
 * @see DPRPLease
 */

public class DPRPMessage implements Cloneable {

	private byte messageType;	// type of the message
	private byte protocol;		// what protocol the client wants
	private short flags;		// flags dependant on the message type
	private int xid;			// the transaction id
	private int duration;

	private InetAddress srcAddr;	// client addr
	private int srcPort;		// client port

	private InetAddress dstAddr;	// server addr
	private int dstPort;		// server port

	private InetAddress extAddr;	// addr offered to client
	private int extPort;		// port offered to client

	/**
	 * Created lazily by getNextXid on first use and then shared by every DPRPMessage.
	 */
	private static Random rando;
	/**
	 * Four zero bytes stand for a null address on the wire; deserialize compares each received
	 * address against this array to turn it back into null.
	 */
	private static byte[] nullIPAddr = { 0, 0, 0, 0 };

	// message names
	public static final byte ERROR =	1;
	/**
	 * These codes, with ERROR above, also serve as indexes into the name tables in getMessageStr
	 * and printDump, so a new code needs a matching name entry there.
	 */
	public static final byte CLI_REQUEST =	2;
	public static final byte SRV_OFFER =		3;
	public static final byte CLI_OFFER_NACK =	4;
	public static final byte SRV_OFFER_NACK_ACK =5;
	public static final byte CLI_OFFER_ACK =	6;
	public static final byte SRV_COMMIT_OFFER =	7;
	public static final byte CLI_RENEW_REQUEST = 8;
	public static final byte SRV_RENEW_ACK =     9;
	public static final byte SRV_RENEW_NACK =   10;
	public static final byte CLI_TERMINATE_LEASE =  11;
	public static final byte SRV_TERMINATE_ACK =    12;

	// ports
	public static final int DEFAULT_PORT = 1669;

	// protocols
	public static final byte TCP_PROTOCOL = 6;
	/**
	 * 6 and 17 are the IP protocol numbers for TCP and UDP; protToString and stringToProt map only
	 * these two values.
	 */
	public static final byte UDP_PROTOCOL = 17;
	public static final String[] supportedProtocols = { "TCP", "UDP" };

	/**
	 * Sets the destination after defaultValues, which would otherwise leave it null and 0.
	 */
	public DPRPMessage(InetAddress dstAddr, int dstPort) {
		defaultValues();
		this.dstAddr = dstAddr;
		this.dstPort = dstPort;
	}

	public DPRPMessage() {
		defaultValues();
	}

	/**
	 * Resets every field to zero or null and takes a new random xid from getNextXid, so each
	 * constructed message starts with its own id.
	 */
	private void defaultValues() {
		messageType = 0;
		protocol 	= 0;
		flags 		= 0;
		xid 		= getNextXid();
		duration	= 0;

		srcAddr		= null;
		srcPort		= 0;
		dstAddr		= null;
		dstPort		= 0;
		extAddr		= null;
		extPort		= 0;
	}

	/**
	 * Converts the packet class into a byte array for transmission.
	 */
	public byte[] serialize() {
		// Writes into an in-memory buffer, so the result is 36 bytes: 12 for the header fields,
		// then 8 for each of the three endpoints.
		ByteArrayOutputStream outbs = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(outbs);

		try {
			dataout.writeByte(messageType);
			dataout.writeByte(protocol);
			// DataOutputStream writes big-endian, so flags take 2 bytes and xid and duration take
			// 4 each.
			dataout.writeShort(flags);
			dataout.writeInt(xid);
			dataout.writeInt(duration);

			// Only the first four bytes of the raw address are written; a null address goes out as
			// nullIPAddr.
			if( srcAddr != null )
				dataout.write(srcAddr.getAddress(), 0, 4);
			else
				dataout.write(nullIPAddr, 0, 4);

			// Ports go out as full 4-byte ints, not 2-byte values.
			dataout.writeInt(srcPort);

			if( dstAddr != null )
				dataout.write(dstAddr.getAddress(), 0, 4);
			else
				dataout.write(nullIPAddr, 0, 4);

			dataout.writeInt(dstPort);

			if( extAddr != null )
				dataout.write(extAddr.getAddress(), 0, 4);
			else
				dataout.write(nullIPAddr, 0, 4);

			dataout.writeInt(extPort);


		} catch (IOException ioe) {
			System.err.println(ioe);
		}

			// Returns whatever was written, even if the catch above ran.
			return outbs.toByteArray();

	}

	/**
	 * Creates a packet from a byte array
	 */
	public DPRPMessage deserialize( byte[] buffer ) {

		byte[] extIP = new byte[4];
		byte[] srcIP = new byte[4];
		byte[] dstIP = new byte[4];

		// Only the first 36 bytes are read, so trailing bytes in a larger buffer, such as the full
		// receive buffer from DPRPSocket, are ignored; the same instance is filled and returned.
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, buffer.length);
		DataInputStream datain = new DataInputStream(bin);

		try {
			// A buffer shorter than 36 bytes ends in EOFException, an IOException; fields read
			// before that point keep their new values and the rest keep their old ones.
			messageType = datain.readByte();
			protocol	= datain.readByte();
			flags		= datain.readShort();
			xid			= datain.readInt();
			duration	= datain.readInt();

			datain.readFully(srcIP, 0, 4);
			srcPort		= datain.readInt();

			datain.readFully(dstIP, 0, 4);
			dstPort		= datain.readInt();


			datain.readFully(extIP, 0, 4);
			extPort		= datain.readInt();

		} catch (IOException ioe) {
			System.err.println(ioe);
			// DPRPSocket.receive checks for exactly this type and flags pair to decide whether to
			// answer with an error.
			messageType = ERROR;
			flags = DPRPErrors.INVALID_PACKET_FMT;

			return this;
		}


		try {

			// Each address is first compared with the zero sentinel; otherwise fixupSigned turns
			// the bytes into values from 0 to 255, IParyToString builds dotted text, and getByName
			// parses that literal.
			if( Arrays.equals(extIP, nullIPAddr) )
				extAddr = null;
			else
				extAddr = InetAddress.getByName( IParyToString(fixupSigned( extIP )) );

			// A zero source address also clears srcPort, while a zero external address leaves
			// extPort as read.
			if( Arrays.equals(srcIP, nullIPAddr) ) {
				srcAddr = null;
				srcPort = 0;
			}
			else
				srcAddr = InetAddress.getByName( IParyToString(fixupSigned( srcIP )) );

			if( Arrays.equals(dstIP, nullIPAddr) ) {
				dstAddr = null;
				dstPort = 0;
			}
			else
				dstAddr = InetAddress.getByName( IParyToString(fixupSigned( dstIP )) );

		} catch (UnknownHostException e) {

			// Reported with the same flags as a short buffer, so callers cannot tell the two cases
			// apart.
			messageType = ERROR;
			flags 		= DPRPErrors.INVALID_PACKET_FMT;

			return this;
		}

		return this;
	}

	/**
	 * Creates the shared Random on the first call and returns its next int, which can be any int
	 * value, including negative ones and zero.
	 */
	private int getNextXid() {

		if( rando == null )
			rando = new Random();

		return rando.nextInt();
	}

	//*************************************************
	// mutators
	//*************************************************

	public void setMessageType(byte messageType) {
		this.messageType = messageType;
	}

	public void setProtocol(byte protocol) {
		this.protocol = protocol;
	}

	public void setDestinationAddress(InetAddress dstAddress) {
		this.dstAddr = dstAddress;
	}

	public void setDestinationPort(int dstPort) {
		this.dstPort = dstPort;
	}

	public void setSourceAddress(InetAddress srcAddress) {
		this.srcAddr = srcAddress;
	}

	public void setSourcePort(int srcPort) {
		this.srcPort = srcPort;
	}

	public void setExternalIP(InetAddress extAddress) {
		this.extAddr = extAddress;

	}

	public void setExternalPort(int extPort) {
		this.extPort = extPort;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setXid(int xid) {
		this.xid = xid;
	}

	//*************************************************
	// accessors
	//*************************************************
	public byte getMessageType() {
		return messageType;
	}

	public byte getProtocol() {
		return protocol;
	}

	public String getProtocolStr() {
		return protToString(protocol);
	}

	public InetAddress getSourceAddress() {
		return srcAddr;
	}

	public int getSourcePort() {
		return srcPort;
	}

	public InetAddress getDestinationAddress() {
		return dstAddr;
	}

	public int getDestinationPort() {
		return dstPort;
	}

	public InetAddress getExternalIP() {
		return extAddr;
	}

	public int getExternalPort() {
		return extPort;
	}

	public short getFlags() {
		return flags;
	}

	public int getDuration() {
		return duration;
	}

	public int getXid() {
		return xid;
	}

	/**
	 * Maps each signed byte to its unsigned value, for example -64 becomes 256 + -64 = 192 while
	 * 10 stays 10; the result has the same length as the input.
	 */
	public static int[] fixupSigned( byte[] arrayToFix ) {

		int[] fixed = new int[ arrayToFix.length ];

		for( int i=0; i<arrayToFix.length; i++ )
			if( arrayToFix[i] < 0 )
				fixed[i] = (256 + arrayToFix[i]);
			else
				fixed[i] = arrayToFix[i];

		return fixed;
	}

	public static String IParyToString(byte[] ip) {
		if( ip.length != 4 ) return null;

		return ""+ip[0]+"."+ip[1]+"."+ip[2]+"."+ip[3];
	}

	/**
	 * Returns null unless the array holds exactly four values; with fixupSigned input each part is
	 * 0 to 255.
	 */
	public static String IParyToString(int[] ip) {
		if( ip.length != 4 ) return null;

		return ""+ip[0]+"."+ip[1]+"."+ip[2]+"."+ip[3];
	}

	public static String protToString(byte prot) {
		switch ( prot ) {
			case TCP_PROTOCOL:
				return "tcp";
			case UDP_PROTOCOL:
				return "udp";
			default:
				return "unk";
		}
	}


	/**
	 * Accepts tcp or udp in any letter case; any other name throws DPRPInvalidProtocolException
	 * instead of returning a default.
	 */
	public static byte stringToProt( String prot ) throws DPRPInvalidProtocolException {
		if( prot.equalsIgnoreCase("tcp") )
			return TCP_PROTOCOL;

		if( prot.equalsIgnoreCase("udp") )
			return UDP_PROTOCOL;

		throw new DPRPInvalidProtocolException("Error: invalid protocol '" + prot + "' specified");
	}


	// helper function
	public String getPrimaryKey() {
		// Joins the external host address, port and lower-case protocol name with colons, so port
		// 8080 with protocol 6 ends in ":8080:tcp"; returns null when no external address is set.
		if (extAddr == null) return null;

		return extAddr.getHostAddress() + ":" + extPort + ":" +
		protToString(protocol);
	}

	/**
	 * Joins the source host address and port with a colon, or returns null when no source address
	 * is set.
	 */
	public String getSourceKey() {
		if( srcAddr == null ) return null;

		return srcAddr.getHostAddress() + ":" + srcPort;
	}

	/**
	 * Swaps the source and destination endpoints so a received message can be sent back; the
	 * external endpoint and all other fields stay as they are.
	 */
	public void flipSendRecv() {
		InetAddress tmpAddr = srcAddr;
		int tmpPort = srcPort;
		srcAddr = dstAddr;
		srcPort = dstPort;
		dstAddr = tmpAddr;
		dstPort = tmpPort;
	}

	protected Object clone() {
		try {
			// super.clone already copies every field, including xid and messageType; the setter
			// calls below store the same values again, and the address objects are shared with the
			// original.
			DPRPMessage dm = (DPRPMessage)super.clone();

			dm.setDestinationAddress(dstAddr);
			dm.setDestinationPort(dstPort);
			dm.setSourceAddress(srcAddr);
			dm.setSourcePort(srcPort);
			dm.setExternalIP(extAddr);
			dm.setExternalPort(extPort);
			dm.setProtocol(protocol);
			dm.setDuration(duration);
			dm.setFlags(flags);

			return dm;
		} catch( CloneNotSupportedException e ) {
			throw new InternalError();
		}
	}


	/**
	 * Uses only xid, which agrees with equals because equal messages must have the same xid.
	 */
	public int hashCode() {
		return xid;
	}

	/**
	 * Accepts only objects of exactly this runtime class, then hands off to the typed overload.
	 */
	public boolean equals(Object o) {
		if( o.getClass() == this.getClass() )
			return this.equals((DPRPMessage)o);
		else
			return false;

	}

	/**
	 * A null address on either side matches any address, while ports, protocol, flags, duration
	 * and xid must match exactly; messageType is not compared.
	 */
	public boolean equals(DPRPMessage m) {

		if( xid != m.getXid() ) return false;
		if( srcAddr != null && m.getSourceAddress() != null &&
			!srcAddr.equals(m.getSourceAddress())  ) return false;
		if( srcPort != m.getSourcePort() ) return false;
		if( dstAddr != null && m.getDestinationAddress() != null &&
			!dstAddr.equals(m.getDestinationAddress())  ) return false;
		if( dstPort != m.getDestinationPort() ) return false;
		if( extAddr != null && m.getExternalIP() != null &&
			!extAddr.equals(m.getExternalIP()) ) return false;
		if( extPort != m.getExternalPort() ) return false;
		if( protocol != m.getProtocol() ) return false;
		if( flags != m.getFlags() ) return false;
		if( duration != m.getDuration() ) return false;

		return true;

	}

	// informational
	public String getMessageStr() {

		// The index is the message type code, so entry 0 covers the default type 0; some names
		// carry a tab to line up printDump output.
		final String[] msgArry = { "",
								   "ERROR\t",
								   "CLI_REQUEST",
								   "SRV_OFFER\t",
								   "CLI_OFFER_NACK",
								   "SRV_OFFER_NACK_ACK",
								   "CLI_OFFER_ACK",
								   "SRV_COMMIT_OFFER",
								   "CLI_RENEW_REQUEST",
								   "SRV_RENEW_ACK",
								   "SRV_RENEW_NACK",
								   "CLI_TERMINATE_LEASE",
								   "SRV_TERMINATE_ACK" };
		// Negative codes and codes above 12 give "unk".
		if( messageType < 0 || messageType >= msgArry.length )
			return "unk";
		return msgArry[ messageType ];
	}


	public void printDump() {

		final String[] msgArry = { "",
								   "ERROR\t",
								   "CLI_REQUEST",
								   "SRV_OFFER\t",
								   "CLI_OFFER_NACK",
								   "SRV_OFFER_NACK_ACK",
								   "CLI_OFFER_ACK",
								   "SRV_COMMIT_OFFER",
								   "CLI_RENEW_REQUEST",
								   "SRV_RENEW_ACK",
								   "SRV_RENEW_NACK",
								   "CLI_TERMINATE_LEASE",
								   "SRV_TERMINATE_ACK" };

		System.out.println("==================== PACKET DUMP ====================");

		String typeStr = ( messageType < 0 || messageType >= msgArry.length ) ?
			"unk\t" : msgArry[ messageType ];

		System.out.println("messageType = " + typeStr +"\t|| xid = " + xid );
		System.out.println("protocol = " + protToString(protocol) +"\t\t\t|| flags = " + flags );

		if( extAddr != null )
			System.out.println("extAddr = " + IParyToString( fixupSigned(extAddr.getAddress()) ) +"\t\t|| extPort = " + extPort );
		else
			System.out.println("extAddr = null\t\t\t|| extPort = " + extPort );

		if( srcAddr != null )
			System.out.println("srcAddr = " + IParyToString( fixupSigned(srcAddr.getAddress()) ) +"\t\t|| srcPort = " + srcPort );
		else
			System.out.println("srcAddr = null\t\t\t|| srcPort = " + srcPort );

		if( dstAddr != null )
			System.out.println("dstAddr = " + IParyToString( fixupSigned(dstAddr.getAddress()) ) +"\t\t|| dstPort = " + dstPort );
		else
			System.out.println("dstAddr = null\t\t\t|| srvCtlPort = " + dstPort );

		System.out.println("duration = " + duration );

		// For ERROR messages the flags hold an error code, which DPRPErrors.resolveError turns
		// into text.
		if( messageType == ERROR ) {
			System.out.println("*****************************************************");
			System.out.println(DPRPErrors.resolveError(flags));
			System.out.println("*****************************************************");
		}

		System.out.println("================ END OF PACKET DUMP =================");

	}


} // end DPRPMessage
