/*
 * Checks BaseDOFTest through a minimal subclass that Running runs inside this JVM. The tests check
 * that security options yield credentials and a system which stop and cleanUp tear down, and that
 * --secure alone fails setUp. They also check that the CPU figure in the exit report includes time
 * spent in other threads. A ServerSocket on port 4720 accepts the test's connection and reads its
 * first line.
 */
package org.dradavia.test.framework;

import static org.dradavia.test.Running.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
            // The options point the test at the socket opened above and make it secure with a
            // password.
            Running running = new Running(test, "--port", "4720", "--secure", "--password", "secret");
            try (Socket peer = Running.accept(router)) {
                // The first line the test sends to its peer is "node" followed by its name.
                assertEquals("node CallerTest", exchange(peer, 1));
                running.await("<<<running>>>");
                assertNotNull(test.creds.getCredentials());
                assertNotNull(test.system.getSystem());
                assertEquals(0, running.stop());
                // Once stop has run cleanUp, the peer reads end of stream, so the connection was
                // closed.
                assertNull(new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
            }
        }
    }

    @Test
    public void secureWithoutAPasswordOrKeyFailsSetUp() throws Exception {
        assertEquals(255, Running.run(new CallerTest(), "--secure"));
    }

    @Test
    public void theReportAtExitCountsTheCpuTimeOfTheWorkers() throws Exception {
        CallerTest test = new CallerTest();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long[] busy = new long[1];
        Thread worker = new Thread(() -> {
            // Spins until this worker has used half a second of CPU, 500,000,000 ns.
            while (threads.getCurrentThreadCpuTime() < 500_000_000L) {
                // keep a core busy for half a second of its time
            }
            busy[0] = threads.getCurrentThreadCpuTime();
        });
        worker.start();
        worker.join();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // the shutdown hook reports from a thread of its own
        Thread exit = new Thread(test::report);
        exit.start();
        exit.join();
        System.setOut(console);
        // Expected percentage: busy seconds over seconds since startTime, times 100, e.g. 0.5 s
        // over 2 s gives 25; the reported CPU Time must be at least its floor.
        double share = busy[0] / 1.0E9 / ((System.currentTimeMillis() - test.startTime) / 1000.0) * 100;
        Matcher cpu = Pattern.compile("CPU Time:([0-9.]+)").matcher(out.toString());
        assertTrue(out.toString(), cpu.find() && Double.parseDouble(cpu.group(1)) >= Math.floor(share));
    }
}
