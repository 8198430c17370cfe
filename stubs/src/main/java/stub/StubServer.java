// Stand-in for a Minecraft server (Bukkit/Paper), only what RealIP needs to run: a Netty listener whose
// "packet_handler" stands for the game connection, plugin loading from plugins/, a main-loop scheduler, shutdown.
package stub;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StubServer implements Server, BukkitScheduler {
    private final List<ChannelFuture> listeners = Collections.synchronizedList(new ArrayList<ChannelFuture>());
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private final EventLoopGroup boss = new NioEventLoopGroup(1);
    private final EventLoopGroup workers = new NioEventLoopGroup();
    private final File folder;
    private final int port;
    private boolean running = true;

    public static void main(String[] args) throws Exception {
        final StubServer server = new StubServer(new File("."), args.length > 0 ? Integer.parseInt(args[0]) : 25565);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().equals("stop")) {
                        server.shutdown();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        console.setDaemon(true);
        console.start();
        server.run();
    }

    // Binds the listener on all addresses of the port, before any plugin is enabled.
    public StubServer(File folder, int port) throws InterruptedException {
        this.folder = folder;
        this.port = port;
        listeners.add(new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        // Frames here are newline-ended text lines of at most 256 bytes, while a
                        // Minecraft server reads length-prefixed binary packets.
                        channel.pipeline().addLast(new LineBasedFrameDecoder(256),
                                new StringDecoder(StandardCharsets.UTF_8));
                        channel.pipeline().addLast("packet_handler", new Connection());
                    }
                }).bind(port).sync());
        System.out.println("Listening on port " + port);
    }

    // Loads a plugin from a jar or a classes folder by its plugin.yml, hands it what it needs and enables it.
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        // Only name and main are read from plugin.yml, whereas Bukkit also requires a version.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).newInstance();
        plugin.initialize(this, new File(folder, "plugins/" + name), Logger.getLogger(name));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    // The main loop: runs queued tasks in order until the server stops.
    public void run() throws InterruptedException {
        while (running) {
            tasks.take().run();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored, whereas Bukkit rejects a null or disabled plugin.
        tasks.add(task);
        // The returned task has no members, unlike Bukkit's, which has an id and can be cancelled.
        return new BukkitTask() {
        };
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void shutdown() {
        tasks.add(() -> {
            if (!running) {
                return;
            }
            running = false;
            for (JavaPlugin plugin : plugins) {
                plugin.onDisable();
            }
            for (ChannelFuture listener : listeners) {
                listener.channel().close().syncUninterruptibly();
            }
            boss.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            workers.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            System.out.println("Stopped");
        });
    }

    // Stands for the game connection: it keeps the client's address, as Minecraft's connection does.
    static final class Connection extends SimpleChannelInboundHandler<String> {
        private SocketAddress address;

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            address = ctx.channel().remoteAddress();
            super.channelActive(ctx);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String name) {
            String line = name.trim() + " logged in from " + address;
            System.out.println(line);
            ctx.writeAndFlush(Unpooled.copiedBuffer(line + "\n", StandardCharsets.UTF_8));
        }
    }
}
