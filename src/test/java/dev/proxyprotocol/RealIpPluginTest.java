/*
 * Runs the plugin end to end over real sockets. Each test writes an optional config.yml, starts a
 * StubServer on a free port with the plugin loaded from target/classes, and runs the server's main
 * loop on its own thread. The server's connection answers each line with the name and the address
 * it sees. A reply therefore shows whether the header's source reached it, and null shows the
 * plugin closed the connection. Records on the RealIP logger are captured to check what was
 * logged.
 */
package dev.proxyprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stub.StubServer;

// End to end: the stand-in server loads RealIP from target/classes as it loads plugins/*.jar.
class RealIpPluginTest {
    private static final Logger LOG = Logger.getLogger("RealIP");
    private static final String TCP4 = "PROXY TCP4 203.0.113.7 127.0.0.1 51234 25565\r\n";
    /**
     * Records may be published from threads other than the test's, so the list must tolerate
     * concurrent adds and reads.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            records.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    @TempDir
    File folder;
    private StubServer server;
    private Thread main;
    private int port;

    private JavaPlugin start(String config) throws Exception {
        if (config != null) {
            // The config is written before load, because load enables the plugin at once and the
            // settings are read then.
            File file = new File(folder, "plugins/RealIP/config.yml");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        LOG.addHandler(handler);
        // Binding port 0 and closing again finds a port that was free a moment ago; StubServer
        // binds it next.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new StubServer(folder, port);
        JavaPlugin plugin = server.load(new File("target/classes"));
        // run blocks on the task queue, so it needs its own thread; scheduled tasks and shutdown
        // execute there.
        main = new Thread(() -> {
            try {
                server.run();
            } catch (InterruptedException ignored) {
            }
        });
        main.start();
        return plugin;
    }

    @AfterEach
    void stop() throws Exception {
        LOG.removeHandler(handler);
        server.shutdown();
        // shutdown only queues a task, so the join waits for the loop to handle it. The timeout
        // keeps a test from hanging, and when the server has already stopped the join returns at
        // once.
        main.join(10_000);
    }

    // The line the server answers, or null when the connection is closed.
    private String send(Socket socket, byte[] bytes) throws IOException {
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(bytes);
        try {
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (SocketException reset) {
            return null;
        }
    }

    private String send(byte[] bytes) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return send(socket, bytes);
        }
    }

    private String send(String text) throws IOException {
        return send(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] join(byte[] header, String text) {
        byte[] bytes = Arrays.copyOf(header, header.length + text.length());
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, bytes, header.length, text.length());
        return bytes;
    }

    private boolean logged(Level level, String text) {
        // The message and the thrown exception are searched together, so a text matches in either.
        return records.stream().anyMatch(record -> record.getLevel() == level
                && (record.getMessage() + record.getThrown()).contains(text));
    }

    @Test
    void installsOnTheListenerAndWritesTheDefaultConfig() throws Exception {
        start(null);
        assertTrue(logged(Level.INFO, "Ready: PROXY v1/v2 installed on 1 listener(s)"));
        assertTrue(new File(folder, "plugins/RealIP/config.yml").isFile());
    }

    @Test
    void proxyV1GivesTheServerTheClientAddress() throws Exception {
        start(null);
        // Each send opens a new socket, so each line is a separate connection with its own header.
        assertEquals("Steve logged in from /203.0.113.7:51234", send(TCP4 + "Steve\n"));
        // InetSocketAddress prints an IPv6 host uncompressed and in brackets.
        assertEquals("Alex logged in from /[2001:db8:0:0:0:0:0:1]:4000", send("PROXY TCP6 2001:db8::1 ::1 4000 25565\r\nAlex\n"));
        // UNKNOWN leaves the real peer address, loopback with an ephemeral port.
        assertTrue(send("PROXY UNKNOWN\r\nSteve\n").startsWith("Steve logged in from /127.0.0.1:"));
    }

    @Test
    void proxyV2GivesTheServerTheClientAddress() throws Exception {
        start(null);
        assertEquals("Steve logged in from /198.51.100.9:40000",
                send(join(ProxyHeaderTest.v2(0x21, "198.51.100.9", 40000, new byte[0], true), "Steve\n")));
        assertEquals("Steve logged in from /[2001:db8:0:0:0:0:0:7]:2",
                send(join(ProxyHeaderTest.v2(0x21, "2001:db8::7", 2, new byte[0], false), "Steve\n")));
        // LOCAL likewise keeps the real peer address.
        assertTrue(send(join(ProxyHeaderTest.v2(0x20, "198.51.100.9", 1, new byte[0], false), "Steve\n"))
                .startsWith("Steve logged in from /127.0.0.1:"));
    }

    @Test
    void untrustedPeersAreClosed() throws Exception {
        start("trust-local-addresses: false\ntrusted-proxies: [192.0.2.0/24]\n");
        assertNull(send(TCP4 + "Steve\n"));
        assertTrue(logged(Level.WARNING, "untrusted address /127.0.0.1"));
    }

    @Test
    void badOrMissingHeadersAreClosed() throws Exception {
        // A short timeout keeps the case where no data is sent quick.
        start("header-timeout-millis: 300\n");
        // A line without any header is rejected and logged.
        assertNull(send("Steve\n"));
        assertTrue(logged(Level.WARNING, "Missing PROXY header"));
        assertNull(send("PROXY garbage\r\nSteve\n"));
        byte[] crc = ProxyHeaderTest.v2(0x21, "198.51.100.9", 1, new byte[0], true);
        crc[crc.length - 1] ^= 1;
        assertNull(send(join(crc, "Steve\n")));
        long started = System.nanoTime();
        assertNull(send(new byte[0]));
        // Nothing was sent, so only the timeout can close the connection. Checking 250 ms rather
        // than 300 leaves room for timer granularity.
        assertTrue(System.nanoTime() - started >= 250_000_000L);
    }

    @ParameterizedTest
    @ValueSource(strings = {"max-header-bytes: 100", "trusted-proxies: [example.com]", "trust-local-addresses: false"})
    void badSettingsShutTheServerDown(String config) throws Exception {
        start(config);
        assertTrue(logged(Level.SEVERE, "RealIP could not install"));
        main.join(10_000);
        // The main thread ending shows the server's shutdown task actually ran.
        assertFalse(main.isAlive());
    }

    @Test
    void disablingRemovesTheAcceptorAndClosesAdmittedConnections() throws Exception {
        JavaPlugin plugin = start(null);
        try (Socket admitted = new Socket("127.0.0.1", port)) {
            assertEquals("Steve logged in from /203.0.113.7:51234", send(admitted, (TCP4 + "Steve\n").getBytes(StandardCharsets.US_ASCII)));
            // onDisable is called directly on the test thread while the server keeps running.
            plugin.onDisable();
            // read returning -1 shows the connection admitted earlier was closed.
            assertEquals(-1, admitted.getInputStream().read());
        }
        // A connection without a header now reaches the game handler as it is, with its real
        // address.
        assertTrue(send("Steve\n").startsWith("Steve logged in from /127.0.0.1:"));
    }
}
