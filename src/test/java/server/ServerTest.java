/*
 * Exercises the key-value server end to end by calling Server.main with a mode argument ("ts" for
 * TCP, "us" for UDP, "rmis" for RMI) and talking to it as a client would. The TCP and UDP servers
 * block while serving, so they run on daemon threads. The shutdown test starts a separate JVM
 * because "exit" ends the process it runs in. Clients retry until the server is reachable, since
 * startup races the test. Server.data is a static map shared by every test in this JVM.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ServerTest {
    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

    @Test
    void tcpClientsShareTheMap() throws Exception {
        int port = freePort();
        startDaemon("ts", String.valueOf(port));
        try (Client a = Client.open(port); Client b = Client.open(port)) {
            assertEquals("put key = t1", a.ask("put t1 v1"));
            assertEquals("put key = t2", a.ask("put t2 v2"));
            assertEquals("get key = t1 get val = v1", b.ask("get t1"));
            assertEquals("delete key = t2", b.ask("del t2"));
            String store = a.ask("store");
            // Store replies list entries as "key:K-value:V,". Entries left by other tests may also
            // appear, so the check uses contains rather than equality.
            assertTrue(store.contains("key:t1-value:v1,") && !store.contains("t2"), store);
            assertEquals("wrong parameter!", a.ask("foo"));
            assertEquals("wrong parameter!", a.ask("put t3"));
            assertEquals("No input", b.ask(""));
            // After answering an empty line, the server ends this connection, so the next read
            // hits end of stream.
            assertNull(b.in().readLine());
        }
    }

    @Test
    void udpRepliesToPort1235() throws Exception {
        int port;
        // Binding port 0 finds a free UDP port. The probe socket is then released for the server
        // to bind.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // The shared map is emptied so the later store reply holds exactly the two entries put
        // here.
        Server.data.clear();
        startDaemon("us", String.valueOf(port));
        // The server sends replies to fixed port 1235, not to the sender's port, so a second
        // socket listens there.
        try (DatagramSocket client = new DatagramSocket(); DatagramSocket replies = new DatagramSocket(1235)) {
            replies.setSoTimeout(300);
            List<String> put = List.of();
            // A datagram sent before the server binds is lost. Each try waits out the 300 ms
            // receive timeout, so 30 tries allow about 9 seconds.
            for (int i = 0; put.isEmpty() && i < 30; i++) { // until the server is bound
                put = udp(client, replies, port, "put u1 a");
            }
            assertEquals(List.of("put key = u1"), put);
            assertEquals(List.of("put key = u2"), udp(client, replies, port, "put u2 b"));
            assertEquals(List.of("wrong parameter!"), udp(client, replies, port, "get"));
            // Over UDP, store sends one datagram per entry, without the trailing comma.
            List<String> store = udp(client, replies, port, "store");
            assertEquals(2, store.size(), store.toString());
            assertTrue(store.containsAll(List.of("key:u1-value:a", "key:u2-value:b")), store.toString());
        }
    }

    @Test
    void rmiCallsTheThreeForms() throws Exception {
        LocateRegistry.createRegistry(1099); // stands in for the JDK's rmiregistry
        Server.main(new String[] {"rmis"});
        // rimResult takes one, two or three string arguments: command, key and value.
        MyRmiInterface rmi = (MyRmiInterface) Naming.lookup("rmi://localhost:1099/MyRmi");
        assertEquals("put key = r1", rmi.rimResult("put", "r1", "v"));
        assertEquals("get key = r1 get val = v", rmi.rimResult("get", "r1"));
        assertTrue(rmi.rimResult("store").contains("key:r1-value:v,"));
        assertEquals("delete key = r1", rmi.rimResult("del", "r1"));
        // After the delete, the value reads back as the text "null".
        assertEquals("get key = r1 get val = null", rmi.rimResult("get", "r1"));

        // calls from many clients at once, puts and stores mixed, lose no entry and throw nothing
        ExecutorService clients = Executors.newFixedThreadPool(8);
        List<Future<String>> calls = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            String key = "c" + i;
            calls.add(clients.submit(() -> rmi.rimResult("put", key, "v")));
            // Every 20th iteration also schedules a store, giving 100 stores interleaved with 2000
            // puts.
            if (i % 20 == 0) calls.add(clients.submit(() -> rmi.rimResult("store")));
        }
        for (Future<String> call : calls) call.get(); // rethrows what a call threw
        clients.shutdown();
        String store = rmi.rimResult("store");
        for (int i = 0; i < 2000; i++) assertTrue(store.contains("key:c" + i + "-value:v,"), "c" + i);
    }

    @Test
    void exitShutsTheServerDown() throws Exception {
        int port = freePort();
        // The child uses the same runtime and class path as the test JVM.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "server.Server", "ts", String.valueOf(port)).inheritIO().start();
        try (Client client = Client.open(port)) {
            assertEquals("Server Shutdown!", client.ask("exit"));
            assertTrue(server.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        } finally {
            // Kills the child if it did not exit by itself.
            server.destroyForcibly();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Daemon threads let the test JVM exit while Server.main still blocks. An exception thrown
     * here ends only this thread and is not reported to the test.
     */
    private static void startDaemon(String... args) {
        Thread thread = new Thread(() -> {
            try {
                Server.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends one datagram and returns every reply that arrives on port 1235 before the timeout. */
    private static List<String> udp(DatagramSocket client, DatagramSocket replies, int port, String command)
            throws IOException {
        byte[] bytes = command.getBytes();
        client.send(new DatagramPacket(bytes, bytes.length, LOCALHOST, port));
        List<String> received = new ArrayList<>();
        try {
            // The loop ends only on timeout, so every call takes at least 300 ms.
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                replies.receive(packet);
                received.add(new String(packet.getData(), 0, packet.getLength()));
            }
        } catch (SocketTimeoutException e) {
            return received;
        }
    }

    private record Client(BufferedReader in, PrintStream out) implements AutoCloseable {
        static Client open(int port) throws Exception {
            // Up to 101 attempts, 100 ms apart, allow about 10 seconds. The last ConnectException
            // is rethrown.
            for (int i = 0; ; i++) { // until the server listens
                try {
                    Socket socket = new Socket(LOCALHOST, port);
                    // A missing reply fails the read after 10 seconds instead of hanging the test.
                    socket.setSoTimeout(10_000);
                    return new Client(new BufferedReader(new InputStreamReader(socket.getInputStream())),
                            new PrintStream(socket.getOutputStream(), true));
                } catch (ConnectException e) {
                    if (i == 100) throw e;
                    Thread.sleep(100);
                }
            }
        }

        /**
         * The protocol answers each request line with exactly one reply line.
         */
        String ask(String line) throws IOException {
            out.println(line);
            return in.readLine();
        }

        @Override
        public void close() {
            out.close(); // and so the socket
        }
    }
}
