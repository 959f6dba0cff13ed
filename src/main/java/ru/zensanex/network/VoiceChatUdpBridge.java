/*
 * Relays UDP datagrams between a loopback socket and a WebRTC DataChannel, putting one kind byte
 * in front of each message. When the channel opens, the host binds an ephemeral loopback socket
 * and sends a handshake with the voice port and buffer capacity. It then pumps the voice server's
 * replies into the channel and sends incoming datagram frames to that server. The guest waits for
 * the handshake, binds the advertised port on its own loopback and relays between the local client
 * and the channel. The shared closed flag and the nulled socket stop every worker thread.
 */
package ru.zensanex.network;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import ru.zensanex.ZensaNexMod;

/**
 * Tunnels Simple Voice Chat UDP packets over a WebRTC DataChannel.
 *
 * Each UDP datagram travels as one framed DataChannel message. Local sockets are
 * bound only to loopback (127.0.0.1), so nothing is exposed to the network. Failure
 * is fail-soft: if the port is already taken or no voice-chat server is running, gameplay
 * continues without this feature.
 */
final class VoiceChatUdpBridge implements AutoCloseable {
    static final String LABEL = "voicechat";

    /**
     * Kind byte at index 0 of every frame; a datagram frame carries the raw UDP payload from index
     * 1.
     */
    private static final byte KIND_HANDSHAKE = 1;
    private static final byte KIND_DATAGRAM = 2;
    private static final int HEADER_BYTES = 1;
    /**
     * Handshake layout is the kind byte, then the port and then the capacity, each as a 16-bit
     * big-endian value.
     */
    private static final int HANDSHAKE_BYTES = HEADER_BYTES + 4;
    /**
     * When the channel already holds more than 256 KiB unsent, new datagrams from the socket are
     * dropped and counted rather than queued.
     */
    private static final long MAX_BUFFERED_BYTES = 256L * 1024L;
    private static final long HANDSHAKE_TIMEOUT_MS = 5_000L;
    /**
     * Capacity is mtu + 512 clamped to 1024..8192; for example, mtu 1200 gives 1712, mtu 300 gives
     * 1024 and mtu 9000 gives 8192.
     */
    private static final int MIN_CAPACITY = 1024;
    private static final int MAX_CAPACITY = 8192;
    private static final int MTU_HEADROOM = 512;
    /**
     * Port 0 in a handshake means the host has no voice server; guests also use it as their own
     * advertised port.
     */
    private static final int DISABLED_PORT = 0;

    private final RTCDataChannel channel;
    private final boolean host;
    private final InetSocketAddress voiceTarget;
    private final int advertisedPort;
    /**
     * Volatile because the guest overwrites it from the handshake, while a pump thread and
     * handleDatagram read it.
     */
    private volatile int capacity;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * open() can be reached from both the constructor and onStateChange; this flag lets it run
     * only once.
     */
    private final AtomicBoolean opened = new AtomicBoolean();
    private final AtomicLong droppedDatagrams = new AtomicLong();

    private volatile DatagramSocket socket;
    /**
     * Last sender seen by the pump; on the guest, datagrams from the host are delivered to this
     * address.
     */
    private volatile SocketAddress localClient;

    static VoiceChatUdpBridge forHost(RTCDataChannel channel, VoiceChatSupport.Config config, Runnable onClose) {
        if (!config.enabled()) {
            throw new IllegalArgumentException("Voice chat is not enabled: " + config.source());
        }
        return forHost(channel, config.port(), "127.0.0.1", config.mtu(), onClose);
    }

    static VoiceChatUdpBridge forHost(
        RTCDataChannel channel, int voicePort, String voiceTargetHost, int mtu, Runnable onClose
    ) {
        return new VoiceChatUdpBridge(
            channel, true, new InetSocketAddress(voiceTargetHost, voicePort), voicePort, capacity(mtu), onClose
        );
    }

    static VoiceChatUdpBridge forGuest(RTCDataChannel channel, Runnable onClose) {
        // The guest starts with the default MTU capacity until the host's handshake replaces it.
        return new VoiceChatUdpBridge(channel, false, null, DISABLED_PORT, capacity(VoiceChatSupport.DEFAULT_MTU), onClose);
    }

    private VoiceChatUdpBridge(
        RTCDataChannel channel,
        boolean host,
        InetSocketAddress voiceTarget,
        int advertisedPort,
        int capacity,
        Runnable onClose
    ) {
        this.channel = channel;
        this.host = host;
        this.voiceTarget = voiceTarget;
        this.advertisedPort = advertisedPort;
        this.capacity = capacity;
        // A null callback becomes a no-op so close() can run it without a check.
        this.onClose = onClose != null ? onClose : () -> {};

        this.channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onStateChange() {
                RTCDataChannelState state = VoiceChatUdpBridge.this.channel.getState();
                if (state == RTCDataChannelState.OPEN) {
                    open();
                } else if (state == RTCDataChannelState.CLOSED) {
                    close();
                }
            }

            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                // Reading through a duplicate leaves the position of the channel's buffer
                // untouched.
                ByteBuffer source = buffer.data.duplicate();
                byte[] frame = new byte[source.remaining()];
                source.get(frame);
                handleFrame(frame);
            }
        });

        // If the channel was already open before the observer was registered, no OPEN state change
        // would arrive, so open is attempted here.
        if (this.channel.getState() == RTCDataChannelState.OPEN) {
            open();
        }
    }

    boolean isConnected() {
        return socket != null && !closed.get();
    }

    private void open() {
        if (closed.get() || !opened.compareAndSet(false, true)) {
            return;
        }
        if (host) {
            // Port 0 makes the OS pick a free port; the voice server sees this socket as the
            // client and replies to it.
            DatagramSocket local = bind(null, 0);
            if (local == null) {
                close();
                return;
            }
            socket = local;
            // The handshake is sent before pumping starts, so the guest learns the port before
            // datagram frames arrive.
            sendHandshake();
            ZensaNexMod.LOGGER.info(
                "P2P voice chat bridge is forwarding to the voice chat server on {}:{}",
                voiceTarget.getAddress().getHostAddress(),
                voiceTarget.getPort()
            );
            pumpSocketToDataChannel();
        } else {
            scheduleHandshakeTimeout();
        }
    }

    private void scheduleHandshakeTimeout() {
        P2PThreads.start("zensanex-voice-handshake", () -> {
            // An interrupted sleep ends the check without closing the bridge.
            if (!sleep(HANDSHAKE_TIMEOUT_MS) || closed.get()) {
                return;
            }
            // Only handleHandshake sets the guest socket, so null here means no usable handshake
            // arrived.
            if (socket == null) {
                ZensaNexMod.LOGGER.info(
                    "Host did not advertise a voice chat port within {}s; keeping the P2P tunnel without voice chat",
                    HANDSHAKE_TIMEOUT_MS / 1_000L
                );
                close();
            }
        });
    }

    private void sendHandshake() {
        byte[] frame = new byte[HANDSHAKE_BYTES];
        frame[0] = KIND_HANDSHAKE;
        writeShort(frame, 1, advertisedPort);
        // Capacity is at most 8192, so it fits the 16-bit field.
        writeShort(frame, 3, capacity);
        send(frame);
    }

    private void handleFrame(byte[] frame) {
        if (closed.get() || frame.length == 0) {
            return;
        }
        switch (frame[0]) {
            case KIND_HANDSHAKE -> handleHandshake(frame);
            case KIND_DATAGRAM -> handleDatagram(frame);
            default -> ZensaNexMod.LOGGER.debug("Ignoring unknown voice chat frame from the peer");
        }
    }

    private void handleHandshake(byte[] frame) {
        // Only a guest handles handshakes; short frames and any handshake after the socket is
        // bound are ignored.
        if (host || frame.length < HANDSHAKE_BYTES || socket != null) {
            return;
        }
        int port = readShort(frame, 1);
        capacity = readShort(frame, 3);
        if (port == DISABLED_PORT || port > 0xffff) {
            ZensaNexMod.LOGGER.info("The host has no Simple Voice Chat server running; voice chat stays off");
            close();
            return;
        }
        // The guest binds the same port number the host advertised, on its own loopback address.
        DatagramSocket local = bind(InetAddress.getLoopbackAddress(), port);
        if (local == null) {
            close();
            return;
        }
        socket = local;
        // If close() ran between bind and this assignment, it will not run again, so the new
        // socket is closed here.
        if (closed.get()) {
            local.close();
            return;
        }
        ZensaNexMod.LOGGER.info(
            "P2P voice chat is tunnelled through 127.0.0.1:{} (nothing is exposed to the network)",
            port
        );
        pumpSocketToDataChannel();
    }

    private void handleDatagram(byte[] frame) {
        DatagramSocket local = socket;
        if (local == null) {
            countDrop();
            return;
        }

        // The payload is cut to capacity; a 2000-byte frame with capacity 1712 sends bytes 1
        // through 1712. A frame holding only the kind byte gives 0 and is skipped without counting
        // a drop.
        int payloadBytes = Math.min(frame.length - HEADER_BYTES, capacity);
        if (payloadBytes <= 0) {
            return;
        }
        // The host always sends to the voice server. The guest drops the frame until its local
        // client has sent at least one datagram.
        InetSocketAddress destination = host ? voiceTarget : asInetSocketAddress(localClient);
        if (destination == null) {
            countDrop();
            return;
        }
        try {
            local.send(new DatagramPacket(frame, HEADER_BYTES, payloadBytes, destination));
        } catch (IOException error) {
            if (!closed.get()) {
                ZensaNexMod.LOGGER.warn("Could not forward a voice chat datagram", error);
            }
        }
    }

    private void pumpSocketToDataChannel() {
        P2PThreads.start("zensanex-voice-" + (host ? "host" : "guest"), () -> {
            // The buffer is reused for every receive; datagrams longer than it are truncated by
            // DatagramSocket.
            byte[] buffer = new byte[capacity];
            while (!closed.get()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                DatagramSocket local = socket;
                if (local == null) {
                    break;
                }
                try {
                    local.receive(packet);
                } catch (SocketException error) {
                    break;
                } catch (IOException error) {
                    if (!closed.get()) {
                        ZensaNexMod.LOGGER.warn("Voice chat UDP socket failed; closing the voice chat tunnel", error);
                    }
                    close();
                    break;
                }
                if (packet.getLength() <= 0) {
                    continue;
                }
                // The sender is remembered so that frames from the peer can be delivered back to
                // it.
                localClient = packet.getSocketAddress();
                if (channel.getBufferedAmount() > MAX_BUFFERED_BYTES) {
                    countDrop();
                    continue;
                }
                byte[] frame = new byte[HEADER_BYTES + packet.getLength()];
                frame[0] = KIND_DATAGRAM;
                // The bytes are copied out because the next receive overwrites the shared buffer.
                System.arraycopy(packet.getData(), packet.getOffset(), frame, HEADER_BYTES, packet.getLength());
                send(frame);
            }
        });
    }

    private void send(byte[] frame) {
        if (closed.get() || channel.getState() != RTCDataChannelState.OPEN) {
            return;
        }
        try {
            // The true flag marks the message as binary.
            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(frame), true));
        } catch (Exception error) {
            if (!closed.get()) {
                ZensaNexMod.LOGGER.debug("Could not send a voice chat frame", error);
            }
        }
    }

    private DatagramSocket bind(InetAddress address, int port) {
        try {
            DatagramSocket local = new DatagramSocket(null);
            // Reuse is disabled so that a port already in use makes the bind fail rather than be
            // shared.
            local.setReuseAddress(false);
            local.bind(new InetSocketAddress(address == null
                ? InetAddress.getLoopbackAddress()
                : address, port));
            return local;
        } catch (IOException error) {
            ZensaNexMod.LOGGER.warn(
                "Could not bind the voice chat tunnel to 127.0.0.1:{} — another program already uses that UDP port. "
                    + "Voice chat is off for this session; gameplay is unaffected. Details: {}",
                port, error.toString()
            );
            return null;
        }
    }

    private void countDrop() {
        droppedDatagrams.incrementAndGet();
    }

    private static InetSocketAddress asInetSocketAddress(SocketAddress address) {
        // An unresolved address has no IP to send to, so it is treated as no destination.
        if (address instanceof InetSocketAddress inet && !inet.isUnresolved()) {
            return inet;
        }
        return null;
    }

    private static int capacity(int mtu) {
        return Math.max(MIN_CAPACITY, Math.min(MAX_CAPACITY, mtu + MTU_HEADROOM));
    }

    private static void writeShort(byte[] target, int offset, int value) {
        target[offset] = (byte) ((value >> 8) & 0xff);
        target[offset + 1] = (byte) (value & 0xff);
    }

    private static int readShort(byte[] source, int offset) {
        // Inverse of writeShort; the result is unsigned, 0..65535.
        return ((source[offset] & 0xff) << 8) | (source[offset + 1] & 0xff);
    }

    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the thread's caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void close() {
        // close() can be called from the observer, pump and timeout threads; the compare-and-set
        // lets only the first call do the work.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        DatagramSocket local = socket;
        // Clearing the field first makes pump loops and handleDatagram see null and stop using the
        // socket.
        socket = null;
        if (local != null) {
            local.close();
        }
        try {
            // Closing the channel may report CLOSED to the observer; that call returns at the
            // compare-and-set above.
            channel.close();
        } catch (Exception ignored) {
        }
        long dropped = droppedDatagrams.get();
        if (dropped > 0L) {
            ZensaNexMod.LOGGER.info("Voice chat tunnel closed after dropping {} datagrams under backpressure", dropped);
        }
        try {
            // Errors from the callback are logged so that they do not propagate out of close().
            onClose.run();
        } catch (Exception error) {
            ZensaNexMod.LOGGER.warn("Error running VoiceChatUdpBridge onClose callback", error);
        }
    }
}
