/*
 * Bukkit plugin that lets the server accept connections only from trusted proxies and takes each
 * client's address from the PROXY header. On enable it reads and checks the config, finds the
 * listening channels on the server port through ListenerDiscovery, and puts an Acceptor at the
 * front of each listener pipeline. Any setup failure shuts the server down. The Acceptor closes
 * untrusted children and those without an IP socket address. Trusted children get a ProxyDecoder
 * whose result goes to ConnectionAddress.set. onDisable removes the acceptors and closes
 * connections still tracked in pending.
 */
package dev.proxyprotocol;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class RealIpPlugin extends JavaPlugin {
    private static final String ACCEPTOR = "realip_acceptor";
    /**
     * Listeners that received an Acceptor, kept so onDisable can remove it again.
     */
    private final List<Channel> listeners = new ArrayList<Channel>();
    /**
     * Trusted children from acceptance until close. It is a concurrent set because event loop
     * threads add and remove entries while onDisable may iterate.
     */
    private final Set<Channel> pending = Collections.newSetFromMap(new ConcurrentHashMap<Channel, Boolean>());
    /**
     * Time of the last log for each warning kind, used for the 10-second limit.
     */
    private final AtomicLong lastWarning = new AtomicLong();
    private final AtomicLong lastUntrustedWarning = new AtomicLong();
    private ProxyTrust trusted;
    /**
     * Volatile because it is set on disable and read on event loop threads by Acceptor and by the
     * child initializer.
     */
    volatile boolean stopping;
    /**
     * maximum and timeout are set in onEnable before any Acceptor exists and are read for each new
     * connection.
     */
    int maximum;
    long timeout;

    @Override
    public void onEnable() {
        try {
            saveDefaultConfig();
            trusted = ProxyTrust.discover(getConfig().getBoolean("trust-local-addresses", true),
                    getConfig().getStringList("trusted-proxies"));
            maximum = getConfig().getInt("max-header-bytes", 4096);
            timeout = getConfig().getLong("header-timeout-millis", 5000L);
            // 107 is the longest v1 line and 65551 the largest v2 header (16 fixed bytes plus a
            // 65535-byte payload), so any valid header fits. The timeout must lie between 100 ms
            // and 60 s.
            if (maximum < 107 || maximum > 65551 || timeout < 100 || timeout > 60000) {
                throw new IllegalArgumentException("Invalid header size or timeout");
            }

            // If a listener is already bound, install now; otherwise retry on the first scheduler
            // tick, where finding nothing again is fatal.
            if (!ListenerDiscovery.find(getServer(), getServer().getPort()).isEmpty()) {
                install();
            } else {
                getServer().getScheduler().runTask(this, new Runnable() {
                    @Override
                    public void run() {
                        install();
                    }
                });
            }
        } catch (Exception exception) {
            fatal(exception);
        }
    }

    private void install() {
        try {
            List<Channel> found = ListenerDiscovery.find(getServer(), getServer().getPort());
            if (found.isEmpty()) {
                throw new IllegalStateException("No bound TCP listener found; this server implementation is unsupported");
            }
            for (final Channel listener : found) {
                // The pipeline change runs on the listener's own event loop, and
                // syncUninterruptibly waits and rethrows any failure, so the Acceptor is in place
                // before install moves on.
                listener.eventLoop().submit(new Runnable() {
                    @Override
                    public void run() {
                        // Finding an Acceptor already installed fails install, and fatal then
                        // shuts the server down.
                        if (listener.pipeline().get(ACCEPTOR) != null) {
                            throw new IllegalStateException("Listener already injected");
                        }
                        // addFirst makes it see each accepted child before the server's own accept
                        // handling, so it can drop the child before it is passed on.
                        listener.pipeline().addFirst(ACCEPTOR, new Acceptor());
                    }
                }).syncUninterruptibly();
                listeners.add(listener);
            }
            getLogger().info("Ready: PROXY v1/v2 installed on " + listeners.size() + " listener(s). "
                    + "Only trusted proxies may connect."
                    + (getConfig().getBoolean("trust-local-addresses", true)
                            ? " Local machine addresses are trusted automatically."
                            : ""));
        } catch (Exception exception) {
            fatal(exception);
        }
    }

    /**
     * Handler on a listener pipeline, where each read message is a newly accepted child channel.
     */
    final class Acceptor extends ChannelInboundHandlerAdapter {
        private Acceptor() {
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
            if (!(message instanceof Channel)) {
                ctx.fireChannelRead(message);
                return;
            }
            final Channel child = (Channel) message;
            // While stopping, or for a child without an IP socket address, the child is closed and
            // never reaches the server.
            if (stopping || !(child.remoteAddress() instanceof InetSocketAddress)) {
                reject(child);
                return;
            }
            InetSocketAddress peer = (InetSocketAddress) child.remoteAddress();
            if (!isTrusted(peer)) {
                warnUntrusted(peer);
                reject(child);
                return;
            }
            // Tracked until closed so onDisable can close trusted connections that are still open.
            pending.add(child);
            child.closeFuture().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    pending.remove(child);
                }
            });
            // The initializer runs when the child is registered. It closes the child if the plugin
            // is stopping or Netty's own PROXY decoder is already in the pipeline; otherwise it
            // adds ProxyDecoder.
            child.pipeline().addLast(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(final Channel channel) {
                    if (stopping) {
                        channel.close();
                        return;
                    }
                    // Netty's HAProxyMessageDecoder is matched by class name; if it is present,
                    // the connection is closed with a warning.
                    for (String name : channel.pipeline().names()) {
                        ChannelHandler handler = channel.pipeline().get(name);
                        if (handler != null && handler.getClass().getName()
                                .equals("io.netty.handler.codec.haproxy.HAProxyMessageDecoder")) {
                            warn(new IllegalStateException("Disable the server's native PROXY protocol option when using RealIP"));
                            channel.close();
                            return;
                        }
                    }
                    ProxyDecoder.AddressWriter writer = new ProxyDecoder.AddressWriter() {
                        @Override
                        public void set(InetSocketAddress source) throws Exception {
                            ConnectionAddress.set(channel, source);
                        }
                    };
                    // addFirst puts the decoder ahead of every other handler, so they receive only
                    // the bytes after the header.
                    channel.pipeline().addFirst("realip_header", new ProxyDecoder(maximum, timeout, writer,
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable cause) {
                                    warn(cause);
                                }
                            }));
                }
            });
            // The accepted child continues down the listener pipeline so the server sets it up as
            // usual.
            ctx.fireChannelRead(message);
        }
    }

    private boolean isTrusted(InetSocketAddress address) {
        return trusted.contains(address.getAddress());
    }

    /**
     * Only a call made at least 10 s after the last logged one may log, and compareAndSet lets
     * just one of several concurrent callers win; the first warning always logs because the stored
     * time starts at 0.
     */
    private void warnUntrusted(InetSocketAddress peer) {
        long now = System.currentTimeMillis();
        long previous = lastUntrustedWarning.get();
        if (now - previous >= 10_000L && lastUntrustedWarning.compareAndSet(previous, now)) {
            getLogger().warning("Received proxy connection from untrusted address " + peer
                    + ". Connection rejected. Check trusted-proxies in plugins/RealIP/config.yml (warnings limited to one per 10 seconds).");
        }
    }

    /**
     * A registered child is closed through its pipeline; one not yet registered is closed forcibly
     * through unsafe().
     */
    private static void reject(Channel channel) {
        if (channel.isRegistered()) {
            channel.close();
        } else {
            channel.unsafe().closeForcibly();
        }
    }

    final void warn(Throwable cause) {
        long now = System.currentTimeMillis();
        long previous = lastWarning.get();
        if (now - previous >= 10_000L && lastWarning.compareAndSet(previous, now)) {
            getLogger().log(Level.WARNING,
                    "Rejected a PROXY connection (warnings limited to one per 10 seconds)", cause);
        }
    }

    private void fatal(Exception exception) {
        getLogger().log(Level.SEVERE,
                "RealIP could not install. Shutting down to avoid accepting clients with incorrect addresses.",
                exception);
        getServer().shutdown();
    }

    @Override
    public void onDisable() {
        // Set first so acceptors and initializers still running reject new children while the rest
        // is torn down.
        stopping = true;
        for (final Channel listener : listeners) {
            // A closed listener has no acceptor left to remove.
            if (!listener.isOpen()) {
                continue;
            }
            listener.eventLoop().submit(new Runnable() {
                @Override
                public void run() {
                    if (listener.pipeline().get(ACCEPTOR) != null) {
                        listener.pipeline().remove(ACCEPTOR);
                    }
                }
            }).syncUninterruptibly();
        }
        // Iterating the concurrent set is allowed while close listeners remove entries from it.
        for (Channel channel : pending) {
            reject(channel);
        }
        pending.clear();
        listeners.clear();
    }
}
