package edu.belvaren.cs.net.DPRPManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * The Lease class represents a general lease object that is returned to a client, or sent to a server. 
 * This class is also used (at the serverside) to store the Lease objects in the lease database.
 * 
 */ 
public class DPRPLease
{
	/**
	 * Lease durations are in seconds, because getStopTime multiplies duration by 1000 to get
	 * milliseconds.
	 */
	public  static final int   DEFAULT_DURATION = 1000;
	public  static final short DEFAULT_FLAGS    = 1;

	private InetAddress externalIP   = null;
	private int         externalPort = 0;

	private InetAddress clientIP = null;
	private int         clientPort = 0;

	private InetAddress serverIP = null;
	private int         serverPort = 0;

	private int         duration   = 0;
	private byte        protocol   = 0;
	private short       flags      = 0;
	/**
	 * A value of 0 means no NACK was recorded; resolveError(0) reports it as undefined.
	 */
	private short       nackError  = 0; //errors only available client-side;
	
	private int numRenews  = 0;

	/**
	 * Required for server to persist startTime; but may need to be manually updated 
	 * when the client sees the ACK.
	 */ 
	private Calendar    startTime  = null; 
	
	// ***************************************************************
	// Debug variable
	// ***************************************************************

	public static boolean DEBUG     = false;

	// ***************************************************************
	// CONSTRUCTORS
	// ***************************************************************
	/**
	 *   A new lease from filled with information from the given message.
	 *   @param msg        The message that is used as the initalization data 
	 *                     for the lease.
	 *   @param serverSide If true, the source and destination address/port are assumed
	 *                     to be swapped, since the msg came from the server. 
	 */  
	public DPRPLease(DPRPMessage msg, boolean serverSide) {
		// In both directions the external address, port, duration, protocol and flags are copied
		// as they are; only the client and server roles depend on serverSide.
		this.externalIP   = msg.getExternalIP();
		this.externalPort = msg.getExternalPort();

		if (serverSide) {
			this.clientIP   = msg.getDestinationAddress();
			this.clientPort = msg.getDestinationPort();

			this.serverIP   = msg.getSourceAddress();
			this.serverPort = msg.getSourcePort();

		} else {
			this.clientIP   = msg.getSourceAddress();
			this.clientPort = msg.getSourcePort();

			this.serverIP   = msg.getDestinationAddress();
			this.serverPort = msg.getDestinationPort();
		}

		this.duration   = msg.getDuration();
		this.protocol   = msg.getProtocol();
		this.flags      = msg.getFlags();
		// The start time is taken at construction, not from the message, so it reflects when this
		// side built the lease.
		this.startTime  = Calendar.getInstance();
		this.numRenews  = 0;
	}

	/** 
	 *   Empty constructor, intended to be filled with set methods. Initally, there are no
	 *   renewals.
	 */ 
	public DPRPLease() {
		this.startTime = Calendar.getInstance();
		this.numRenews = 0;
	}

	// ***************************************************************
	// SETTERS AND GETTERS 
	// ***************************************************************

	public InetAddress getExternalIP()                   { return externalIP;        }
	public void        setExternalIP(InetAddress value)  { this.externalIP = value;  }
	public int         getExternalPort()                 { return externalPort;      }
	public void        setExternalPort(int value)        { this.externalPort = value;}
	public void        setExternalPort(String value)     throws NumberFormatException {
		this.externalPort = new Integer(value).intValue();
	}

	public InetAddress getClientIP()                     { return clientIP;           }
	public void        setClientIP(InetAddress value)    { this.clientIP = value;     }
	public int         getClientPort()                   { return clientPort;         }
	public void        setClientPort(int value)          { this.clientPort = value;   }
	public void        setClientPort(String value)       throws NumberFormatException {
		this.clientPort = new Integer(value).intValue();
	}

	public InetAddress getServerIP()                  { 
		if(serverIP == null) 
			throw new RuntimeException("Trying to return null server IP!");
		return serverIP;     
	}

	public void        setServerIP(InetAddress value)    { this.serverIP = value;     }
	/**
	 * A port of 0 is treated as unset, just as a null address is in getServerIP.
	 */
	public int         getServerPort()                   { 
		if(serverPort == 0) throw new RuntimeException("Trying to get null server port!");
		return serverPort;   
	}
	public void        setServerPort(int value)          { this.serverPort = value;}
	public void        setServerPort(String value)       throws NumberFormatException {
		this.serverPort = new Integer(value).intValue();
	}

	public int         getDuration()                     { return duration;    }
	public void        setDuration(int value)            { this.duration = value;   }
	public void        setDuration(String value)         throws NumberFormatException {
		this.duration = new Integer(value).intValue();
	}

	public byte        getProtocol()                     { return protocol;    }
	public String      getProtocolStr()                  { return DPRPMessage.protToString(protocol); }
	public void        setProtocol(byte value)           { this.protocol = value; }
	public void        setProtocol(String value)         throws DPRPInvalidProtocolException {
		this.protocol = DPRPMessage.stringToProt(value);
	}	

	public short       getFlags()                      { return flags;    }
	public void        setFlags(short value)           { this.flags = value; }
	public void        setFlags(String value)          throws NumberFormatException {
		this.flags = new Short(value).shortValue();
	}

	public short       getNackError() { return nackError; }
	public void        setNackError(short err) { this.nackError = err; }
	public void        touchStartTime() { this.startTime = Calendar.getInstance(); }
	/**
	 * This mutates the existing Calendar instead of replacing it, so the constructor's Calendar
	 * must already exist.
	 */
	public void        setStartTime(Date d) { this.startTime.setTime(d); }
	
	/**
	 * Returns the primary key that is used in the HashSet for this lease. This value is composed from
	 * the externalIP, externalPort, and protocol.
	 * 
	 * @return String value to be used in lease HashSets. 
	 */ 
	public String getPrimaryKey() {
		// Returns null while externalIP is unset, so a caller can tell an incomplete lease from a
		// keyed one.
		if(this.externalIP == null) return null;
		return externalIP.getHostAddress() + ":" +
		externalPort + ":" +
		DPRPMessage.protToString(protocol); 
	}

	public int  getNumRenews()           { return numRenews;     } 
	public void incNumRenews()           { this.numRenews++;     }
	public void setNumRenews(int value)  { this.numRenews = value; }
	public void setNumRenews(String value) throws NumberFormatException {
		this.numRenews = new Integer(value).intValue();
	}
	
	// ***************************************************************
	// UTILITY METHODS
	// ***************************************************************

	public boolean isExpired()  {
		// Strictly after, so a lease is still valid at exactly its stop time.
		return (new Date()).after(getStopTime());
	}

	/**
	 * Returns the Date at which this lease is scheduled to expire.
	 * 
	 * @return The start time plus the duration in seconds.
	 */ 
	public Date getStopTime() {
		// Calendar.getTime() returns a new Date, so shifting it here leaves startTime unchanged.
		// For example, a duration of 1000 adds 1,000,000 ms to the start.
		Date startDate = startTime.getTime();
		startDate.setTime(startDate.getTime()+(duration*1000L));
		return startDate;
	}

	/**
	 * Returns a DPRP_MSG that is intended to be sent to the given client.
	 */  
	public DPRPMessage messageToClient(InetAddress fromIP, int fromPort) {
		// The client is the destination and the caller's address is the source; the xid is left at
		// whatever DPRPMessage sets by default.
		DPRPMessage  msg = new DPRPMessage(this.clientIP,this.clientPort);
		msg.setSourceAddress(fromIP);
		msg.setSourcePort(fromPort);

		msg.setExternalIP(this.externalIP);
		msg.setExternalPort(this.externalPort);
		msg.setProtocol(this.protocol);
		msg.setDuration(this.duration);
		msg.setFlags(this.flags);

		// TODO: put something in xid here?

		return msg;
	}

	/**
	 * Compares the values of this lease to those in the given DPRP_MSG.  If one of the value 
	 * don't match, this method returns false.
	 */ 
	public boolean compareToMsg(DPRPMessage anAck) { 
		// Return false if anything is not equal.
		if (anAck.getDuration() != this.duration)                { return false; }
		// Unlike equals(), duration is compared here, while server address and port are not;
		// externalIP must be non-null.
		if (anAck.getExternalPort() != this.externalPort)        { return false; }
		if (!(this.externalIP.equals(anAck.getExternalIP())))    { return false; }
		if (anAck.getProtocol() != this.protocol)                { return false; }

		return true;
	}


	/**
	 * Equality as defined by another lease on the client side.
	 * Note: <b>not</b> comparing the duration here, since
	 * that is the only value that can be different, yet it is truly the same lease.
	 */ 
	public boolean equals(Object aLease) {
		// Only exact DPRPLease classes match, so subclasses never equal a DPRPLease.
		if(aLease.getClass() == this.getClass())
			return equals((DPRPLease)aLease);
		else {
			return false;
		}
	}

	public boolean equals(DPRPLease aLease) {
		// Both leases need a non-null externalIP and serverIP; getServerIP() on the other lease
		// throws a RuntimeException if its serverIP is null.
		if(!(this.externalIP.equals(aLease.getExternalIP())))  { return false; }
		if(this.externalPort != aLease.getExternalPort())      { return false; }
		if(this.protocol != aLease.getProtocol())              { return false; }

		if(!(this.serverIP.equals(aLease.getServerIP()))) { return false; }

		return true;
	}

	/**
	 * Defines the hashcode for this lease from the external port, the last byte of the
	 * external IP and the protocol.
	 */ 
	public int hashCode() {
		// Move default port over to high part of byte, use lowest part of IP.
		int hash;
		// Uses only fields that equals() also compares, so equal leases always get equal hashes.
		// getAddress()[3] is a signed byte, so last octets of 128 to 255 subtract. For example,
		// port 8080 with last octet 5 gives 8080*256+5 = 2068485, or -2068485 for protocol 6.
		hash = (externalPort << 8) + this.externalIP.getAddress()[3]; 
		// Negate the hash for TCP (protocol 6)
		if(this.protocol == DPRPMessage.TCP_PROTOCOL) hash = hash * -1;
		return hash;
	}

	/**
	 * This toString method expresses the lease as a String in the format:
	 * 
	 * <b>extIP:extPort:prot | clientIP:cliPort | serverIP:srvPort | startTime | duration | flags | nRenews</b>
	 * 
	 * Used for persisting leases in a file at the serverside.
	 * 
	 * @return String representation of the lease.
	 */ 
	public String toString() {
		// Every address field must be non-null here; prettyPrint is the null-tolerant alternative.
		String str = "";
		str += externalIP.getHostAddress() + ":" + externalPort + ":";
		str += DPRPMessage.protToString(this.protocol) + "|";
		str += clientIP.getHostAddress() + ":" + this.clientPort + "|";
		str += serverIP.getHostAddress() + ":" + this.serverPort + "|";

		// Date/Time -----------------------
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		// The FULL date format keeps seconds but not milliseconds, and fromString parses it with
		// the same default locale. A line written under another locale fails to parse and is
		// dropped on read.
		str += df.format(startTime.getTime()) + "|";
		// ---------------------------------

		str += duration   + "|";
		str += flags      + "|";
		str += numRenews  + "";

		return str;
	}

	/**
	 * Parses the string in the given format and creates a new lease. If there is an error in the 
	 * format of the string, null is returned. The format of the string is:
	 * 
	 * <b>extIP:extPort:prot|clientIP:cliPort|serverIP:srvPort|startTime|duration|flags|nRenews</b>
	 * 
	 * @return a valid lease object based on the data string, or null if it can't be created.
	 */ 
	public static DPRPLease fromString(String str)
	{
		DPRPLease aLease = new DPRPLease();
		Vector mainEls, priKeyEls, serverInfoEls, clientInfoEls;
		// The date in element 3 is split only on '|', so the colons in its time part do not break
		// the ':' splitting of the other fields. Header lines starting with '#' give one element
		// and are rejected by the size check below.
		mainEls = parseLeaseString(str,'|');

		if(mainEls.size() != 7) {
			if((DPRPLease.DEBUG)) {
				System.out.println("** Lease.fS-ERROR: Didn't get correct number of elements from parseLeaseString()! Got:");
				System.out.println("   - size mainVec = "+mainEls.size());
			}
			return null;
		}

		// A host address containing ':' (as IPv6 addresses do) yields more than the expected
		// fields, and the line is rejected.
		priKeyEls = parseLeaseString((String)mainEls.elementAt(0),':');
		clientInfoEls = parseLeaseString((String)mainEls.elementAt(1),':');
		serverInfoEls = parseLeaseString((String)mainEls.elementAt(2),':');

		if (priKeyEls.size() != 3 || clientInfoEls.size() != 2 || serverInfoEls.size() != 2) {
			if((DPRPLease.DEBUG)) {
				System.out.println("** Lease.fS-ERROR: Didn't get correct number of elements from parseLeaseString()! Got:");
				System.out.println("   - size priKey = "+priKeyEls.size());
				System.out.println("   - size cliNfo = "+clientInfoEls.size());
				System.out.println("   - size srvNfo = "+serverInfoEls.size());
			}
			return null;
		}

		// Create the lease; if anything goes wrong, return null.
		try {
			// Any other runtime exception raised by these setters is not caught and propagates to
			// the caller.
			aLease.setExternalIP(InetAddress.getByName((String)priKeyEls.elementAt(0)));
			aLease.setExternalPort((String)priKeyEls.elementAt(1));
			aLease.setProtocol((String)priKeyEls.elementAt(2));

			aLease.setClientIP(InetAddress.getByName((String)clientInfoEls.elementAt(0)));
			aLease.setClientPort((String)clientInfoEls.elementAt(1));

			aLease.setServerIP(InetAddress.getByName((String)serverInfoEls.elementAt(0)));
			aLease.setServerPort((String)serverInfoEls.elementAt(1));

			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			// Must follow construction: setStartTime writes into the Calendar that the constructor
			// created.
			aLease.setStartTime(df.parse((String)mainEls.elementAt(3)));

			aLease.setDuration((String)mainEls.elementAt(4));
			aLease.setFlags((String)mainEls.elementAt(5));
			aLease.setNumRenews((String)mainEls.elementAt(6));
		}
		catch(UnknownHostException e) { 
			if((DPRPLease.DEBUG)) System.out.println(e);
			return null; 
		}
		catch(ParseException e) { 
			if((DPRPLease.DEBUG)) System.out.println(e); 
			return null; 
		}
		catch(DPRPInvalidProtocolException e) { 
			if((DPRPLease.DEBUG)) System.out.println(e);
			return null; 
		}
		catch(NumberFormatException e) { 
			if((DPRPLease.DEBUG)) System.out.println(e);
			return null; 
		}

		return aLease;
	}

	/**
	 * Splits a single line from the serverlease file at the given separator character. Callers
	 * check the number of elements so that empty or malformed lines can be ignored.
	 * 
	 * @return a Vector of the substrings between the separators.
	 */ 
	private static Vector parseLeaseString(String str, char parseChar) {
		// Parse the line into a string vector that it makes sense to walk through.
		int  start = 0, end = 0;
		Vector eles = new Vector();

		// Examples: "a||b" gives ["a","","b"], "a|b|" gives ["a","b"] with no trailing empty
		// element, and "" gives an empty Vector.
		while(end != -1) {
			end = str.indexOf(parseChar, start);
			if(end != -1) { 
				eles.add(str.substring(start,end));
				if((DPRPLease.DEBUG)) System.out.println("Parsed ("+start+"->"+end+"): '"+eles.lastElement()+"'.");
				start = end+1;
			}
		}
		// Picks up the text after the last separator, or the whole string when no separator is
		// present.
		if(start < str.length()) { 
			eles.add(str.substring(start)); 
			if((DPRPLease.DEBUG)) System.out.println("Parsed ("+start+"->"+end+"): '"+eles.lastElement()+"'.");
		}

		return eles;
	}

	/**
	 * Pretty prints this lease to the standard screen, mostly
	 * used for debugging.
	 */ 
	public void prettyPrint() {
		System.out.println("=============== Begin Lease Object ===============");
		System.out.println("  - startTime    = "+startTime.getTime());
		if(externalIP != null) 
			System.out.println("  - externalIP   = "+externalIP.getHostAddress());
		else
			System.out.println("  - externalIP   = null");

		System.out.println("  - externalPort = "+externalPort);
		if(clientIP != null) 
			System.out.println("  - clientIP     = "+clientIP.getHostAddress());
		else 
			System.out.println("  - clientIP     = null");

		System.out.println("  - clientPort   = "+clientPort);
		if(serverIP != null) 
			System.out.println("  - serverIP     = "+serverIP.getHostAddress());
		else
			System.out.println("  - serverIP     = null");

		System.out.println("  - serverPort   = "+serverPort);
		System.out.println("  - protocol     = "+DPRPMessage.protToString(protocol));
		System.out.println("  - duration     = "+duration);
		System.out.println("  - flags        = "+flags);
		System.out.println("  - nackError    = "+DPRPErrors.resolveError(nackError));

		System.out.println("  - numRenews    = "+numRenews);
		System.out.println("================ End Lease Object ================");
	}

	// ========================================================================

	/**
	 * Reads in leases form the given file and creates leases and puts them in a HashSet to 
	 * return. Any exceptions thrown as a result of the method call must be caught by the caller.
	 * If nothing goes wrong, the returned set is never null, since it is always created at the beginning. 
	 * Leases that are expired when read-in are not added to the set, there for it is possible for the 
	 * size of the set to be 0.
	 * 
	 * @param aFile          The file that should be read
	 * @return               A HashSet that contains DPRPLeases from the file.
	 */  
	public static HashSet readLeaseFile(File aFile) throws IOException
	{
		Reader     leaseFReader = null;
		HashSet    result = new HashSet();
		DPRPLease aLease = null;
		String    line = null;

		leaseFReader       = new FileReader(aFile); 
		LineNumberReader lnr = new LineNumberReader(leaseFReader);
		line = lnr.readLine();
		while(line != null) {
			if((DPRPLease.DEBUG)) System.out.println("rLF: lease read: "+line);

			// Malformed lines, including the '#' header written by writeLeaseFileComment, come
			// back null and are skipped silently.
			aLease = DPRPLease.fromString(line);
			if(aLease == null) {
				line = lnr.readLine();
				continue;
			}

			if(aLease.isExpired()) {
				if((DPRPLease.DEBUG)) System.out.println("rLF: read-in expired lease, not adding to db.");
			} else {
				// Leases equal under equals()/hashCode() collapse, so for duplicate lines only the
				// first read is kept.
				result.add(aLease);
			}
			line = lnr.readLine();
		} // END while(line != null) 

		lnr.close();
		leaseFReader.close();
		return result;
	} // END readLeaseFile()

	/**
	 * Writes all leases in the given set to the given file in only string format. Any HashSet
	 * representation should already be invalid, and the objects should be destroyed as soon as
	 * possible. This method also removes any expired leases from the set while writing
	 * the file. If an IOException is thrown, null is returned. If the set is empty, the file
	 * is deleted and null is returned.
	 * 
	 * @return A reference to the aLMap that was passed in (minus any expired ones). 
	 *         The return is null on error.
	 */ 
	public static HashSet writeLeaseFile(File aFile, HashSet aLMap)
	{
		try {
			// An empty set deletes the file and returns null, the same result as an I/O error, so
			// callers cannot tell the two apart from the return value.
			if(aLMap.size() == 0) {
				if((DPRPLease.DEBUG)) System.out.println("wLF: Didn't find any leases to write. Deleting file.");
				aFile.delete();
				return null;
			}

			// This truncates the file and writes the header; the writer below then opens in append
			// mode, so the leases follow the header instead of replacing it.
			writeLeaseFileComment(aFile);

			FileWriter       f = new FileWriter(aFile.toString(), true);
			BufferedWriter   b = new BufferedWriter(f);
			DPRPLease       aLease;

			Iterator leaseIt = aLMap.iterator();
			while(leaseIt.hasNext()) {
				aLease = (DPRPLease)leaseIt.next();
				if(aLease.isExpired()) {
					String pKey = aLease.getPrimaryKey();
					if((DPRPLease.DEBUG)) System.out.println("wLF: Found expired lease in map '"+pKey+"' while writing file. Removing.");
					// Removal goes through the iterator so that the caller's set is changed in
					// place without a ConcurrentModificationException.
					leaseIt.remove();
					continue;
				}

				b.write(aLease.toString()); 
				b.newLine();	
			} // END while(leaseIt.hasNext())

			b.flush();
			b.close();
		} // END try 
		catch(IOException ioe) {
			if((DPRPLease.DEBUG)) System.out.println("** IO error in writeLeaseFile(): "+ioe);
			return null;
		}

		// This is the same set object that was passed in, now without expired leases.
		return aLMap;
	} // END writeLeaseFile()

	// ========================================================================

	/**
	 * Since the lease file is constantly being over-written from scratch, this method is called 
	 * before writing the body of the file to setup an informational comment.
	 */ 
	private static void writeLeaseFileComment(File aFile) throws IOException 
	{
		// Here append is false, so each write starts the file from scratch.
		OutputStreamWriter o = new FileWriter(aFile.toString(), false);
		PrintWriter  w = new PrintWriter(o);

		w.println("#");
		w.println("# This file contains a textual representation of all of the leases in");
		w.println("# the server's database, in the following format:");
		w.println("#");
		w.println("#    extIP:extPort:protocol|cliIP:cliPort|srvIP:srvPort|startTime|duration|flags|numRenews");
		w.println("#");
		w.println("# This file is constantly being over-written by the server, so it's not");
		w.println("# recommended that any changes be made here. See the 'README' file ");
		w.println("# for details.");
		w.println("#");
		w.flush();
		w.close();
		o.close();
	}

} // END class Lease
