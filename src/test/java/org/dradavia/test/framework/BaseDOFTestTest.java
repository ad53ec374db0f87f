package org.dradavia.test.framework;

import static org.dradavia.test.Running.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.dradavia.test.Running;
import org.junit.Test;

public class BaseDOFTestTest {

    /** A DOF test as a library caller writes one. */
    static class CallerTest extends BaseDOFTest {
        CallerTest() {
            super("CallerTest");
        }

        @Override
        public void runTest() {
            waitForStop();
        }
    }

    @Test
    public void aSubclassGetsCredentialsAConnectionAndASystemThatCleanUpDestroys() throws Exception {
        try (ServerSocket router = new ServerSocket(4720)) {
            CallerTest test = new CallerTest();
            Running running = new Running(test, "--port", "4720", "--secure", "--password", "secret");
            try (Socket peer = Running.accept(router)) {
                assertEquals("node CallerTest", exchange(peer, 1));
                running.await("<<<running>>>");
                assertNotNull(test.creds.getCredentials());
                assertNotNull(test.system.getSystem());
                assertEquals(0, running.stop());
                assertNull(new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
            }
        }
    }

    @Test
    public void secureWithoutAPasswordOrKeyFailsSetUp() throws Exception {
        assertEquals(255, Running.run(new CallerTest(), "--secure"));
    }
}
