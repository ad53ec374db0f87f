package org.dradavia.test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.dradavia.test.framework.BaseTest;

/**
 * Runs a test program in this JVM as its main does, with its standard output kept and "stop" written
 * to its standard input on {@link #stop()}; and talks to a DOF peer a line at a time.
 */
public class Running {
    private static final PrintStream console = System.out;
    private final PipedOutputStream stdin = new PipedOutputStream();
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private final BaseTest test;
    private final Thread thread;
    private volatile int exitCode = -1;

    public Running(BaseTest test, String... args) throws Exception {
        this.test = test;
        System.setIn(new PipedInputStream(stdin));
        System.setOut(new PrintStream(stdout, true));
        thread = new Thread(() -> exitCode = test.run(args));
        thread.start();
    }

    public String output() {
        return stdout.toString();
    }

    /** Waits up to ten seconds for the text in the output; the exit code once the program ended first. */
    public Running await(String text) throws Exception {
        for (int i = 0; i < 100 && !output().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue("no " + text + " in:\n" + output(), output().contains(text));
        return this;
    }

    /** Writes "stop", cleans up as the program's shutdown does, and returns the exit code. */
    public int stop() throws Exception {
        if (thread.isAlive()) {
            stdin.write("stop\n".getBytes());
            stdin.flush();
        }
        return finish();
    }

    /** Waits for the program's end, cleans up as its shutdown does, and returns the exit code. */
    public int finish() throws Exception {
        thread.join(30000);
        test.cleanUp();
        System.setOut(console);
        if (thread.isAlive()) {
            fail("still running:\n" + output());
        }
        return exitCode;
    }

    /** Runs the program to its end; returns the exit code. */
    public static int run(BaseTest test, String... args) throws Exception {
        return new Running(test, args).finish();
    }

    /** Accepts a peer, waiting ten seconds at most. */
    public static Socket accept(ServerSocket server) throws Exception {
        server.setSoTimeout(10000);
        return server.accept();
    }

    /** Sends the requests over TCP and reads one answer each. */
    public static String ask(int port, String... requests) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            return exchange(socket, requests.length, requests);
        }
    }

    /** Sends the requests on the socket and reads that many lines. */
    public static String exchange(Socket socket, int lines, String... requests) throws Exception {
        socket.setSoTimeout(5000);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        for (String request : requests) {
            out.println(request);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder answers = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            answers.append(i == 0 ? "" : "\n").append(in.readLine());
        }
        return answers.toString();
    }

    /** Sends one request in a datagram and reads the answer. */
    public static String askUDP(int port, String request) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] data = request.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).trim();
        }
    }
}
