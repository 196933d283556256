package edu.belvaren.cs.net.DPRPManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 *   The DPRPClient class implements the DPRP client functionality. It holds
 *   the request parameters and passes them to the spawned DPRPClientSession
 *   objects, keeps track of the obtained leases and reports lease events
 *   either to the caller thread or to the registered lease listeners.
 */

public class DPRPClient implements DPRPLeaseListenerConstants, DPRPClientConstants {

    /**
     * Static, so it switches debug output for every client at once.
     */
    public static boolean DEBUG = false;

    /**
     * Non-null only when built from an existing lease; addLease then marks new-lease events as
     * old.
     */
    public DPRPLease gotLease = null;

    public int sentRequest;
    /**
     * Written by notifyController just before callerThread is interrupted; the caller reads it
     * after catching the interrupt.
     */
    public DPRPLeaseEvent returnLeaseEvent;

    private InetAddress srvIP = null;
    /**
     * Default server port, used unless changed by setServerPort or a lease.
     */
    private int srvPort = DPRPMessage.DEFAULT_PORT;
    private InetAddress cliIP = null;
    private int cliPort = 0;

    private int reqPort = 0;
    private int reqDuration = 0;
    private short reqFlags = 0;
    private byte reqProtocol = 0;
    private int extPort = 0;
    private InetAddress extIP = null;

    private Vector obtainedLeases;

    private Thread callerThread = null;

    private EventListenerList listenerList = null;

    private Thread sessionThreadID = null;

    /**
     *   Creates a client with default parameters.
     */
    public DPRPClient() {                   // constructor for no parms

        obtainedLeases = new Vector();
        listenerList = new EventListenerList();

    }

    /**
     *   Constructor for DPRPClient that reports events by interrupting
     *   the given thread.
     *
     *   @param mainThreadID The Thread ID of the main thread. Used to communicate events.
     *
     */
    public DPRPClient(Thread mainThreadID) {                // constructor for ID parm

        // With a caller thread set, events go to that thread by interrupt and never reach the
        // listeners.
        callerThread = mainThreadID;
        obtainedLeases = new Vector();
        listenerList = new EventListenerList();

    }

    /**
     *   Constructor for DPRPClient. The parameter set will be passed to
     *   the new object of the DPRPClientSession class. The parameters are:
     *
     *   @param srvIP The DPRP server's address
     *   @param cliIP The client's address
     *   @param reqPort Requested external port
     *   @param reqDuration Requested lease duration
     *   @param reqFlags Requested flags
     *   @param reqProtocol The protocol to use (TCP, UDP, or either)
     *
     */
    public DPRPClient(InetAddress srvIP, InetAddress cliIP, int reqPort, int reqDuration, short reqFlags, byte reqProtocol) {

        this.srvIP = srvIP;
        this.cliIP = cliIP;
        this.reqPort = reqPort;
        this.reqDuration = reqDuration;
        this.reqFlags = reqFlags;
        this.reqProtocol = reqProtocol;

        obtainedLeases = new Vector();
        listenerList = new EventListenerList();             // create a new listener list

    }

    /**
     *   Creates a client that requests a lease with the parameters of a
     *   previously obtained lease.
     */
    public DPRPClient(DPRPLease checkLease) {

        // Copies every request parameter from the lease, so a new request asks for the same
        // mapping again.
        gotLease = checkLease;
        srvIP = gotLease.getServerIP();
        srvPort = gotLease.getServerPort();
        cliIP = gotLease.getClientIP();
        cliPort = gotLease.getClientPort();
        reqPort = gotLease.getExternalPort();
        reqProtocol = gotLease.getProtocol();
        reqFlags = gotLease.getFlags();
        reqDuration = gotLease.getDuration();

        obtainedLeases = new Vector();
        listenerList = new EventListenerList();             // listener list

    }

    /*
     *      LEASE MANAGEMENT METHODS
     */

    public synchronized void addLease(DPRPLease ourLease) {
        obtainedLeases.add(ourLease);
        if (DEBUG)
            System.out.println("PC: lease added: "+ourLease);
        DPRPLeaseEvent ourEvent = new DPRPLeaseEvent(this, ourLease, NEW_LEASE_EVENT);
        // 302 marks a new lease here; updateLease uses 301 for a renewal.
        ourEvent.setErrorcode(DPRPErrors.CLI_ACQUIRE_SUCCESS);
        if (gotLease != null)
            ourEvent.markAsOld();                           // to signal controller this is old
        notifyController(ourEvent);                         // quick notification of new lease
    }

    /**
     * ourLease may be null, and then only the event is sent; ourEvent must not be null because its
     * command is set to 'r'.
     */
    public synchronized void rmLease(DPRPLease ourLease, DPRPLeaseEvent ourEvent) {
        if (DEBUG)
            System.out.println("PC: removing lease: "+ourLease);
        if (ourLease != null) {
            if (obtainedLeases.remove(ourLease) != true) {
                System.out.println("** PC: Error removing lease. **");
            }
        }
        ourEvent.setCommand(REMOVE_LEASE_EVENT);
        notifyController(ourEvent);                         // notify the controller we killed the lease
    }

    /**
     * The renew count carries over plus one: an old lease renewed twice gives a new lease with 3.
     * A failed removal is only logged, and the new lease is still added.
     */
    public synchronized void updateLease(DPRPLease oldLease, DPRPLease newLease) {
        if (DEBUG) {
            System.out.println("PC: updating lease: ");
            oldLease.prettyPrint();
            System.out.println("PC: with this new one: ");
            newLease.prettyPrint();
            System.out.println("PC: # of renews for this lease: "+(oldLease.getNumRenews()+1));
        }
        newLease.setNumRenews(oldLease.getNumRenews()+1);
        if (obtainedLeases.remove(oldLease) != true) {
            System.out.println("** PC: Error removing lease in update. **");
        }
        obtainedLeases.add(newLease);
        DPRPLeaseEvent ourEvent = new DPRPLeaseEvent(this, newLease, UPDATE_LEASE_EVENT);
        ourEvent.setErrorcode(DPRPErrors.CLI_UPDATE_SUCCESS);
        notifyController(ourEvent);                         // quick notification of renewed lease
    }

    /**
     *   This method kicks off the next client request
     */
    public void kickoffNewRequest() {
        DPRPClientSession newSession = new DPRPClientSession(this);
        // Stored before start so that waitForSession and interruptSession can find the thread;
        // both need a request to have been started first.
        sessionThreadID = newSession.getThreadID();
        newSession.start();
    }

    /**
     *   Main thread uses this method to join() with the session.
     */
    public void waitForSession() {
        try {
            // Blocks until the session thread ends; if this thread is interrupted first, it
            // returns early after an optional log line.
            sessionThreadID.join();
        } catch (InterruptedException ie) {
            if (DEBUG)
                System.out.println("DC: Got interrupted performing join(): "+ie);
        }
    }


    public void interruptSession() {
        if (DEBUG)
            System.out.println("** Interrupting session object: "+sessionThreadID);
        sessionThreadID.interrupt();
    }

    public void setSessionThreadID(Thread newID) {
        sessionThreadID = newID;
    }

    /**
     * Copies the external address, port and granted duration from the event's lease, so a later
     * request asks for the duration last granted. An event of a lease that was not acquired or
     * not updated carries no lease, and then nothing is copied.
     */
    public void notifyController(DPRPLeaseEvent ourEvent) {
        DPRPLease tmpLease = ourEvent.getLease();               // copy the DPRPLease into our variable
        if (tmpLease != null) {
            extIP = tmpLease.getExternalIP();                   // save the r/s external ip based on this lease
            extPort = tmpLease.getExternalPort();
            reqDuration = tmpLease.getDuration();
        }
        // Each event goes one way only: to the caller thread or to the listeners.
        if (callerThread != null) {                             // a caller thread was given, so notify it directly
            returnLeaseEvent = ourEvent;                        // copy the variable to a public one for the main class
            callerThread.interrupt();                           // send interrupt to main thread
        } else {
            ourEvent.setSource(this);
            fireReceiveLease(ourEvent);
        }
    }

    /*
     *      ACCESSOR METHODS
     */

    /**
     *   Sets the server's port
     */
    public void setServerPort(int newSrvPort) {
        srvPort = newSrvPort;
    }

    /**
     *   Sets a new duration
     */
    public void setDuration(int newDuration) {
        reqDuration = newDuration;
    }

    /**
     *   Sets a new port number requested
     */
    public void setRequestedPort(int newReqPort) {
        reqPort = newReqPort;
    }

    /**
     *   Sets new flags
     */
    public void setFlags(short newFlags) {
        reqFlags = newFlags;
    }

    /**
     *   To assign protocol in byte form
     */
    public void setProtocol(byte newProtocol) {
            reqProtocol = newProtocol;
    }

    /**
     *   This one does the worrying about what the string means
     */
    public void setProtocol (String newStrProtocol) {
        try {
            reqProtocol = DPRPMessage.stringToProt(newStrProtocol);
        } catch (DPRPInvalidProtocolException ivpe) {
            throw new IllegalArgumentException(ivpe.getMessage());
        }

    }

    /**
     *   Sets a new local IP to use for outgoing connections
     */
    public void setClientIP(InetAddress newClientIP) {
        cliIP = newClientIP;
    }

    /**
     *   Sets a new server IP address
     */
    public void setServerIP(InetAddress newSrvIP) {
        srvIP = newSrvIP;
    }

    /**
     *   Returns the server's port
     */
    public int getServerPort() {
        return srvPort;
    }

    /**
     *   Server's IP
     */
    public InetAddress getServerIP() {
        return srvIP;
    }

    /**
     *   The client's IP (used at the NAT)
     */
    public InetAddress getClientIP() {
        return cliIP;
    }

    /**
     *   The current requested port for this object
     */
    public int getRequestedPort() {
        return reqPort;
    }

    /**
     *   Returns the desired duration
     */
    public int getDuration() {
        return reqDuration;
    }

    /**
     *   Returns the flags for our request
     */
    public short getFlags() {
        return reqFlags;
    }

    /**
     *   Returns the protocol (TCP/UDP/TCP_UDP) we're asking for
     */
    public byte getProtocol() {
        return reqProtocol;
    }

    /**
     *   Returns the Thread ID for the session object we've got going
     */
    public Thread getSessionThreadID() {
        return sessionThreadID;
    }

    public void setExternalIP(InetAddress newAddr) {
        extIP = newAddr;
    }

    public void setExternalPort(int newPort) {
        extPort = newPort;
    }

    public InetAddress getExternalIP() {
        return extIP;
    }

    public int getExternalPort() {
        return extPort;
    }

    /**
     *   Returns the string representation of the *local* Internet address.
     *   If it hasn't been set before when initialized, we'll figure out our
     *   IP address. Note that this may not be what remote hosts use to
     *   contact us if we're behind a NAT, it's just how we communicate w/server
     */
    public String ourAddrString() {
        String tmpString = null;
        InetAddress tmpAddress;

        try {
            if (cliIP != null) {                                // we've already used it
                tmpAddress = cliIP;
                tmpString = tmpAddress.getHostAddress();
            } else {
                // The local host address is looked up once and cached in cliIP.
                tmpAddress = InetAddress.getLocalHost();
                cliIP = tmpAddress;
                tmpString = tmpAddress.getHostAddress();
            }
        } catch (UnknownHostException e) {
            // On lookup failure the method returns null.
            System.err.println("** oAS: "+e);
        }

        return tmpString;
    }

    /**
     *   Returns the string representation of the server's address.
     *   If not specified, the server is assumed to be at .1 in the
     *   client's subnet.
     */
    public String ourSrvAddrString() {
        String tmpString = null;
        InetAddress tmpAddress;

        try {
            if (srvIP != null) {
                tmpAddress = srvIP;
                tmpString = tmpAddress.getHostAddress();
            } else if (cliIP != null) {
                tmpString = cliIP.getHostAddress();
                tmpString = tmpString.substring(0, tmpString.lastIndexOf('.'));
                tmpAddress = InetAddress.getByName(tmpString + ".1");
                srvIP = tmpAddress;
                tmpString = tmpAddress.getHostAddress();
            } else {
                tmpString = "0.0.0.0";
            }
        } catch (UnknownHostException e) {
            System.err.println("** oSAS: "+e);
        }

        return tmpString;

    }

    /**
     *   Returns the string representation of the server's port
     */
    public String ourSrvPortString() {
        return Integer.toString(srvPort);

    }

    /**
     *   Sends all known local vars to the monitor
     */
    public void dumpParameters() {

        System.out.println("************** BEGIN CLIENT DUMP **************");
        System.out.println("Received Parameters:");
        if (srvIP != null)
            System.out.println("  srvIP       = "+srvIP.getHostAddress());
        else
            System.out.println("  srvIP       = null");
        System.out.println("  srvPort     = "+srvPort);
        System.out.println("  reqPort     = "+reqPort);
        System.out.println("  reqDuration = "+reqDuration);
        System.out.println("  reqFlags    = "+reqFlags);
        System.out.println("  protocol    = "+reqProtocol);
        if (cliIP != null)
            System.out.println("  cliIP       = "+cliIP.getHostAddress());
        else
            System.out.println("  cliIP       = null");

        System.out.println("*************** END CLIENT DUMP ***************");

    }

    /*
     *      EVENT GENERATION METHODS
     */

    /**
     *   Method for adding new lease listeners.
     */

    public void addDPRPLeaseListener(DPRPLeaseListener l) {

        // The DPRPLeaseListener class is the key; fireReceiveLease matches listeners against the
        // same Class object.
        listenerList.add(DPRPLeaseListener.class, l);

        if (DEBUG) {
            System.out.println("aPLL: Added a new lease listener. total listener count = "+listenerList.getListenerCount());
            System.out.println("Listner class: "+l.getClass().getName());
        }
    }

    /**
     *   Method for removing lease listeners.
     */

    public void removeDPRPLeaseListener(DPRPLeaseListener l) {

        listenerList.remove(DPRPLeaseListener.class, l);

        if (DEBUG) {
            System.out.println("aPLL: Removed a lease listener. total listener count = "+listenerList.getListenerCount());
            System.out.println("Listner class: "+l.getClass().getName());
        }

    }

    /**
     *   Method to create an event from a DPRPLease and fire it
     */
    protected void fireReceiveLease(DPRPLease l, char command) {

        fireReceiveLease(new DPRPLeaseEvent(this, l, command));

    }

    /**
     *   Delivers the event to all registered lease listeners
     */
    protected void fireReceiveLease(DPRPLeaseEvent evt) {
        Object[] listeners = listenerList.getListenerList();
        // The listener list is a flat array of class and listener pairs; stepping back by two from
        // the end notifies the most recently added listener first.
        for (int i = listeners.length-2; i>=0; i -= 2)
            if (listeners[i]==DPRPLeaseListener.class)
                ((DPRPLeaseListener)listeners[i+1]).receiveLease(evt);

    }

}
