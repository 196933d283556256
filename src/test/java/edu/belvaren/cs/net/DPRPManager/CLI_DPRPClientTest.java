/*
 * Runs the command-line client as its own JVM against the StubTest server stub and checks what it
 * prints and how it exits. The tests cover acquiring and renewing a lease, refused requests, a
 * renewal denied after the server restarts, and bad command lines. Client output and the stub's
 * log are both read through JavaProcess.await.
 */
package edu.belvaren.cs.net.DPRPManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CLI_DPRPClientTest extends StubTest {

    @Test
    void acquiresLeaseAndKeepsRenewingIt() throws Exception {
        // The stub's log line checked below shows that this asks for a 2 second lease, so a
        // renewal appears well within the 30 second wait.
        JavaProcess cli = JavaProcess.cli(port, "-p", "udp", "-u", "2");
        try {
            String out = cli.await("numRenews    = 1", 30);
            assertTrue(out.startsWith("New lease was acquired:"), out);
            assertTrue(out.contains("Current lease successfully updated:"), out);
            // The external port is read from the client's output and matched against the stub's
            // log, so both sides agree on the same leased port.
            Matcher extPort = Pattern.compile("externalPort = (\\d+)").matcher(out);
            assertTrue(extPort.find(), out);
            stub.await("leased udp port " + extPort.group(1) + " for 2 s", 5);
        } finally {
            cli.stop();
        }
    }

    @Test
    void reportsLeaseNotAcquiredAndExits() throws Exception {
        // No protocol given: the server answers with an error. -d prints parameters and packets.
        JavaProcess noProtocol = JavaProcess.cli(port, "-d");
        // A refused lease still ends with exit code 0; only bad command lines exit with 1.
        assertEquals(0, noProtocol.exitCode(30));
        String out = noProtocol.await("New lease was not acquired. Reason:\n\tErrorcode(9): Invalid IP protocol specified.", 5);
        assertTrue(out.contains("BEGIN CLIENT DUMP") && out.contains("PACKET DUMP"), out);

        // A requested port that another client holds is offered differently, and refused.
        JavaProcess holder = JavaProcess.cli(port, "-p", "tcp", "-r", "5000", "-u", "60");
        try {
            // Waiting for the holder's port first makes sure tcp:5000 is already leased when the
            // second client asks for it.
            holder.await("externalPort = 5000", 30);
            JavaProcess refused = JavaProcess.cli(port, "-p", "tcp", "-r", "5000");
            assertEquals(0, refused.exitCode(30));
            refused.await("New lease was not acquired. Reason:\n\tErrorcode(405)", 5);
        } finally {
            holder.stop();
        }
    }

    @Test
    void renewalDeniedByRestartedServerEndsTheSession() throws Exception {
        // This test uses its own stub on its own port, so stopping and restarting it leaves the
        // class's shared stub untouched.
        int ownPort = JavaProcess.freePort();
        JavaProcess server = JavaProcess.stub(ownPort);
        JavaProcess cli = JavaProcess.cli(ownPort, "-p", "udp", "-u", "6");
        try {
            cli.await("New lease was acquired:", 30);
            server.stop();
            server = JavaProcess.stub(ownPort);         // a new server holds no leases
            // Exit code 0 within 60 seconds shows that the denied renewal ends the client instead
            // of leaving it retrying.
            assertEquals(0, cli.exitCode(60));
            cli.await("The server explicitly denied our request. Reason:\n\tErrorcode(13)", 5);
        } finally {
            // After the reassignment, server names the restarted stub; the first one was already
            // stopped.
            cli.stop();
            server.stop();
        }
    }

    @Test
    void badCommandLinesPrintUsageAndExitWithOne() throws Exception {
        String[][] commandLines = {
            { JavaProcess.CLI, "-p", "foo", "127.0.0.1" },      // unknown protocol
            { JavaProcess.CLI, "-s", "port", "127.0.0.1" },     // not a number
            { JavaProcess.CLI, "-p", "udp" },                   // no server
        };
        for (String[] args : commandLines) {
            JavaProcess cli = new JavaProcess(args);
            // The joined command line is the failure message, naming which case broke.
            assertEquals(1, cli.exitCode(30), String.join(" ", args));
            cli.await("Correct usage: DPRPClient [OPTIONS] <Server Address>", 5);
        }
    }
}
