/*
 * Checks ConnectionAddress.set on an EmbeddedChannel. A pipeline whose handler has no address
 * field makes set throw IllegalStateException. A handler that declares a SocketAddress field gets
 * the client address written into that field.
 */
package dev.proxyprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.junit.jupiter.api.Test;

class ConnectionAddressTest {
    static final class Connection extends ChannelInboundHandlerAdapter {
        SocketAddress address;
    }

    @Test
    void writesTheAddressFieldOrRefuses() throws Exception {
        InetSocketAddress client = new InetSocketAddress("203.0.113.7", 51234);
        assertThrows(IllegalStateException.class,
                () -> ConnectionAddress.set(new EmbeddedChannel(new ChannelInboundHandlerAdapter()), client));
        Connection connection = new Connection();
        // Connection's field is typed SocketAddress, so it passes set's exact type check.
        ConnectionAddress.set(new EmbeddedChannel(connection), client);
        assertEquals(client, connection.address);
    }
}
