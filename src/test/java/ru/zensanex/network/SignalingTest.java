/*
 * Exercises room signaling and its transports. Rooms are created, found, polled and closed through
 * SignalingClient, first over the configured brokers and then over a Nostr relay, with the MQTT
 * broker list pointed at a port nobody listens on. A hosted session and a joined guest carry bytes
 * between a loopback client and a loopback game socket. Two more tests check reconnection: the
 * MQTT provider survives a failed publish and a broker that drops it, and Nostr providers survive
 * a relay closing their connections. In every case the subscribed topics must come back after
 * reconnecting. The helpers play the broker's side of a raw MQTT connection and hand out free
 * local ports.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.NostrRelay;

class SignalingTest {
    @Test
    void aRoomCreatedOverMqttIsFoundByItsCodeAndAWrongCodeIsNotFound() {
        SignalingClient.CreatedRoom room = SignalingClient.createRoom(25565, 1).join();
        try {
            SignalingClient.RoomInfo found = SignalingClient.findRoom(room.code()).join();
            assertEquals(room.code(), found.code());
            assertEquals(25565, found.gamePort());
            // The version must match the Minecraft version constant, 26.2 here, and the mod
            // version must match what the client reports for itself.
            assertEquals("26.2", found.minecraftVersion());
            assertEquals(SignalingClient.currentModVersion(), found.modVersion());
            // the guest's arrival is the lobby's, not another guest session's
            assertNull(SignalingClient.pollSignal(room.code(), room.token(), "another-guest").join());
            assertEquals("guest_joined", SignalingClient.pollSignal(room.code(), room.token()).join().get("kind").getAsString());
            SignalingClient.leaveRoom(found.code(), found.token()).join();

            // Picks a code that cannot equal the room's own. For example, a room "AK7Q-2XPR" gets
            // "BBBB-BBBB", and any room not starting with A gets "AAAA-AAAA".
            String wrong = room.code().startsWith("A") ? "BBBB-BBBB" : "AAAA-AAAA";
            // join() wraps the lookup failure in a CompletionException, and errorCode reads the
            // signaling error code out of it.
            CompletionException missing = assertThrows(CompletionException.class, () -> SignalingClient.findRoom(wrong).join());
            assertEquals("room_not_found", SignalingClient.errorCode(missing));
        } finally {
            // Closing in finally removes the room from signaling even when an assertion above
            // fails.
            SignalingClient.closeRoom(room.code(), room.token()).join();
        }
    }

    @Test
    void withNoBrokerAnsweringTheRoomIsFoundOverNostr() throws Exception {
        NostrRelay relay = new NostrRelay(freePort());
        relay.start();
        // Saves both properties so the finally block can put them back for later tests.
        String brokers = System.getProperty("zensanex.mqttBrokers");
        String relays = System.getProperty("zensanex.nostrRelays");
        try {
            // freePort returns a port that was just released, so nothing listens there and MQTT
            // cannot connect; signaling must then go through the local Nostr relay.
            System.setProperty("zensanex.mqttBrokers", "127.0.0.1:" + freePort());
            System.setProperty("zensanex.nostrRelays", "ws://127.0.0.1:" + relay.getPort());
            // Gives the relay time to start listening before the room is created.
            Thread.sleep(300L);
            SignalingClient.CreatedRoom room = SignalingClient.createRoom(25566, 1).join();
            SignalingClient.RoomInfo found = SignalingClient.findRoom(room.code()).join();
            assertEquals(25566, found.gamePort());
            SignalingClient.leaveRoom(found.code(), found.token()).join();
            SignalingClient.closeRoom(room.code(), room.token()).join();
        } finally {
            System.setProperty("zensanex.mqttBrokers", brokers);
            System.setProperty("zensanex.nostrRelays", relays);
            relay.stop();
        }
    }

    @Test
    void aHostSessionAndAJoinedGuestCarryBytesBothWays() throws Exception {
        try (ServerSocket game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SignalingClient.CreatedRoom room = SignalingClient.createRoom(game.getLocalPort(), 1).join();
            // The host session targets the game socket's port with the room's ICE servers, and it
            // is started before the guest looks the room up and joins.
            HostWebRtcSession host = new HostWebRtcSession(room.code(), room.token(), game.getLocalPort(), 1,
                    state -> { }, room.iceServers());
            host.start();
            try {
                CompletableFuture<Integer> proxyPort = new CompletableFuture<>();
                // The guest's local proxy port arrives through the callback; the test waits up to
                // 30 seconds for it.
                P2PManager.join(SignalingClient.findRoom(room.code()).join(), proxyPort::complete, state -> { });
                try (Socket client = new Socket(InetAddress.getLoopbackAddress(), proxyPort.get(30, TimeUnit.SECONDS))) {
                    // "ping" is written before the game socket is accepted; accept() then waits
                    // for the host side to open its connection to the game port.
                    client.getOutputStream().write("ping".getBytes());
                    try (Socket server = game.accept()) {
                        assertArrayEquals("ping".getBytes(), server.getInputStream().readNBytes(4));
                        server.getOutputStream().write("pong".getBytes());
                        assertArrayEquals("pong".getBytes(), client.getInputStream().readNBytes(4));
                    }
                }
            } finally {
                // The guest is released and awaited before the host session is closed.
                P2PManager.releaseGuest().join();
                host.close();
            }
        }
    }

    @Test
    void anMqttSubscriberKeepsItsTopicsFromBeforeStartAndThroughAFailedPublish() throws Exception {
        // A random topic per run keeps this test's messages apart from any other traffic on the
        // same broker.
        String topic = "peerless/test/" + UUID.randomUUID();
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttSignalingProvider subscriber = new MqttSignalingProvider(message -> received.add(message.payload()));
        MqttSignalingProvider publisher = new MqttSignalingProvider(message -> { });
        try {
            // a topic subscribed before start is subscribed once the provider starts
            subscriber.subscribe(topic);
            subscriber.start();
            publisher.start();
            publisher.publish(topic, "one");
            assertEquals("one", received.poll(5, TimeUnit.SECONDS));

            // a publish that fails reconnects; the old connection's listener leaves the new connection open
            Field out = MqttSignalingProvider.class.getDeclaredField("out");
            out.setAccessible(true);
            out.set(subscriber, new DataOutputStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    throw new IOException("Connection reset");
                }
            }));
            // This publish hits the broken stream and sets off the reconnect; the half-second
            // sleep gives the new connection time to come up.
            subscriber.publish(topic + "/other", "ignored");
            Thread.sleep(500L);
            publisher.publish(topic, "two");
            // Receiving "two" on the original topic shows the subscription was restored on the new
            // connection.
            assertEquals("two", received.poll(5, TimeUnit.SECONDS));
        } finally {
            subscriber.close();
            publisher.close();
        }
    }

    @Test
    void anMqttConnectionTheBrokerDropsIsMadeAgainWithItsSubscriptions() throws Exception {
        // A plain server socket plays the broker; the helpers below answer its side of the
        // protocol by hand.
        try (ServerSocket broker = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Each accept gives up after 30 seconds with a SocketTimeoutException instead of
            // hanging the test.
            broker.setSoTimeout(30_000);
            MqttSignalingProvider subscriber =
                    new MqttSignalingProvider(List.of("127.0.0.1:" + broker.getLocalPort()), message -> { });
            // start runs on another thread so the test thread is free to accept the connection and
            // answer CONNECT while start is in progress.
            CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
                try {
                    subscriber.start();
                    subscriber.subscribe("room/host");
                } catch (IOException error) {
                    // Rethrown unchecked because the lambda cannot throw IOException; join() then
                    // surfaces it.
                    throw new CompletionException(error);
                }
            });
            try {
                // Closing this socket at the end of the block drops the provider's connection and
                // forces a second connect.
                try (Socket first = acceptMqttClient(broker)) {
                    // Waiting for start and subscribe to finish ensures the SUBSCRIBE packet has
                    // been sent before it is read.
                    started.join();
                    assertEquals("room/host", readSubscribedTopic(first));
                }
                // within a keepalive period the provider connects again and subscribes again
                try (Socket second = acceptMqttClient(broker)) {
                    assertEquals("room/host", readSubscribedTopic(second));
                }
            } finally {
                subscriber.close();
            }
        }
    }

    @Test
    void nostrProvidersThatTheRelayDropsConnectAgainAndKeepTheirSubscription() throws Exception {
        NostrRelay relay = new NostrRelay(freePort());
        relay.start();
        Thread.sleep(300L);
        List<String> relays = List.of("ws://127.0.0.1:" + relay.getPort());
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        NostrSignalingProvider receiver = new NostrSignalingProvider(relays, message -> received.add(message.payload()));
        NostrSignalingProvider sender = new NostrSignalingProvider(relays, message -> { });
        try {
            receiver.start();
            receiver.subscribe("topic");
            sender.start();
            Thread.sleep(300L);
            sender.publish("topic", "", "one");
            assertEquals("one", received.poll(5, TimeUnit.SECONDS));

            // the relay drops both connections
            relay.getConnections().forEach(connection -> connection.close());
            Thread.sleep(1_000L);
            sender.publish("topic", "", "two");
            assertEquals("two", received.poll(5, TimeUnit.SECONDS));
        } finally {
            receiver.close();
            sender.close();
            relay.stop();
        }
    }

    // A stand-in broker's side of a connection: reads CONNECT, accepts it
    private static Socket acceptMqttClient(ServerSocket broker) throws IOException {
        // Reads the fixed header byte, then treats the next byte as the whole remaining length.
        // That holds only for a CONNECT body under 128 bytes. The reply 0x20 0x02 0x00 0x00 is a
        // CONNACK with remaining length 2, no session flags and return code 0, meaning accepted.
        Socket client = broker.accept();
        DataInputStream in = new DataInputStream(client.getInputStream());
        in.readUnsignedByte();
        in.readNBytes(in.readUnsignedByte());
        client.getOutputStream().write(new byte[] {0x20, 0x02, 0x00, 0x00});
        return client;
    }

    /**
     * Expects a SUBSCRIBE fixed header (0x82) and skips a one-byte remaining length and the
     * two-byte packet id. It then reads the length-prefixed UTF-8 topic, leaving the trailing QoS
     * byte unread.
     */
    private static String readSubscribedTopic(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        assertEquals(0x82, in.readUnsignedByte());
        in.readUnsignedByte();
        in.readUnsignedShort();
        return new String(in.readNBytes(in.readUnsignedShort()), StandardCharsets.UTF_8);
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed before returning, so
     * the port is free at that moment, but anything may take it afterwards.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
