/*
 * Tests IpNetwork's prefix matching and its refusal of entries that are not an address or
 * address/prefix. It then tests ProxyTrust, built from a trust-local flag, the configured entries
 * and a set of local addresses. ProxyTrust must trust loopback and the local addresses only while
 * the flag is on, and must refuse a setup that trusts nothing.
 */
package dev.proxyprotocol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ProxyTrustTest {
    private static InetAddress ip(String text) {
        return IpNetwork.literal(text);
    }

    @Test
    void networksMatchTheirPrefix() {
        IpNetwork v4 = new IpNetwork("192.168.1.128/25");
        assertTrue(v4.contains(ip("192.168.1.200")));
        assertFalse(v4.contains(ip("192.168.1.100")));
        assertFalse(v4.contains(ip("2001:db8::1")));
        assertTrue(new IpNetwork("203.0.113.7").contains(ip("203.0.113.7")));
        assertFalse(new IpNetwork("203.0.113.7").contains(ip("203.0.113.6")));
        IpNetwork v6 = new IpNetwork("2001:db8::/33");
        // With a /33 prefix, the top bit of the third group decides: 0x7fff has it clear, like
        // 2001:db8::, while 0x8000 has it set.
        assertTrue(v6.contains(ip("2001:db8:7fff::1")));
        assertFalse(v6.contains(ip("2001:db8:8000::1")));
    }

    @Test
    void entriesThatAreNoNetworkAreRefused() {
        for (String bad : new String[] {"example.com", "10.0.0.0/33", "::/129", "10.0.0.0/", "10.0.0.0/8/8"}) {
            IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> new IpNetwork(bad), bad);
            // literal, parseInt and the range check all end in invalid, whose message quotes the
            // entry, so every case here must name it.
            assertTrue(thrown.getMessage().contains("'" + bad + "'"), thrown.getMessage());
        }
    }

    @Test
    void trustFollowsLocalAndConfiguredNetworks() {
        ProxyTrust local = new ProxyTrust(true, Collections.<String>emptyList(), Collections.singleton(ip("10.1.2.3")));
        assertTrue(local.contains(ip("127.0.0.1")));
        assertTrue(local.contains(ip("::1")));
        assertTrue(local.contains(ip("10.1.2.3")));
        assertFalse(local.contains(ip("10.1.2.4")));
        assertFalse(local.contains(ip("0.0.0.0")));

        // With the flag off, only the configured networks count, so loopback and the local address
        // are refused.
        ProxyTrust configured = new ProxyTrust(false, Arrays.asList("192.0.2.0/24"), Collections.singleton(ip("10.1.2.3")));
        assertTrue(configured.contains(ip("192.0.2.9")));
        assertFalse(configured.contains(ip("127.0.0.1")));
        assertFalse(configured.contains(ip("10.1.2.3")));

        // Trusting nothing at all is refused as a configuration error, rather than giving a server
        // that closes every connection.
        assertThrows(IllegalArgumentException.class,
                () -> new ProxyTrust(false, Collections.<String>emptyList(), Collections.<InetAddress>emptySet()));
    }
}
