/*
 * Parses a PROXY protocol header, either version 1 (text) or version 2 (binary), from the front of
 * a Netty buffer. parse returns null while more bytes are needed and a ProxyHeader holding the
 * header length and source once complete. It throws IllegalArgumentException as soon as the bytes
 * cannot form a valid header. A null source means the header carries no address (v1 UNKNOWN, v2
 * LOCAL or family 0), and ProxyDecoder then leaves the address unchanged.
 */
package dev.proxyprotocol;

import io.netty.buffer.ByteBuf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

final class ProxyHeader {
    private static final byte[] V1 = "PROXY ".getBytes(StandardCharsets.US_ASCII);
    /**
     * Fixed 12-byte v2 signature; the version/command byte follows it at offset 12.
     */
    private static final byte[] V2 = new byte[] {'\r', '\n', '\r', '\n', 0, '\r', '\n', 'Q', 'U', 'I', 'T', '\n'};
    /**
     * Number of header bytes the caller must skip, counted from the reader index.
     */
    final int length;
    final InetSocketAddress source;

    private ProxyHeader(int length, InetSocketAddress source) {
        this.length = length;
        this.source = source;
    }

    static ProxyHeader parse(ByteBuf in, int maximum) {
        // Every read below uses absolute getters from start, so an incomplete header leaves the
        // reader index untouched for the next attempt.
        int start = in.readerIndex();
        int size = in.readableBytes();
        if (size == 0) {
            return null;
        }

        // A first byte of 'P' selects v1; any other first byte is checked against V2. Only the
        // bytes present so far are compared, so a client sending no PROXY header is refused at its
        // first differing byte rather than after a wait.
        byte[] signature = in.getByte(start) == 'P' ? V1 : V2;
        for (int i = 0; i < Math.min(size, signature.length); i++) {
            if (in.getByte(start + i) != signature[i]) {
                throw invalid("Missing PROXY header");
            }
        }
        if (size < signature.length) {
            return null;
        }

        if (signature == V1) {
            // A v1 line is at most 107 bytes including CRLF, so the CRLF search stops at 107, at
            // maximum, or at the bytes received so far. i stops one short so that i + 1 stays in
            // range.
            int limit = Math.min(Math.min(size, 107), maximum);
            for (int i = V1.length; i < limit - 1; i++) {
                if (in.getByte(start + i) != '\r' || in.getByte(start + i + 1) != '\n') {
                    continue;
                }
                // The line excludes the CRLF, but the returned length i + 2 includes it: for
                // "PROXY UNKNOWN" plus CRLF, CR is at i = 13 and the length is 15.
                String line = in.toString(start, i, StandardCharsets.US_ASCII);
                // The -1 limit keeps empty fields, so doubled or trailing spaces change the count
                // and fail the six-field check. A valid line holds PROXY, the protocol, source and
                // destination addresses, and source and destination ports.
                String[] fields = line.split(" ", -1);
                // UNKNOWN may be followed by anything, so only the second field is checked and no
                // address is returned.
                if (fields.length >= 2 && fields[1].equals("UNKNOWN")) {
                    return new ProxyHeader(i + 2, null);
                }
                if (fields.length != 6 || (!fields[1].equals("TCP4") && !fields[1].equals("TCP6"))) {
                    throw invalid("Invalid v1 fields");
                }
                boolean ipv6 = fields[1].equals("TCP6");
                InetAddress source = IpNetwork.literal(fields[2]);
                // The destination address and port (fields 3 and 5) are parsed and their results
                // dropped; only the source is returned.
                IpNetwork.literal(fields[3]);
                // An IPv6 literal contains a colon and an IPv4 one does not, which ties both
                // addresses to the declared TCP4 or TCP6.
                if ((fields[2].indexOf(':') >= 0) != ipv6 || (fields[3].indexOf(':') >= 0) != ipv6) {
                    throw invalid("Address family mismatch");
                }
                port(fields[5]);
                return new ProxyHeader(i + 2, new InetSocketAddress(source, port(fields[4])));
            }
            // No CRLF yet: once 107 bytes, or the smaller maximum, are present the line cannot
            // become valid; below that, wait for more bytes.
            if (size >= Math.min(107, maximum)) {
                throw invalid("v1 header too long");
            }
            return null;
        }

        // The v2 fixed part is 16 bytes: the signature, a version/command byte, a family byte and
        // a 2-byte big-endian payload length.
        if (size < 16) {
            return null;
        }
        int versionCommand = in.getUnsignedByte(start + 12);
        int family = in.getUnsignedByte(start + 13);
        int payload = in.getUnsignedShort(start + 14);
        int total = 16 + payload;
        // The high nibble is the version and must be 2; the low nibble is the command, 0 for LOCAL
        // or 1 for PROXY.
        if (versionCommand >> 4 != 2 || (versionCommand & 0x0f) > 1) {
            throw invalid("Invalid v2 version/command");
        }
        // Checked before the full header arrives, so an oversized declared payload fails at once
        // instead of being buffered; payload 65535 gives a total of 65551.
        if (total > maximum) {
            throw invalid("v2 header exceeds configured limit");
        }
        if (size < total) {
            return null;
        }
        // A LOCAL command or an unspecified family carries no usable address, so the whole header
        // is skipped with a null source.
        if ((versionCommand & 0x0f) == 0 || family == 0) {
            return new ProxyHeader(total, null);
        }
        // 0x11 is TCP over IPv4 and 0x21 is TCP over IPv6, giving 4- or 16-byte addresses.
        int addressBytes = family == 0x11 ? 4 : family == 0x21 ? 16 : 0;
        if (addressBytes == 0) {
            throw invalid("Only TCP over IPv4/IPv6 is supported");
        }
        // Source and destination addresses plus two 2-byte ports: 12 bytes for IPv4 and 36 for
        // IPv6. TLVs fill the rest of the payload.
        int addressBlock = addressBytes * 2 + 4;
        if (payload < addressBlock) {
            throw invalid("Truncated v2 address block");
        }
        int end = start + total;
        int tlv = start + 16 + addressBlock;
        int checksumAt = -1;
        // Each TLV is a type byte, a 2-byte length and its value, and together the TLVs must fill
        // the payload exactly. At most one CRC32C TLV (type 0x03) is allowed, and its value must
        // be 4 bytes.
        while (tlv < end) {
            if (end - tlv < 3) {
                throw invalid("Truncated TLV");
            }
            int type = in.getUnsignedByte(tlv);
            int length = in.getUnsignedShort(tlv + 1);
            tlv += 3;
            if (length > end - tlv) {
                throw invalid("TLV exceeds header");
            }
            if (type == 0x03) {
                if (length != 4 || checksumAt != -1) {
                    throw invalid("Invalid CRC32C TLV");
                }
                checksumAt = tlv;
            }
            tlv += length;
        }
        // getInt reads the stored checksum big-endian, and it must equal the CRC of the whole
        // header computed with those 4 bytes treated as zero.
        if (checksumAt != -1 && in.getInt(checksumAt) != crc32c(in, start, total, checksumAt)) {
            throw invalid("CRC32C mismatch");
        }
        byte[] bytes = new byte[addressBytes];
        in.getBytes(start + 16, bytes);
        try {
            // The source address is the first addressBytes after the fixed part, and the source
            // port follows both addresses.
            return new ProxyHeader(total, new InetSocketAddress(InetAddress.getByAddress(bytes),
                    in.getUnsignedShort(start + 16 + addressBytes * 2)));
        } catch (UnknownHostException exception) {
            // getByAddress only fails on an illegal array length, which addressBytes rules out.
            throw new IllegalArgumentException(exception);
        }
    }

    private static int port(String text) {
        // Decimal only, with no sign or leading zeros and at most five digits; the range check
        // then rejects values such as 70000 that fit the pattern.
        if (!text.matches("0|[1-9][0-9]{0,4}")) {
            throw invalid("Invalid port");
        }
        int port = Integer.parseInt(text);
        if (port > 65535) {
            throw invalid("Port out of range");
        }
        return port;
    }

    // CRC32C over the whole header, with the checksum field itself counted as zero bytes.
    static int crc32c(ByteBuf buffer, int start, int length, int checksumAt) {
        // Reflected bitwise form: start from all ones, shift right once per bit, XOR 0x82f63b78
        // when the dropped bit is 1, and invert at the end.
        int crc = 0xffffffff;
        for (int i = start; i < start + length; i++) {
            int value = i >= checksumAt && i < checksumAt + 4 ? 0 : buffer.getUnsignedByte(i);
            crc ^= value;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (((crc & 1) == 0) ? 0 : 0x82f63b78);
            }
        }
        return ~crc;
    }

    private static IllegalArgumentException invalid(String reason) {
        return new IllegalArgumentException(reason);
    }
}
