/*
 * Parses one trusted-proxies entry, an IP literal with an optional /prefix, into the network's
 * address bytes and a prefix length. contains tests an address against the network by comparing
 * its first prefix bits with the network's. literal turns text into an InetAddress only when the
 * text is a numeric IPv4 or IPv6 address.
 */
package dev.proxyprotocol;

import io.netty.util.NetUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class IpNetwork {
    private final byte[] network;
    private final int prefix;

    // An address or address/prefix from trusted-proxies.
    IpNetwork(String entry) {
        String[] parts = entry.trim().split("/", -1);
        try {
            network = literal(parts[0]).getAddress();
            // Without a slash the prefix covers the whole address: 32 bits for IPv4, 128 for IPv6.
            // NumberFormatException is an IllegalArgumentException, so a non-numeric prefix is
            // also rethrown through invalid.
            prefix = parts.length == 1 ? network.length * 8 : Integer.parseInt(parts[1]);
        } catch (IllegalArgumentException exception) {
            throw invalid(entry);
        }
        if (parts.length > 2 || prefix < 0 || prefix > network.length * 8) {
            throw invalid(entry);
        }
    }

    // A numeric IPv4 or IPv6 address; never a host name, so no DNS lookup is made.
    static InetAddress literal(String text) {
        byte[] bytes = NetUtil.isValidIpV4Address(text) || NetUtil.isValidIpV6Address(text)
                ? NetUtil.createByteArrayFromIpAddressString(text) : null;
        if (bytes == null) {
            throw new IllegalArgumentException("Not an IP address: " + text);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    boolean contains(InetAddress address) {
        byte[] bytes = address.getAddress();
        // An address of the other family never matches, since the byte lengths differ.
        if (bytes.length != network.length) {
            return false;
        }
        // A /0 prefix runs no iterations, so it matches every address of the same family.
        for (int bit = 0; bit < prefix; bit++) {
            int mask = 0x80 >>> (bit % 8);
            if ((bytes[bit / 8] & mask) != (network[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    private static IllegalArgumentException invalid(String entry) {
        return new IllegalArgumentException("Invalid trusted-proxies entry '" + entry
                + "': expected an IP address or address/prefix");
    }
}
