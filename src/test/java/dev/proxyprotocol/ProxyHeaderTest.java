/*
 * Tests ProxyHeader.parse against PROXY protocol version 1 text headers and hand-built version 2
 * binary headers. The cases check the source address found and the number of header bytes
 * consumed. They also check that input still too short gives null, and that malformed input, a
 * failed checksum or a header over the given maximum throws IllegalArgumentException.
 */
package dev.proxyprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32C;

import org.junit.jupiter.api.Test;

class ProxyHeaderTest {
    /**
     * The fixed 12-byte signature that opens every version 2 header.
     */
    private static final byte[] SIGNATURE = {'\r', '\n', '\r', '\n', 0, '\r', '\n', 'Q', 'U', 'I', 'T', '\n'};

    // A v2 header from source:port to 127.0.0.1:25565, with the given TLVs and, if asked, a CRC32C TLV.
    static byte[] v2(int versionCommand, String source, int port, byte[] tlvs, boolean crc) throws Exception {
        byte[] address = InetAddress.getByName(source).getAddress();
        // One family byte describes both addresses, so the destination takes the source's family.
        byte[] destination = address.length == 4 ? new byte[] {127, 0, 0, 1} : InetAddress.getByName("::1").getAddress();
        // The size is 16 fixed bytes (signature, version/command, family, 2-byte length), two
        // addresses, two 2-byte ports, the TLVs, and 7 bytes for the CRC TLV (type, 2-byte length,
        // 4-byte value). An IPv4 header without TLVs is 28 bytes, with length field 12.
        ByteBuffer header = ByteBuffer.allocate(16 + 2 * address.length + 4 + tlvs.length + (crc ? 7 : 0));
        // 0x11 is TCP over IPv4 and 0x21 TCP over IPv6; the length field counts everything after
        // the first 16 bytes.
        header.put(SIGNATURE).put((byte) versionCommand).put((byte) (address.length == 4 ? 0x11 : 0x21))
                .putShort((short) (header.capacity() - 16)).put(address).put(destination)
                .putShort((short) port).putShort((short) 25565).put(tlvs);
        if (crc) {
            // TLV type 3 with length 4 holds the CRC32C. Its value bytes are still zero when the
            // checksum is taken over the whole header, as the protocol requires, and are then
            // filled in.
            header.put(new byte[] {3, 0, 4});
            CRC32C checksum = new CRC32C();
            checksum.update(header.array());
            header.putInt((int) checksum.getValue());
        }
        return header.array();
    }

    private static ProxyHeader parse(byte[] bytes, int maximum) {
        return ProxyHeader.parse(Unpooled.wrappedBuffer(bytes), maximum);
    }

    private static ProxyHeader v1(String text) {
        return parse(text.getBytes(StandardCharsets.US_ASCII), 4096);
    }

    @Test
    void v1HeadersAreReadOrRefused() {
        String tcp4 = "PROXY TCP4 203.0.113.7 127.0.0.1 51234 25565\r\n";
        ProxyHeader header = v1(tcp4 + "Steve\n");
        assertEquals(new InetSocketAddress("203.0.113.7", 51234), header.source);
        // The length covers only the header, so "Steve\n" stays in the buffer for the server.
        assertEquals(tcp4.length(), header.length);
        assertEquals(new InetSocketAddress("2001:db8::1", 1), v1("PROXY TCP6 2001:db8::1 ::1 1 25565\r\n").source);
        // UNKNOWN is accepted with its addresses ignored, and gives no source.
        assertNull(v1("PROXY UNKNOWN ffff::1 ::1 1 2\r\n").source);
        // A header cut short, or a line with no CRLF yet, gives null because more bytes may still
        // arrive.
        assertNull(v1("PROX"));
        assertNull(v1("PROXY TCP4 203.0.113.7 127.0.0.1 51234"));
        // The refused cases are a wrong keyword, an HTTP request, a missing port, an IPv4 address
        // under TCP6, a port over 65535, a port with a leading zero, a host name, and a line past
        // the version 1 length limit that still has no CRLF.
        for (String bad : new String[] {"PROXZ TCP4", "GET / HTTP/1.1\r\n", "PROXY TCP4 1.2.3.4 5.6.7.8 1\r\n",
                "PROXY TCP6 ::1 5.6.7.8 1 2\r\n",
                "PROXY TCP4 1.2.3.4 5.6.7.8 65536 2\r\n", "PROXY TCP4 1.2.3.4 5.6.7.8 01 2\r\n",
                "PROXY TCP4 localhost 5.6.7.8 1 2\r\n", "PROXY TCP4 " + "1".repeat(120)}) {
            assertThrows(IllegalArgumentException.class, () -> v1(bad), bad);
        }
    }

    @Test
    void v2HeadersAreReadOrRefused() throws Exception {
        byte[] ipv4 = v2(0x21, "198.51.100.9", 40000, new byte[] {1, 0, 2, 'h', '2'}, false);
        assertEquals(new InetSocketAddress("198.51.100.9", 40000), parse(ipv4, 4096).source);
        assertEquals(ipv4.length, parse(ipv4, 4096).length);
        // One byte short gives null, meaning more input is needed, not an error.
        assertNull(parse(Arrays.copyOf(ipv4, ipv4.length - 1), 4096));
        assertEquals(new InetSocketAddress("2001:db8::7", 2), parse(v2(0x21, "2001:db8::7", 2, new byte[0], false), 4096).source);
        // 0x20 is the LOCAL command: the header parses but carries no source.
        assertNull(parse(v2(0x20, "198.51.100.9", 1, new byte[0], false), 4096).source);

        byte[] crc = v2(0x21, "198.51.100.9", 1, new byte[0], true);
        assertEquals(new InetSocketAddress("198.51.100.9", 1), parse(crc, 4096).source);
        crc[crc.length - 1] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> parse(crc, 4096));
        assertThrows(IllegalArgumentException.class, () -> parse(ipv4, ipv4.length - 1));
        // A version nibble of 1 is refused inside a binary header.
        assertThrows(IllegalArgumentException.class, () -> parse(v2(0x11, "198.51.100.9", 1, new byte[0], false), 4096));
        // Command 2 is undefined and is refused.
        assertThrows(IllegalArgumentException.class, () -> parse(v2(0x22, "198.51.100.9", 1, new byte[0], false), 4096));
        // A TLV that claims 9 value bytes with none following overruns the header.
        assertThrows(IllegalArgumentException.class, () -> parse(v2(0x21, "198.51.100.9", 1, new byte[] {1, 0, 9}, false), 4096));
    }
}
