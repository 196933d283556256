/*
 * DPRPServer: a stand-in for the DPRP server, which runs on the NAT gateway, is not part of this
 * project and cannot be had. It answers the DPRP messages that DPRPClientSession sends over UDP
 * and keeps a real table of leased external ports, so that the command-line client and the
 * library can be run and tested against it.
 *
 * Start it against the built classes:
 *     java -cp target/classes stubs/DPRPServer.java [port] [address]
 * port defaults to 1669; address to 127.0.0.1, where it listens and which it hands out as the
 * external IP. It prints one line for each request it handles.
 */
import edu.belvaren.cs.net.DPRPManager.DPRPErrors;
import edu.belvaren.cs.net.DPRPManager.DPRPLease;
import edu.belvaren.cs.net.DPRPManager.DPRPMessage;
import edu.belvaren.cs.net.DPRPManager.DPRPSocket;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DPRPServer {

    /** First external port offered when the client asks for none, or for one already leased. */
    static final int FIRST_FREE_PORT = 40000;

    /** The leased external ports, keyed by "protocol:port", with the time each lease runs out. */
    static final Map<String, Long> leases = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DPRPMessage.DEFAULT_PORT;
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        DPRPSocket sock = new DPRPSocket(port, address);
        sock.setSoTimeout(0);                       // a server waits for requests without end
        System.out.println("DPRP server stand-in listening on " + address.getHostAddress() + ":" + port);

        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[sock.getMTU()], sock.getMTU());
            sock.receive(packet);
            DPRPMessage msg = new DPRPMessage().deserialize(Arrays.copyOf(packet.getData(), packet.getLength()));
            String request = msg.getMessageStr().trim();
            String done = handle(msg, address);
            // The reply keeps the request's xid and fields, goes back to where the request came
            // from, and names this server as its source.
            msg.setSourceAddress(address);
            msg.setSourcePort(port);
            msg.setDestinationAddress(packet.getAddress());
            msg.setDestinationPort(packet.getPort());
            sock.send(msg);
            System.out.println(request + " from " + packet.getAddress().getHostAddress() + ":"
                               + packet.getPort() + ": " + done);
        }
    }

    /**
     * Turns the request into its reply and updates the lease table; returns what was done.
     */
    static String handle(DPRPMessage msg, InetAddress externalIP) {
        long now = System.currentTimeMillis();
        leases.values().removeIf(stopTime -> stopTime < now);      // expired leases free their port
        if (msg.getDuration() <= 0)
            msg.setDuration(DPRPLease.DEFAULT_DURATION);
        String key = msg.getProtocol() + ":" + msg.getExternalPort();

        switch (msg.getMessageType()) {
        case DPRPMessage.CLI_REQUEST:
            if (msg.getProtocol() != DPRPMessage.TCP_PROTOCOL && msg.getProtocol() != DPRPMessage.UDP_PROTOCOL)
                return error(msg, DPRPErrors.INVALID_PROTOCOL);
            int extPort = msg.getExternalPort();
            if (extPort == 0 || leases.containsKey(key))
                for (extPort = FIRST_FREE_PORT; leases.containsKey(msg.getProtocol() + ":" + extPort); extPort++);
            msg.setExternalIP(externalIP);
            msg.setExternalPort(extPort);
            msg.setMessageType(DPRPMessage.SRV_OFFER);
            return "offered " + msg.getProtocolStr() + " port " + extPort + " for " + msg.getDuration() + " s";
        case DPRPMessage.CLI_OFFER_NACK:
            msg.setMessageType(DPRPMessage.SRV_OFFER_NACK_ACK);
            return "offer of port " + msg.getExternalPort() + " declined";
        case DPRPMessage.CLI_OFFER_ACK:
            leases.put(key, now + msg.getDuration() * 1000L);
            msg.setMessageType(DPRPMessage.SRV_COMMIT_OFFER);
            return "leased " + msg.getProtocolStr() + " port " + msg.getExternalPort() + " for " + msg.getDuration() + " s";
        case DPRPMessage.CLI_RENEW_REQUEST:
            if (!leases.containsKey(key)) {
                msg.setMessageType(DPRPMessage.SRV_RENEW_NACK);
                msg.setFlags(DPRPErrors.CLIENT_LEASE_NOT_FOUND);
                return "renewal denied, no lease of " + msg.getProtocolStr() + " port " + msg.getExternalPort();
            }
            leases.put(key, now + msg.getDuration() * 1000L);
            msg.setMessageType(DPRPMessage.SRV_RENEW_ACK);
            return "renewed " + msg.getProtocolStr() + " port " + msg.getExternalPort() + " for " + msg.getDuration() + " s";
        case DPRPMessage.CLI_TERMINATE_LEASE:
            if (leases.remove(key) == null)
                return error(msg, DPRPErrors.CLIENT_LEASE_NOT_FOUND);
            msg.setMessageType(DPRPMessage.SRV_TERMINATE_ACK);
            return "terminated " + msg.getProtocolStr() + " port " + msg.getExternalPort();
        default:
            return error(msg, DPRPErrors.INVALID_PACKET_TYPE);
        }
    }

    static String error(DPRPMessage msg, short code) {
        msg.setMessageType(DPRPMessage.ERROR);
        msg.setFlags(code);
        return "error " + DPRPErrors.resolveError(code);
    }
}
