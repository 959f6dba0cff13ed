package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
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
            assertEquals("26.2", found.minecraftVersion());
            assertEquals(SignalingClient.currentModVersion(), found.modVersion());
            // the guest's arrival is the lobby's, not another guest session's
            assertNull(SignalingClient.pollSignal(room.code(), room.token(), "another-guest").join());
            assertEquals("guest_joined", SignalingClient.pollSignal(room.code(), room.token()).join().get("kind").getAsString());
            SignalingClient.leaveRoom(found.code(), found.token()).join();

            String wrong = room.code().startsWith("A") ? "BBBB-BBBB" : "AAAA-AAAA";
            CompletionException missing = assertThrows(CompletionException.class, () -> SignalingClient.findRoom(wrong).join());
            assertEquals("room_not_found", SignalingClient.errorCode(missing));
        } finally {
            SignalingClient.closeRoom(room.code(), room.token()).join();
        }
    }

    @Test
    void withNoBrokerAnsweringTheRoomIsFoundOverNostr() throws Exception {
        NostrRelay relay = new NostrRelay(freePort());
        relay.start();
        String brokers = System.getProperty("zensanex.mqttBrokers");
        String relays = System.getProperty("zensanex.nostrRelays");
        try {
            System.setProperty("zensanex.mqttBrokers", "127.0.0.1:" + freePort());
            System.setProperty("zensanex.nostrRelays", "ws://127.0.0.1:" + relay.getPort());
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
            HostWebRtcSession host = new HostWebRtcSession(room.code(), room.token(), game.getLocalPort(), 1,
                    state -> { }, room.iceServers());
            host.start();
            try {
                CompletableFuture<Integer> proxyPort = new CompletableFuture<>();
                P2PManager.join(SignalingClient.findRoom(room.code()).join(), proxyPort::complete, state -> { });
                try (Socket client = new Socket(InetAddress.getLoopbackAddress(), proxyPort.get(30, TimeUnit.SECONDS))) {
                    client.getOutputStream().write("ping".getBytes());
                    try (Socket server = game.accept()) {
                        assertArrayEquals("ping".getBytes(), server.getInputStream().readNBytes(4));
                        server.getOutputStream().write("pong".getBytes());
                        assertArrayEquals("pong".getBytes(), client.getInputStream().readNBytes(4));
                    }
                }
            } finally {
                P2PManager.releaseGuest().join();
                host.close();
            }
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
