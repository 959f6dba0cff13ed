/*
 * Connects to one of a list of MQTT brokers over a plain TCP socket and speaks enough of protocol
 * 3.1.1 by hand to send CONNECT, SUBSCRIBE, QoS 0 PUBLISH, PINGREQ and DISCONNECT packets, and to
 * read CONNACK and incoming PUBLISH packets. start tries the brokers in turn, then launches a
 * listener thread that hands each received publish to the callback as topic and UTF-8 text, and a
 * pinger thread that sends a keepalive every 20 seconds. The socket and its streams are shared
 * state guarded by the instance monitor. When a write or the pinger finds them gone, reconnect
 * moves to the next broker and resends every remembered subscription. start must run before
 * publish, and close clears the running flag that both thread loops check.
 */
package ru.zensanex.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import ru.zensanex.ZensaNexMod;

/**
 * Minimal MQTT signaling transport using raw Java socket primitives.
 */
public final class MqttSignalingProvider implements AutoCloseable {
    /**
     * Used when no list is passed or the list is empty; entries are host:port, and an entry
     * without a colon gets port 1883.
     */
    private static final List<String> DEFAULT_BROKERS = List.of(
            "broker.emqx.io:1883",
            "broker.hivemq.com:1883",
            "test.mosquitto.org:1883"
    );
    
    /**
     * Bounds only the TCP connect; the CONNACK wait has its own 3-second read timeout in
     * connectToBroker.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * Fixed-header first bytes: the high nibble is the packet type and the low nibble its flags,
     * so SUBSCRIBE carries the 0x2 flag bits and PUBLISH 0x30 means QoS 0 with no retain or
     * duplicate flag.
     */
    private static final byte PKT_CONNECT = 0x10;
    private static final byte PKT_CONNACK = 0x20;
    private static final byte PKT_PUBLISH = 0x30;
    private static final byte PKT_SUBSCRIBE = (byte) 0x82;
    private static final byte PKT_SUBACK = (byte) 0x90;
    private static final byte PKT_PINGREQ = (byte) 0xC0;
    private static final byte PKT_PINGRESP = (byte) 0xD0;
    private static final byte PKT_DISCONNECT = (byte) 0xE0;

    /**
     * Never null or empty after construction, because the constructor substitutes the defaults.
     */
    private final List<String> brokers;
    private final Consumer<MqttMessage> onMessage;
    /**
     * Set by start once a broker accepts and cleared by close; the listener and pinger loops run
     * only while it is true, and subscribe and publish check it before sending.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final String clientId;
    /**
     * Holds every topic ever passed to subscribe, even while disconnected, so that start and
     * reconnect can send them again; topics are never removed.
     */
    private final Set<String> subscribedTopics = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * The current connection, replaced on each connect and set to null along with both streams by
     * cleanupSocket; listener threads compare it with the socket they were started for to tell
     * when they are stale.
     */
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    private Thread listenerThread;
    private Thread pingerThread;
    /**
     * Index into brokers of the last broker connected to; start resumes from it, and reconnect
     * begins one past it.
     */
    private int currentBrokerIndex = 0;

    public record MqttMessage(String topic, String payload) {}

    public MqttSignalingProvider(Consumer<MqttMessage> onMessage) {
        // The system property is split on commas with no trimming, so any spaces around the commas
        // stay part of the host names.
        this(System.getProperty("zensanex.mqttBrokers") == null ? DEFAULT_BROKERS : List.of(System.getProperty("zensanex.mqttBrokers").split(",")), onMessage);
    }

    public MqttSignalingProvider(List<String> brokers, Consumer<MqttMessage> onMessage) {
        this.brokers = (brokers == null || brokers.isEmpty()) ? DEFAULT_BROKERS : brokers;
        this.onMessage = onMessage;
        // A random 16-hex-character suffix gives each instance its own client id, 25 characters in
        // all.
        this.clientId = "peerless-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public synchronized void start() throws IOException {
        // A second start while already connected does nothing.
        if (running.get()) return;

        IOException lastError = null;
        for (int i = 0; i < brokers.size(); i++) {
            // Tries each broker once, beginning with the last one used: with three brokers and
            // index 1, the order is 1, 2, 0.
            String endpoint = brokers.get((currentBrokerIndex + i) % brokers.size());
            try {
                connectToBroker(endpoint);
                currentBrokerIndex = (currentBrokerIndex + i) % brokers.size();
                // running must be true before the resend loop, because subscribe only writes a
                // packet while running; it must also be true before the threads start, or their
                // loops exit at once.
                running.set(true);
                for (String topic : subscribedTopics) {
                    subscribe(topic);
                }
                
                startListenerThread();
                startPingerThread();
                return;
            } catch (IOException err) {
                lastError = err;
                running.set(false);
                // Resets running and drops the socket so that a broker which accepted but then
                // failed on a subscribe write leaves no half-open state before the next broker is
                // tried.
                cleanupSocket();
            }
        }
        // The error from the last broker tried becomes the cause.
        throw new IOException("Failed to connect to any MQTT broker: " + brokers, lastError);
    }

    private void connectToBroker(String endpoint) throws IOException {
        // A port that is not a number makes parseInt throw NumberFormatException, which is not an
        // IOException.
        String host = endpoint;
        int port = 1883;
        int colon = endpoint.indexOf(':');
        if (colon != -1) {
            host = endpoint.substring(0, colon);
            port = Integer.parseInt(endpoint.substring(colon + 1));
        }

        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        // Disables Nagle's algorithm so that small signaling packets go out without delay.
        socket.setTcpNoDelay(true);

        in = new DataInputStream(socket.getInputStream());
        // The streams go into the fields straight away, because sendPacket writes through out.
        out = new DataOutputStream(socket.getOutputStream());

        // Send MQTT CONNECT packet (Protocol v3.1.1, Clean Session = true)
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(body);
        
        writeMqttString(bodyOut, "MQTT"); // Protocol Name
        bodyOut.writeByte(0x04);          // Protocol Level (v3.1.1)
        bodyOut.writeByte(0x02);          // Connect Flags (Clean Session = 1)
        // The pinger's 20-second interval stays well inside this keep-alive window.
        bodyOut.writeShort(60);           // Keep Alive (60 seconds)
        writeMqttString(bodyOut, clientId); // Client ID
        bodyOut.flush();

        byte[] bodyBytes = body.toByteArray();
        // sendPacket prefixes this body with the type byte and the variable-length remaining
        // length.
        sendPacket(PKT_CONNECT, bodyBytes);

        // Read CONNACK response
        socket.setSoTimeout(3000);
        // Only the high nibble is compared, so any flag bits in the reply's low nibble are
        // ignored.
        byte header = in.readByte();
        if ((header & 0xF0) != (PKT_CONNACK & 0xFF)) {
            throw new IOException("Expected CONNACK (0x20) but received: " + Integer.toHexString(header & 0xFF));
        }

        int remLen = readRemainingLength(in);
        // The second CONNACK body byte is the return code; anything but zero, or a body shorter
        // than two bytes, counts as a refusal and is reported with that code or with -1.
        byte[] connackBytes = in.readNBytes(remLen);
        if (connackBytes.length < 2 || connackBytes[1] != 0) {
            throw new IOException("MQTT broker rejected connection, returnCode=" + 
                (connackBytes.length >= 2 ? connackBytes[1] : -1));
        }

        // Restore blocking read timeout
        socket.setSoTimeout(0);
    }

    /**
     * Subscribes to the given topic.
     */
    public synchronized void subscribe(String topic) throws IOException {
        // The topic is stored first, so it is sent again after any later reconnect even if this
        // call sends nothing.
        subscribedTopics.add(topic);
        // Writes only while connected; before start the topic is just stored, and start sends it.
        if (running.get() && out != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream bodyOut = new DataOutputStream(body);
            // Every SUBSCRIBE uses packet identifier 1. The SUBACK reply is not awaited, and the
            // listener skips it because it dispatches only PUBLISH packets.
            bodyOut.writeShort(1); // Packet Identifier
            writeMqttString(bodyOut, topic);
            bodyOut.writeByte(0x00); // QoS 0
            bodyOut.flush();
            sendPacket(PKT_SUBSCRIBE, body.toByteArray());
        } else if (running.get()) {
            reconnect();
        }
    }

    /**
     * Publishes the given payload to the topic.
     */
    public synchronized void publish(String topic, String payload) throws IOException {
        // Unlike subscribe, publishing before start or after close is an error.
        if (!running.get()) throw new IOException("MQTT provider not running");
        if (out == null || socket == null || socket.isClosed()) {
            reconnect();
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(body);
        
        writeMqttString(bodyOut, topic);
        
        // The payload follows the topic with no length prefix and no packet identifier, as QoS 0
        // requires; its size is implied by the remaining length.
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        bodyOut.write(payloadBytes);
        bodyOut.flush();

        // A failed write triggers one reconnect and one resend of the same bytes; if that also
        // fails, the exception reaches the caller.
        try {
            sendPacket(PKT_PUBLISH, body.toByteArray());
        } catch (IOException e) {
            ZensaNexMod.LOGGER.debug("MQTT publish failed; attempting reconnect", e);
            reconnect();
            sendPacket(PKT_PUBLISH, body.toByteArray());
        }
    }

    private synchronized void reconnect() throws IOException {
        // Dropping the old socket first ends its listener, which exits once the field no longer
        // holds its own socket; that listener's cleanup then leaves the new socket alone.
        cleanupSocket();
        IOException lastError = null;
        for (int i = 0; i < brokers.size(); i++) {
            // Advances before trying, so the broker that just failed is tried last: with three
            // brokers and index 0, the order is 1, 2, 0.
            currentBrokerIndex = (currentBrokerIndex + 1) % brokers.size();
            String endpoint = brokers.get(currentBrokerIndex);
            try {
                connectToBroker(endpoint);
                // Only a new listener is started; the pinger from start keeps running and uses
                // whatever socket is current.
                startListenerThread();
                
                // Resubscribe to topics
                for (String topic : subscribedTopics) {
                    // Same SUBSCRIBE body as in subscribe: packet identifier 1, then the topic,
                    // then QoS 0.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    DataOutputStream bodyOut = new DataOutputStream(body);
                    bodyOut.writeShort(1);
                    writeMqttString(bodyOut, topic);
                    bodyOut.writeByte(0x00);
                    bodyOut.flush();
                    sendPacket(PKT_SUBSCRIBE, body.toByteArray());
                }
                return;
            } catch (IOException e) {
                lastError = e;
                cleanupSocket();
            }
        }
        throw new IOException("Failed to reconnect to any MQTT broker: " + brokers, lastError);
    }

    private synchronized void sendPacket(byte packetType, byte[] payload) throws IOException {
        // cleanupSocket nulls out, so writes after a disconnect fail here with an IOException,
        // which publish answers with a reconnect.
        if (out == null) throw new IOException("MQTT socket output stream is closed");
        out.writeByte(packetType);
        // Synchronized so that the parts of one packet are never interleaved with another thread's
        // packet on the stream.
        writeRemainingLength(out, payload.length);
        out.write(payload);
        out.flush();
    }

    private void startListenerThread() {
        // The socket and stream are captured so that this thread keeps reading its own connection
        // even after reconnect replaces the fields; it reads outside the lock.
        Socket ownSocket = socket;
        DataInputStream ownIn = in;
        listenerThread = new Thread(() -> {
            try {
                // Stops on close, when a newer socket has replaced this one, or when this socket
                // is closed.
                while (running.get() && socket == ownSocket && !ownSocket.isClosed()) {
                    int headerByte = ownIn.read();
                    if (headerByte == -1) break;
                    
                    byte header = (byte) headerByte;
                    int length = readRemainingLength(ownIn);
                    // The whole body is read even for ignored types such as SUBACK and PINGRESP,
                    // so that reading stays aligned on packet boundaries.
                    byte[] payload = ownIn.readNBytes(length);

                    int type = header & 0xF0;
                    if (type == (PKT_PUBLISH & 0xFF)) {
                        handlePublish(payload);
                    }
                }
            } catch (EOFException | SocketTimeoutException e) {
                // Expected closures
            } catch (Throwable e) {
                // Errors are logged only while running, so failures caused by close shutting the
                // socket stay quiet.
                if (running.get()) {
                    ZensaNexMod.LOGGER.debug("MQTT listener encountered error", e);
                }
            } finally {
                synchronized (MqttSignalingProvider.this) {
                    // Cleans up only if no reconnect has installed a newer socket meanwhile, so
                    // the live connection is not closed; the listener does not reconnect itself,
                    // and the pinger or the next publish finds the null streams.
                    if (socket == ownSocket) {
                        cleanupSocket();
                    }
                }
            }
        }, "Peerless-MQTT-Listener");
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    private void startPingerThread() {
        pingerThread = new Thread(() -> {
            while (running.get()) {
                try {
                    Thread.sleep(20000); // Every 20 seconds
                    synchronized (MqttSignalingProvider.this) {
                        // A null stream while running means the listener has dropped the
                        // connection; throwing passes control to the catch below, which
                        // reconnects.
                        if (running.get() && out == null) {
                            throw new IOException("MQTT connection lost");
                        }
                        if (running.get() && out != null && socket != null && !socket.isClosed()) {
                            // PINGREQ is two bytes: the type and a zero remaining length; the
                            // listener reads the reply and discards it.
                            out.writeByte(PKT_PINGREQ);
                            out.writeByte(0x00);
                            out.flush();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Throwable e) {
                    if (running.get()) {
                        ZensaNexMod.LOGGER.debug("MQTT keepalive ping failed; triggering reconnect", e);
                        try {
                            // Reconnect failures are ignored, and the loop tries again after the
                            // next 20-second sleep.
                            synchronized (MqttSignalingProvider.this) {
                                reconnect();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }, "Peerless-MQTT-Pinger");
        pingerThread.setDaemon(true);
        pingerThread.start();
    }

    /**
     * Decodes a PUBLISH body as a two-byte big-endian topic length, the topic, then the rest as
     * payload, reading no packet identifier because subscriptions ask for QoS 0. Bodies too short
     * for the stated topic are dropped. For example, bytes 00 03 'a' 'b' 'c' 'h' 'i' give topic
     * "abc" and payload "hi".
     */
    private void handlePublish(byte[] data) {
        if (data.length < 2) return;
        int topicLen = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (data.length < 2 + topicLen) return;

        String topic = new String(data, 2, topicLen, StandardCharsets.UTF_8);
        int payloadOffset = 2 + topicLen;
        String payload = new String(data, payloadOffset, data.length - payloadOffset, StandardCharsets.UTF_8);

        if (onMessage != null) {
            try {
                onMessage.accept(new MqttMessage(topic, payload));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * MQTT strings are a two-byte big-endian length followed by the UTF-8 bytes.
     */
    private static void writeMqttString(DataOutputStream dos, String str) throws IOException {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        dos.writeShort(bytes.length);
        dos.write(bytes);
    }

    /**
     * Encodes 7 bits per byte, lowest group first, with the top bit marking that another byte
     * follows: 321 becomes 0xC1 (65 with the continuation bit set) and then 0x02.
     */
    private static void writeRemainingLength(DataOutputStream dos, int length) throws IOException {
        do {
            byte encodedByte = (byte) (length % 128);
            length /= 128;
            if (length > 0) encodedByte = (byte) (encodedByte | 0x80);
            dos.writeByte(encodedByte);
        } while (length > 0);
    }

    /**
     * Reverses writeRemainingLength: 0xC1 0x02 gives 65 + 2 * 128 = 321.
     */
    private static int readRemainingLength(DataInputStream dis) throws IOException {
        int multiplier = 1;
        int value = 0;
        int digit;
        do {
            digit = dis.readByte() & 0xFF;
            value += (digit & 127) * multiplier;
            multiplier *= 128;
            // After the fourth byte the multiplier reaches 128 to the fourth power, so a
            // continuation bit there is rejected; this allows at most four bytes and values up to
            // 268,435,455.
            if (multiplier > 128 * 128 * 128 && (digit & 128) != 0) {
                throw new IOException("Malformed MQTT remaining length");
            }
        } while ((digit & 128) != 0);
        return value;
    }

    @Override
    public synchronized void close() {
        // Cleared first so that the thread loops end and the listener does not log the error from
        // the closing socket.
        running.set(false);
        if (out != null) {
            try {
                // DISCONNECT is sent as best effort; any failure is ignored and the socket is
                // closed anyway.
                out.writeByte(PKT_DISCONNECT);
                out.writeByte(0x00);
                out.flush();
            } catch (Throwable ignored) {
            }
        }
        cleanupSocket();
    }

    /**
     * Can run repeatedly; it leaves socket, in and out all null, which subscribe, publish,
     * sendPacket and the pinger read as disconnected.
     */
    private synchronized void cleanupSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
            socket = null;
        }
        in = null;
        out = null;
    }
}
