package edu.belvaren.cs.net.DPRPManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a Java program started against target/classes as the README starts it, with its
 * standard output and error collected.
 */
class JavaProcess {

    static final String CLI = "edu.belvaren.cs.net.DPRPManager.CLI_DPRPClient";

    final Process process;
    private final StringBuffer output = new StringBuffer();

    JavaProcess(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes"));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; )
                    output.append(line).append('\n');
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The DPRP server stub on the given loopback port, once it listens. */
    static JavaProcess stub(int port) throws Exception {
        JavaProcess stub = new JavaProcess("stubs/DPRPServer.java", String.valueOf(port));
        stub.await("listening on 127.0.0.1:" + port, 60);
        return stub;
    }

    /** The command-line client with the given options, against the stub on the given port. */
    static JavaProcess cli(int serverPort, String... options) throws IOException {
        List<String> args = new ArrayList<>(List.of(CLI, "-s", String.valueOf(serverPort)));
        args.addAll(List.of(options));
        args.addAll(List.of("-i", "127.0.0.1", "127.0.0.1"));
        return new JavaProcess(args.toArray(new String[0]));
    }

    static int freePort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Waits until the output holds the text, and returns the whole output. */
    String await(String text, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!output.toString().contains(text)) {
            assertTrue(System.currentTimeMillis() < end, "no '" + text + "' in:\n" + output);
            Thread.sleep(50);
        }
        return output.toString();
    }

    int exitCode(int seconds) throws InterruptedException {
        assertTrue(process.waitFor(seconds, TimeUnit.SECONDS), "still running:\n" + output);
        return process.exitValue();
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
