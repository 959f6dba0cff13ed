/*
 * Carries bytes between one local TCP connection and a relay WebSocket. connect opens the
 * WebSocket and sends the ticket. The Listener's "paired" text runs paired(), which starts a
 * daemon thread. That thread gets the game socket, completes the tcp future with it, then sends
 * what the game writes as binary frames. Binary frames from the relay are written to that socket
 * once the future holds it. The closed flag and the tcp future are shared across these threads:
 * end() releases everything and runs onClosed once, while close() releases without running
 * onClosed.
 */
package ru.zensanex.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Carries Minecraft's TCP stream over a WebSocket to the WSS relay. The
 * connection presents its ticket as the first text message; the relay answers
 * "paired" once the room's other side is there and then forwards binary
 * frames both ways. Once paired, the host side connects to the game port and
 * the guest side listens on loopback and hands that port to the game.
 */
final class RelayTcpBridge implements AutoCloseable {
    /**
     * Used for both the HTTP client and the WebSocket handshake; the connect step waits at most 6
     * + 2 = 8 seconds in all.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(6);
    private static final Pattern URL_TICKET = Pattern.compile("[?&]ticket=([^&]+)");

    /**
     * True dials the game's port on loopback; false opens a loopback listener for the local game
     * client to join.
     */
    private final boolean host;
    private final int gamePort;
    private final IntConsumer guestReady;
    private final Runnable onPaired;
    private final Runnable onClosed;
    /**
     * Lets exactly one of end() and close() run release(). It also lets the guest thread drop a
     * listener it opened after the bridge closed.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Completed with the game socket by the paired thread, or exceptionally by release(). onBinary
     * blocks on it, and isWaiting reads whether it is done.
     */
    private final CompletableFuture<Socket> tcp = new CompletableFuture<>();
    /**
     * Volatile because these are set on one thread and read by listener callbacks and release() on
     * others.
     */
    private volatile WebSocket webSocket;
    private volatile ServerSocket guestListener;

    private RelayTcpBridge(boolean host, int gamePort, IntConsumer guestReady, Runnable onPaired, Runnable onClosed) {
        this.host = host;
        this.gamePort = gamePort;
        this.guestReady = guestReady;
        this.onPaired = onPaired;
        this.onClosed = onClosed;
    }

    /** The room-level listener: its ticket is the one the relay URL carries. */
    static RelayTcpBridge forHost(String relayUrl, int gamePort, Runnable onPaired, Runnable onClosed) throws IOException {
        Matcher ticket = URL_TICKET.matcher(relayUrl);
        return forHost(relayUrl, ticket.find() ? ticket.group(1) : "", gamePort, onPaired, onClosed);
    }

    static RelayTcpBridge forHost(String relayUrl, String ticket, int gamePort, Runnable onPaired, Runnable onClosed) throws IOException {
        // A host bridge has no guestReady callback.
        return new RelayTcpBridge(true, gamePort, null, onPaired, onClosed).connect(relayUrl, ticket);
    }

    static RelayTcpBridge forGuest(String relayUrl, String ticket, IntConsumer guestReady, Runnable onPaired, Runnable onClosed) throws IOException {
        // A guest never dials the game, so its port is unused and set to -1.
        return new RelayTcpBridge(false, -1, guestReady, onPaired, onClosed).connect(relayUrl, ticket);
    }

    private RelayTcpBridge connect(String relayUrl, String ticket) throws IOException {
        try {
            // Assigned before the ticket is sent, so a failure after the handshake still lets
            // release() abort the socket.
            webSocket = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build()
                    .newWebSocketBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .buildAsync(URI.create(relayUrl), new Listener())
                    .get(CONNECT_TIMEOUT.toSeconds() + 2, TimeUnit.SECONDS);
            // Waits until the ticket has gone out, because the relay reads it as the first text
            // message.
            webSocket.sendText(ticket, true).join();
            return this;
        } catch (Exception error) {
            // Uses close() rather than end(), so onClosed does not run for a bridge that never
            // connected; the caller gets the IOException instead.
            close();
            throw new IOException("Could not reach the Peerless relay", error);
        }
    }

    /** Whether the bridge still waits for the relay to pair it: not paired, not closed. */
    boolean isWaiting() {
        // release() completes the future exceptionally, so a closed bridge also counts as not
        // waiting.
        return !tcp.isDone();
    }

    private void paired() {
        onPaired.run();
        // The connect or accept and the read loop block, so they run on their own thread while the
        // listener callback returns.
        P2PThreads.start("zensanex-relay-" + (host ? "host" : "guest"), () -> {
            try {
                Socket socket;
                if (host) {
                    socket = new Socket(InetAddress.getLoopbackAddress(), gamePort);
                } else {
                    // Port 0 lets the OS pick a free port; a backlog of 1 is enough for the single
                    // game connection.
                    guestListener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    // release() may have run before guestListener was set and so missed it;
                    // checking again here closes that listener and reports no port.
                    if (closed.get()) {
                        guestListener.close();
                        return;
                    }
                    // accept() blocks until the game connects; release() closing the listener
                    // makes it throw.
                    guestReady.accept(guestListener.getLocalPort());
                    socket = guestListener.accept();
                }
                socket.setTcpNoDelay(true);
                // complete fails if release() already finished the future exceptionally, which
                // means release() never saw this socket, so it is closed here.
                if (!tcp.complete(socket)) {
                    socket.close();
                }
                P2PDiagnostics.bridgeOpened();
                try (InputStream in = socket.getInputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        // join() waits for each send to finish before the next read reuses the
                        // buffer that the wrapped ByteBuffer shares.
                        webSocket.sendBinary(ByteBuffer.wrap(buffer, 0, read), true).join();
                        P2PDiagnostics.sent(read, 0L);
                    }
                } finally {
                    P2PDiagnostics.bridgeClosed();
                }
            } catch (Exception error) {
                // the game connection or the relay ended
            }
            // Reached when the game closes its stream (read returns -1) or either side fails.
            end();
        });
    }

    private final class Listener implements WebSocket.Listener {
        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            if ("paired".contentEquals(data)) {
                paired();
            }
            // Asks for the next message; without this call the WebSocket delivers no further
            // messages.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            try {
                // Copies the bytes out, since the buffer may be reused after the callback returns.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                // Waits for the game connection; the relay holds the rest until then.
                tcp.join().getOutputStream().write(bytes);
                P2PDiagnostics.received(bytes.length);
            } catch (Exception error) {
                // A failed write ends the bridge. This covers a closed game socket and a tcp
                // future that release() completed exceptionally.
                end();
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            end();
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            end();
        }
    }

    // Either side ending runs onClosed once; a close() by the owner does not.
    private void end() {
        // The first of end() and close() to flip the flag wins, so onClosed runs at most once.
        if (closed.compareAndSet(false, true)) {
            release();
            onClosed.run();
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            release();
        }
    }

    private void release() {
        // Has no effect if a socket is already set; otherwise it wakes any onBinary blocked on
        // join() with an exception.
        tcp.completeExceptionally(new IOException("Relay bridge closed"));
        Socket socket = tcp.isCompletedExceptionally() ? null : tcp.join();
        for (AutoCloseable resource : new AutoCloseable[] {socket, guestListener}) {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (webSocket != null) {
            // abort() drops the WebSocket immediately, without a closing handshake.
            webSocket.abort();
        }
    }
}
