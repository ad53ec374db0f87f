/*
 * Runs BasicProvider end to end, with each test starting it through Running using command-line
 * options and then talking to it over loopback sockets in a plain line protocol. A request is a
 * command word, an object ID, an interface ID and an item number, followed by any values, and each
 * answer begins with ok or fail. In server mode the test connects to the provider's port. In
 * client mode the test listens first, because the provider dials out and first sends "node
 * BasicProvider". Each test uses its own ports from 4701 upward, a stop is expected to give exit
 * code 0, and a bad command line is expected to give 255.
 */
package org.dradavia.test.providers;

import static org.dradavia.test.Running.ask;
import static org.dradavia.test.Running.askUDP;
import static org.dradavia.test.Running.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFSystem;
import org.dradavia.test.Running;
import org.dradavia.test.framework.ExampleDOFInterface;
import org.dradavia.test.framework.QADOFInterface;
import org.junit.Test;

public class BasicProviderTest {
    static final String OBJECT = " [3:qa@testing.dradavia.org] [63:{0000}] ";
    /**
     * KEY has 64 hex digits and is accepted with --secure, while the four-digit "0011" key in
     * secureProviderWithPasswordOrKeyAnswers is expected to make the program exit with 255.
     */
    static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @Test
    public void helpPrintsUsageAndAnUnknownOptionFails() throws Exception {
        // No await is used here because --help is expected to end the program by itself with 0
        // after printing the options, --serverport among them.
        Running help = new Running(new BasicProvider("BasicProvider"), "--help");
        assertEquals(0, help.stop());
        assertTrue(help.output().contains("--serverport"));
        // An unknown option is expected to exit with 255 and print the usage text.
        Running unknown = new Running(new BasicProvider("BasicProvider"), "--bogus");
        assertEquals(255, unknown.stop());
        assertTrue(unknown.output().contains("Usage"));
    }

    @Test
    public void serverAnswersEachRequestOverTcpAndUdp() throws Exception {
        Running provider = new Running(new BasicProvider("BasicProvider"), "--server", "--serverport", "4701").await("<<<running>>>");
        // The answers trace one counter across a single connection. The two gets give 1 and then
        // 2, set to 42 answers a plain ok, the next get gives 43, and invoke of item 2 gives 44.
        // Subscribe, register and session answer a plain ok, and a get on the session's object ID
        // gives 45, continuing the same count.
        assertEquals("ok 1\nok 2\nok\nok 43\nok 44\nok\nok\nok\nok 45", ask(4701, "get" + OBJECT + "1", "get" + OBJECT + "1",
                "set" + OBJECT + "1 42", "get" + OBJECT + "1", "invoke" + OBJECT + "2 7", "subscribe" + OBJECT + "1", "register" + OBJECT + "3",
                "session" + OBJECT + "[3:session@testing.dradavia.org]", "get [3:session@testing.dradavia.org] [63:{0000}] 1"));
        // The UDP answer 46 continues after the TCP answers, so the count is expected to be shared
        // across transports rather than kept per connection.
        assertEquals("ok 46", askUDP(4701, "get" + OBJECT + "1"));
        // The four errors are an object with no provider, item 9 that the interface lacks, a
        // non-numeric value for set, and an unknown command word; the last two both give "fail bad
        // request".
        assertEquals("fail no provider\nfail no item\nfail bad request\nfail bad request", ask(4701, "get [3:other@testing.dradavia.org] [63:{0000}] 1",
                "get" + OBJECT + "9", "set" + OBJECT + "1 x", "fetch" + OBJECT + "1"));
        assertEquals(0, provider.stop());
    }

    @Test
    public void stopOnStandardInputEndsTheProgram() throws Exception {
        // The program runs as a separate JVM on the test's class path so that the test can write
        // to its standard input and wait for it to exit.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), BasicProvider.class.getName(),
                "--server", "--serverport", "4702").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder lines = new StringBuilder();
        // Lines are read until the process closes its output, and "stop" is written once the
        // running marker appears. The status report and the stopped marker that follow are still
        // collected.
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            lines.append(line).append('\n');
            if (line.equals("<<<running>>>")) {
                OutputStreamWriter in = new OutputStreamWriter(process.getOutputStream());
                in.write("stop\n");
                in.flush();
            }
        }
        assertEquals(0, process.waitFor());
        // (?s) lets .* span newlines, so the pattern requires the running marker, then a "Memory
        // Usage" status block ending with "exitCode: 0", then a final <<<stopped>>> line.
        assertTrue(lines.toString(), lines.toString().matches("(?s).*<<<running>>>.*<<<status:Memory Usage.*exitCode: 0\n<<<stopped>>>\n.*"));
    }

    @Test
    public void anExtraInterfaceAnswersTheProvidersError() throws Exception {
        // Each time the provider starts, the subclass adds an ExampleDOFInterface as an extra
        // interface alongside the "[64:{0000}]" argument.
        BasicProvider extra = new BasicProvider("BasicProvider", "[64:{0000}]") {
            @Override
            public void startProvider(DOFSystem system, DOFObjectID id, QADOFInterface iface, QADOFInterface... extraInterfaces) throws Exception {
                super.startProvider(system, id, iface, new ExampleDOFInterface());
            }
        };
        Running provider = new Running(extra, "--server", "--serverport", "4703").await("<<<running>>>");
        // With the extra interface present, the get on interface 63 is expected to fail with
        // DOFErrorException 3, while the same get on interface 64 answers ok 1.
        assertEquals("fail DOFErrorException 3\nok 1", ask(4703, "get" + OBJECT + "1", "get [3:qa@testing.dradavia.org] [64:{0000}] 1"));
        assertEquals(0, provider.stop());
    }

    @Test
    public void sendExceptionAnswersEachRequestWithTheChosenException() throws Exception {
        // Each pair maps a --exceptiontype value to the text expected after "fail "; only the
        // not-supported case carries no number.
        String[][] types = {{"DOFNOTSUPPORTEDEXCEPTION", "DOFNotSupportedException"}, {"DOFERROREXCEPTION", "DOFErrorException 10"},
                {"DOFPROVIDEREXCEPTION", "DOFProviderException 4"}};
        for (String[] type : types) {
            // Every pass reuses port 4704, so each provider has to be stopped at the end of its
            // pass before the next one binds.
            Running provider = new Running(new BasicProvider("BasicProvider"), "--server", "--serverport", "4704", "--sendexception",
                    "--exceptiontype", type[0]).await("<<<running>>>");
            String fail = "fail " + type[1];
            // All five request kinds, including invoke with no value, are expected to answer with
            // the chosen exception.
            assertEquals(String.join("\n", fail, fail, fail, fail, fail), ask(4704, "get" + OBJECT + "1", "set" + OBJECT + "1 5",
                    "invoke" + OBJECT + "2", "subscribe" + OBJECT + "1", "register" + OBJECT + "3"));
            assertEquals(0, provider.stop());
        }
    }

    @Test
    public void clientModeServesTheRouterOverStreamAndDatagram() throws Exception {
        // The test plays the router here: it listens on 4705 before the provider starts, and the
        // provider connects in.
        try (ServerSocket router = new ServerSocket(4705)) {
            Running provider = new Running(new BasicProvider("BasicProvider"), "--port", "4705");
            try (Socket peer = Running.accept(router)) {
                // The provider's first line is expected to be its node announcement, which arrives
                // before it reports running.
                assertEquals("node BasicProvider", exchange(peer, 1));
                provider.await("<<<running>>>");
                // Requests then go the other way: the router sends a get and the provider answers
                // on the same socket.
                assertEquals("ok 1", exchange(peer, 1, "get" + OBJECT + "1"));
            }
            assertEquals(0, provider.stop());
        }
        // The router binds to loopback with a 5-second timeout, so a provider that never sends
        // makes receive throw instead of blocking the test forever.
        try (DatagramSocket router = new DatagramSocket(4706, InetAddress.getLoopbackAddress())) {
            router.setSoTimeout(5000);
            Running provider = new Running(new BasicProvider("BasicProvider"), "--port", "4706", "--conntype", "DATAGRAM");
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            router.receive(packet);
            assertEquals("node BasicProvider", new String(packet.getData(), 0, packet.getLength()).trim());
            provider.await("<<<running>>>");
            byte[] request = ("get" + OBJECT + "1").getBytes();
            // The request goes back to the address that the announcement datagram came from.
            router.send(new DatagramPacket(request, request.length, packet.getSocketAddress()));
            router.receive(packet);
            assertEquals("ok 1", new String(packet.getData(), 0, packet.getLength()).trim());
            assertEquals(0, provider.stop());
        }
        // With nothing listening on 4707, client mode is expected to give up and exit with 255.
        assertEquals(255, Running.run(new BasicProvider("BasicProvider"), "--port", "4707"));
    }

    @Test
    public void multicastServerAnswersOnTheGroupPort() throws Exception {
        // No port is given with --mcast, and a UDP get to port 5567 is expected to be answered.
        Running provider = new Running(new BasicProvider("BasicProvider"), "--server", "--mcast").await("<<<running>>>");
        assertEquals("ok 1", askUDP(5567, "get" + OBJECT + "1"));
        assertEquals(0, provider.stop());
    }

    @Test
    public void secureGroupStandsConnectedOnlyWithCredentials() throws Exception {
        // With --secure and a password, the group is expected to report "connected to group" and
        // then reach running; without those credentials the same group option is expected to exit
        // with 255.
        Running provider = new Running(new BasicProvider("BasicProvider"), "--server", "--securegroup", "--secure", "--password", "secret");
        provider.await("connected to group").await("<<<running>>>");
        assertEquals(0, provider.stop());
        assertEquals(255, Running.run(new BasicProvider("BasicProvider"), "--server", "--securegroup"));
    }

    @Test
    public void asConnectionConnectsAgainAfterThePeerComesBack() throws Exception {
        Running provider;
        try (ServerSocket as = new ServerSocket(4708)) {
            // The provider serves on 4709 while the test stands in for the --asconnection peer on
            // 4708, which it closes after the announcement.
            provider = new Running(new BasicProvider("BasicProvider"), "--server", "--serverport", "4709", "--asconnection", "--asport", "4708");
            try (Socket peer = Running.accept(as)) {
                assertEquals("node BasicProvider", exchange(peer, 1));
            }
        }
        // The pause gives the provider time to see the peer go away before a listener returns on
        // the same port.
        Thread.sleep(1500);
        try (ServerSocket as = new ServerSocket(4708); Socket peer = Running.accept(as)) {
            // After reconnecting, the provider is expected to announce itself again and then
            // answer ok 1, since this is its first get.
            assertEquals("node BasicProvider\nok 1", exchange(peer, 2, "get" + OBJECT + "1"));
        }
        assertEquals(0, provider.stop());
    }

    @Test
    public void secureProviderWithPasswordOrKeyAnswers() throws Exception {
        // Password credentials in server mode, then KEY credentials in client mode, are each
        // expected to answer a plain get.
        Running server = new Running(new BasicProvider("BasicProvider"), "--server", "--serverport", "4710", "--secure", "--password", "secret").await("<<<running>>>");
        assertEquals("ok 1", ask(4710, "get" + OBJECT + "1"));
        assertEquals(0, server.stop());
        try (ServerSocket router = new ServerSocket(4711)) {
            Running client = new Running(new BasicProvider("BasicProvider"), "--port", "4711", "--secure", "--key", KEY);
            try (Socket peer = Running.accept(router)) {
                client.await("<<<running>>>");
                assertEquals("node BasicProvider\nok 1", exchange(peer, 2, "get" + OBJECT + "1"));
            }
            assertEquals(0, client.stop());
        }
        assertEquals(255, Running.run(new BasicProvider("BasicProvider"), "--server", "--serverport", "4712", "--secure", "--key", "0011"));
    }

    @Test
    public void subscribersGetChangesAndRegisteredPeersGetSignals() throws Exception {
        Running changed = new Running(new BasicProvider("BasicProvider"), "--server", "--serverport", "4713", "--sendchanged").await("<<<running>>>");
        try (Socket peer = new Socket("localhost", 4713)) {
            String[] lines = exchange(peer, 3, "subscribe" + OBJECT + "1").split("\n");
            assertEquals("ok", lines[0]);
            // With --sendchanged, subscribing to item 1 is expected to bring a "changed" line that
            // names the object, interface and item and ends with a number.
            assertTrue(lines[1], lines[1].matches("changed \\[3:qa@testing.dradavia.org\\] \\[63:\\{0000\\}\\] 1 \\d+"));
        }
        assertEquals(0, changed.stop());
        Running signal = new Running(new BasicProvider("BasicProvider"), "--server", "--serverport", "4714", "--sendsignal").await("<<<running>>>");
        try (Socket peer = new Socket("localhost", 4714)) {
            String[] lines = exchange(peer, 3, "register" + OBJECT + "3").split("\n");
            assertEquals("ok", lines[0]);
            // With --sendsignal, the first signal's last number must be a multiple of 10 and the
            // next signal must carry it plus 10; for example, 30 is followed by "signal ... 3 40".
            int first = Integer.parseInt(lines[1].substring(lines[1].lastIndexOf(' ') + 1));
            assertEquals(0, first % 10);
            assertEquals("signal" + OBJECT + "3 " + (first + 10), lines[2]);
        }
        assertEquals(0, signal.stop());
    }

    @Test
    public void logPeriodReportsAndDebugLevelPrintsRequests() throws Exception {
        Running provider = new Running(new BasicProvider("BasicProvider"), "--server", "--serverport", "4715", "--logperiod", "500",
                "--dofloglevel", "debug").await("<<<running>>>");
        ask(4715, "get" + OBJECT + "1");
        // At debug level each request is expected to be logged as "(DEBUG): BasicProvider:
        // request: " followed by the request text.
        provider.await("(DEBUG): BasicProvider: request: get" + OBJECT + "1");
        Thread.sleep(1200);
        assertEquals(0, provider.stop());
        // Splitting on the status marker gives one more piece than there are reports, so at least
        // three pieces means at least two reports came within the 500 ms period over the 1200 ms
        // wait.
        assertTrue(provider.output().split("<<<status:Memory Usage").length >= 3);
    }
}
