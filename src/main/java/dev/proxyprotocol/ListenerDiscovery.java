/*
 * Locates the Netty listening channels of a server whose internals are not known in advance. It
 * searches breadth-first over object references starting at the server, following fields of
 * non-library classes and looking inside lists for ChannelFuture items. It keeps the channel of
 * each future that is a live listener on the wanted port. The search is bounded by field depth and
 * by a cap of 512 distinct objects, and RealIpPlugin uses the result to decide where to install
 * its acceptor.
 */
package dev.proxyprotocol;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ServerChannel;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;

final class ListenerDiscovery {
    // Walks the server's object graph by reflection, collecting active server channels bound to the given port.
    static List<Channel> find(Object server, int port) {
        Queue<Node> queue = new ArrayDeque<Node>();
        // Identity-based rather than equals-based, so objects with custom equals and reference
        // cycles are still visited once each.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        List<Channel> found = new ArrayList<Channel>();
        queue.add(new Node(server, 0));
        while (!queue.isEmpty() && seen.size() < 512) {
            Node node = queue.remove();
            Object value = node.value;
            if (value == null || !seen.add(value)) {
                continue;
            }
            if (value instanceof ChannelFuture) {
                Channel channel = ((ChannelFuture) value).channel();
                // Only a listening socket counts: a ServerChannel that is still active, with an
                // InetSocketAddress on the wanted port. The contains check drops a channel reached
                // through two different futures.
                if (channel instanceof ServerChannel && channel.isActive()
                        && channel.localAddress() instanceof InetSocketAddress
                        && ((InetSocketAddress) channel.localAddress()).getPort() == port
                        && !found.contains(channel)) {
                    found.add(channel);
                }
                continue;
            }
            // The list is locked while iterated, so a list guarded by its own monitor is not
            // changed mid-loop. Its ChannelFuture items keep the list's depth, so lists do not use
            // up the depth budget.
            if (value instanceof List) {
                synchronized (value) {
                    Iterator<?> iterator = ((List<?>) value).iterator();
                    while (iterator.hasNext()) {
                        Object item = iterator.next();
                        if (item instanceof ChannelFuture) {
                            queue.add(new Node(item, node.depth));
                        }
                    }
                }
                continue;
            }
            String name = value.getClass().getName();
            // Depth counts field hops from the server, and only objects at depth 3 or less have
            // their fields read. Classes from the platform and Netty are never opened, which keeps
            // the walk inside server code.
            if (node.depth > 3 || name.startsWith("java.") || name.startsWith("javax.")
                    || name.startsWith("io.netty.")) {
                continue;
            }
            for (Field field : ConnectionAddress.fields(value.getClass())) {
                if (field.getType().isPrimitive() || field.getType().isArray()) {
                    continue;
                }
                // A field whose read fails is skipped, so one unreadable field does not end the
                // whole search.
                try {
                    Object next = ConnectionAddress.read(field, value);
                    if (next != null) {
                        queue.add(new Node(next, node.depth + 1));
                    }
                } catch (RuntimeException ignored) {
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return found;
    }

    /**
     * Queue entry pairing a reached object with the number of field hops taken from the server to
     * reach it.
     */
    private static final class Node {
        final Object value;
        final int depth;

        Node(Object value, int depth) {
            this.value = value;
            this.depth = depth;
        }
    }
}
