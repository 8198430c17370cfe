/*
 * Netty inbound decoder placed first on an accepted connection; it reads one PROXY header and then
 * takes itself out of the pipeline. Bytes accumulate until ProxyHeader.parse returns a result. The
 * source address, when present, goes to the AddressWriter, and the header bytes are skipped. A
 * timer started once the channel is registered closes the connection if no header has completed in
 * time. Any parse or writer error is handed to the failure callback before the channel is closed.
 */
package dev.proxyprotocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class ProxyDecoder extends ByteToMessageDecoder {
    interface AddressWriter {
        void set(InetSocketAddress address) throws Exception;
    }

    private final int maximum;
    private final long timeoutMillis;
    private final AddressWriter writer;
    private final Consumer<Throwable> failure;
    private ScheduledFuture<?> timeout;
    /**
     * Set once a header is consumed or an error occurs; it turns later decode calls into no-ops
     * and stops the timer task from closing the channel.
     */
    private boolean complete;

    ProxyDecoder(int maximum, long timeoutMillis, AddressWriter writer, Consumer<Throwable> failure) {
        this.maximum = maximum;
        this.timeoutMillis = timeoutMillis;
        this.writer = writer;
        this.failure = failure;
    }

    /**
     * The channel may already be registered when the handler is added, and then channelRegistered
     * will not fire again, so the timer is started here instead.
     */
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        if (ctx.channel().isRegistered()) {
            startTimeout(ctx);
        }
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        startTimeout(ctx);
        super.channelRegistered(ctx);
    }

    private void startTimeout(final ChannelHandlerContext ctx) {
        // Keeps the timer from being scheduled twice when both handlerAdded and channelRegistered
        // run; a non-positive timeout disables it.
        if (timeout != null || timeoutMillis <= 0) {
            return;
        }
        timeout = ctx.executor().schedule(new Runnable() {
            @Override
            public void run() {
                if (!complete) {
                    ctx.close();
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (complete) {
            return;
        }

        ProxyHeader header = ProxyHeader.parse(in, maximum);
        // null means the header is still incomplete; ByteToMessageDecoder calls decode again with
        // the grown buffer when more bytes arrive.
        if (header == null) {
            return;
        }
        if (header.source != null) {
            writer.set(header.source);
        }
        in.skipBytes(header.length);
        complete = true;
        cancelTimeout();
        // Removing a ByteToMessageDecoder passes any bytes still buffered after the header to the
        // next handler, so data sent together with the header is kept.
        ctx.pipeline().remove(this);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        cancelTimeout();
        super.channelInactive(ctx);
    }

    /**
     * handlerRemoved is final in ByteToMessageDecoder, so timer cleanup goes in this hook that it
     * calls.
     */
    @Override
    public void handlerRemoved0(ChannelHandlerContext ctx) {
        cancelTimeout();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Errors thrown by decode, such as the IllegalArgumentException from ProxyHeader.parse,
        // arrive here; complete is set first so the pending timer does nothing.
        complete = true;
        cancelTimeout();
        failure.accept(cause);
        ctx.close();
    }

    private void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel(false);
        }
    }
}
