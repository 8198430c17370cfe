/*
 * Decides whether a connecting peer is an allowed proxy. A peer qualifies if it is an address of
 * this machine while local trust is on, or if it falls inside one of the configured networks.
 * discover builds the instance from the host's network interfaces, and the constructor refuses a
 * setup that would trust nobody.
 */
package dev.proxyprotocol;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ProxyTrust {
    private final boolean local;
    private final Set<InetAddress> localAddresses;
    /**
     * Each configured string is turned into an IpNetwork once here, not on every connection.
     */
    private final List<IpNetwork> configured = new ArrayList<IpNetwork>();

    ProxyTrust(boolean local, Collection<String> networks, Collection<InetAddress> localAddresses) {
        this.local = local;
        this.localAddresses = new HashSet<InetAddress>(localAddresses);
        for (String network : networks) {
            configured.add(new IpNetwork(network));
        }
        // With local trust off and no networks, every peer would be refused, so construction fails
        // instead.
        if (!local && configured.isEmpty()) {
            throw new IllegalArgumentException(
                    "Enable trust-local-addresses or set trusted-proxies in plugins/RealIP/config.yml");
        }
    }

    static ProxyTrust discover(boolean local, Collection<String> networks) throws SocketException {
        Set<InetAddress> addresses = new HashSet<InetAddress>();
        if (local) {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface nic : Collections.list(interfaces)) {
                    for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                        // Wildcard addresses are left out, matching contains, which never trusts
                        // them.
                        if (!address.isAnyLocalAddress()) {
                            addresses.add(address);
                        }
                    }
                }
            }
        }
        return new ProxyTrust(local, networks, addresses);
    }

    boolean contains(InetAddress peer) {
        // A null or wildcard peer is never trusted, not even with local trust on.
        if (peer == null || peer.isAnyLocalAddress()) {
            return false;
        }
        // Loopback counts as local even when no interface addresses were collected.
        if (local && (peer.isLoopbackAddress() || localAddresses.contains(peer))) {
            return true;
        }
        for (IpNetwork network : configured) {
            if (network.contains(peer)) {
                return true;
            }
        }
        return false;
    }
}
