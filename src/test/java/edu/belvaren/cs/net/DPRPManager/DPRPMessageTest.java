/*
 * Serializes a DPRPMessage, deserializes the bytes into a fresh one and compares them. The second
 * test shows that an address never set comes back as null and its port as zero.
 */
package edu.belvaren.cs.net.DPRPManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class DPRPMessageTest {

    @Test
    void messageCrossesTheWireUnchanged() {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The constructor's address and port are the destination.
        DPRPMessage sent = new DPRPMessage(loopback, 1669);
        sent.setMessageType(DPRPMessage.SRV_RENEW_NACK);
        sent.setProtocol(DPRPMessage.TCP_PROTOCOL);
        sent.setFlags(DPRPErrors.CLIENT_LEASE_NOT_FOUND);
        sent.setDuration(600);
        sent.setSourceAddress(loopback);
        sent.setSourcePort(5000);
        sent.setExternalIP(loopback);
        sent.setExternalPort(40000);

        // deserialize returns the message it filled, so the calls can be chained.
        DPRPMessage received = new DPRPMessage().deserialize(sent.serialize());
        assertEquals(sent, received);
        // Besides equals, the message type and all three addresses are compared one by one.
        assertEquals(sent.getMessageType(), received.getMessageType());
        assertEquals(loopback, received.getSourceAddress());
        assertEquals(loopback, received.getDestinationAddress());
        assertEquals(loopback, received.getExternalIP());
    }

    @Test
    void unsetAddressComesBackNullWithPortZero() {
        // Only the source port is set; with no source address it still reads back as 0.
        DPRPMessage sent = new DPRPMessage(null, 1669);
        sent.setSourcePort(5000);

        DPRPMessage received = new DPRPMessage().deserialize(sent.serialize());
        assertNull(received.getSourceAddress());
        assertEquals(0, received.getSourcePort());
        assertNull(received.getDestinationAddress());
        assertEquals(0, received.getDestinationPort());
        assertNull(received.getExternalIP());
    }
}
