package edu.belvaren.cs.net.DPRPManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Test base: each test class gets its own DPRP server stub on a free loopback port. */
abstract class StubTest {

    static int port;
    static JavaProcess stub;

    @BeforeAll
    static void startStub() throws Exception {
        port = JavaProcess.freePort();
        stub = JavaProcess.stub(port);
    }

    @AfterAll
    static void stopStub() throws Exception {
        stub.stop();
    }
}
