/*
 * Makes a connection's handlers report a given client address by reflection. set goes through
 * every handler in the channel's pipeline and uses fields to collect the instance fields of each
 * handler's class and its superclasses. It writes the address into each field whose declared type
 * is exactly SocketAddress or InetSocketAddress. read returns a field's value from an object after
 * making the field accessible.
 */
package dev.proxyprotocol;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ConnectionAddress {
    private ConnectionAddress() {
    }

    // Writes the client's address into the connection's address fields, found by type since their names are obfuscated.
    static void set(Channel channel, InetSocketAddress address) throws Exception {
        boolean written = false;
        // Every matching field of every handler is overwritten, not only the first one found; the
        // flag records only that at least one write happened.
        for (Map.Entry<String, ChannelHandler> entry : channel.pipeline()) {
            for (Field field : fields(entry.getValue().getClass())) {
                if (field.getType() == SocketAddress.class || field.getType() == InetSocketAddress.class) {
                    field.setAccessible(true);
                    field.set(entry.getValue(), address);
                    written = true;
                }
            }
        }
        // Throwing here makes an unrecognised pipeline fail at once, instead of quietly leaving
        // the connection on the address it already had.
        if (!written) {
            throw new IllegalStateException("No connection address field found in the pipeline; this server implementation is unsupported");
        }
    }

    // The non-static fields of the class and its superclasses.
    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // The walk climbs until getSuperclass returns null, so inherited fields are included;
        // same-named fields in a subclass and a superclass both appear.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                // Static fields are skipped because writing one would change the value for every
                // instance, not just this connection's handler.
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object read(Field field, Object target) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(target);
    }
}
