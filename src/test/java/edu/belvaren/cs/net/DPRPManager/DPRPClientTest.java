/*
 * Drives DPRPClient in the test's own JVM against the shared stub. A listener puts every lease
 * event into a queue, and the tests take the events in order: a new, updated and removed lease, a
 * refused request, and a lease resumed from a client that stopped without terminating it. One test
 * then talks to the stub directly over a DPRPSocket to confirm that the server dropped the lease.
 */
package edu.belvaren.cs.net.DPRPManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DPRPClientTest extends StubTest implements DPRPClientConstants {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Events can arrive while the test thread waits, so a blocking queue lets the test take each
     * one in turn with a timeout.
     */
    final BlockingQueue<DPRPLeaseEvent> events = new LinkedBlockingQueue<>();

    /**
     * The listener is added before any request starts, so no event is missed; every address is
     * loopback and the server port is the stub's.
     */
    DPRPClient client(byte protocol, int duration) {
        DPRPClient client = new DPRPClient();
        client.addDPRPLeaseListener(events::add);
        client.setServerIP(LOOPBACK);
        client.setServerPort(port);
        client.setClientIP(LOOPBACK);
        client.setProtocol(protocol);
        client.setDuration(duration);
        return client;
    }

    /**
     * Waits up to 30 seconds for the next event and requires its command letter to match, so
     * events must be taken in the order the client emits them.
     */
    DPRPLeaseEvent next(char command) throws InterruptedException {
        DPRPLeaseEvent event = events.poll(30, TimeUnit.SECONDS);
        assertNotNull(event, "no '" + command + "' event");
        assertEquals(command, event.getCommand());
        return event;
    }

    @Test
    void listenersGetNewUpdatedAndRemovedLease() throws Exception {
        DPRPClient client = client(DPRPMessage.UDP_PROTOCOL, 60);
        client.kickoffNewRequest();
        DPRPLeaseEvent acquired = next('n');
        assertFalse(acquired.isError());
        assertEquals(302, acquired.getErrorcode());

        // Setting sentRequest and then interrupting the session forces an immediate renewal, seen
        // as a 'u' event with one renewal counted.
        client.sentRequest = CLI_FORCE_LEASE_UPDATE;
        client.interruptSession();
        DPRPLeaseEvent updated = next('u');
        assertEquals(301, updated.getErrorcode());
        assertEquals(1, updated.getLease().getNumRenews());

        client.sentRequest = CLI_FORCE_LEASE_TERMINATE;
        client.interruptSession();
        DPRPLease removed = next('r').getLease();
        // waitForSession must return once the lease is removed; the timeout fails the test instead
        // of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), client::waitForSession);
        assertFalse(events.stream().anyMatch(DPRPLeaseEvent::isError));

        // The server no longer holds the lease: it denies a renewal.
        DPRPMessage renew = removed.messageToClient(LOOPBACK, port);
        renew.flipSendRecv();
        renew.setMessageType(DPRPMessage.CLI_RENEW_REQUEST);
        // Local port 0 lets the system pick a free port for the reply.
        try (DPRPSocket socket = new DPRPSocket(0, LOOPBACK)) {
            socket.send(renew);
            DPRPMessage reply = new DPRPMessage();
            assertTrue(socket.receive(reply));
            assertEquals(DPRPMessage.SRV_RENEW_NACK, reply.getMessageType());
            assertEquals(DPRPErrors.CLIENT_LEASE_NOT_FOUND, reply.getFlags());
        }
    }

    @Test
    void waitForSessionReturnsWhenLeaseIsNotAcquired() throws Exception {
        // Protocol 0 is neither TCP nor UDP, so the stub answers INVALID_PROTOCOL.
        DPRPClient client = client((byte)0, 60);            // no protocol: the server refuses
        // waitForSession must return even though no lease was ever acquired.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            client.kickoffNewRequest();
            client.waitForSession();
        });
        DPRPLeaseEvent failed = next('n');
        assertTrue(failed.isError());
        assertEquals(DPRPErrors.INVALID_PROTOCOL, failed.getErrorcode());
        assertNull(failed.getLease());
    }

    @Test
    void resumesLeaseLeftOnServer() throws Exception {
        // A 4 second lease, so the resumed client must reach the stub before it expires.
        DPRPClient first = client(DPRPMessage.TCP_PROTOCOL, 4);
        first.kickoffNewRequest();
        DPRPLease lease = next('n').getLease();
        first.sentRequest = CLI_TERMINATE_THREAD;           // stop without telling the server
        first.interruptSession();
        // Ending only the local session still yields a removal event without an error.
        assertFalse(next('r').isError());
        first.waitForSession();

        // The resumed client's first event is not a new lease, and the renewal that follows keeps
        // the same external port.
        DPRPClient resumed = new DPRPClient(lease);
        resumed.addDPRPLeaseListener(events::add);
        resumed.kickoffNewRequest();
        assertFalse(next('n').isNew());
        assertEquals(lease.getExternalPort(), next('u').getLease().getExternalPort());

        // Terminating on the server clears the shared stub's table for the other tests in this
        // class.
        resumed.sentRequest = CLI_FORCE_LEASE_TERMINATE;
        resumed.interruptSession();
        assertFalse(next('r').isError());
        resumed.waitForSession();
    }
}
