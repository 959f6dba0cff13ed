/*
 * Covers voice chat support in two parts. The first reads the voice chat server config from a
 * temporary game directory and checks the fallbacks for a shared port, out-of-range values and
 * disabling by property. The second links two in-process WebRTC peers through a full offer and
 * answer, waiting for ICE gathering so no candidates are traded separately. Over that link, a
 * guest and a host UDP bridge relay a datagram from a loopback client to a voice server and carry
 * the reply back.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import org.junit.jupiter.api.Test;

class VoiceChatTest {
    @Test
    void theVoiceChatConfigIsReadFromTheGameDirWithItsFallbacks() throws Exception {
        // A fresh temporary directory serves as the game directory, and the game dir property
        // points detection at it.
        Path gameDir = Files.createTempDirectory("voice");
        Path config = gameDir.resolve("config/voicechat/voicechat-server.properties");
        Files.createDirectories(config.getParent());
        System.setProperty(VoiceChatSupport.GAME_DIR_PROPERTY, gameDir.toString());
        try {
            // Each rewrite of the file below is read again by the next detect call.
            Files.writeString(config, "port=24460\nmtu_size=1000\nvoice_host=\n");
            VoiceChatSupport.Config found = VoiceChatSupport.detect(25565);
            assertEquals(24460, found.port());
            assertEquals(1000, found.mtu());

            Files.writeString(config, "port=-1\n");
            assertEquals(25565, VoiceChatSupport.detect(25565).port(), "port=-1 shares the game port");

            // A port above 65535 and an mtu of 50 are both rejected, so each falls back to its
            // default instead of being kept.
            Files.writeString(config, "port=70000\nmtu_size=50\n");
            VoiceChatSupport.Config fallback = VoiceChatSupport.detect(25565);
            assertEquals(VoiceChatSupport.DEFAULT_PORT, fallback.port());
            assertEquals(VoiceChatSupport.DEFAULT_MTU, fallback.mtu());

            // The enabled property set to false turns voice off whatever the file holds.
            System.setProperty(VoiceChatSupport.ENABLED_PROPERTY, "false");
            assertFalse(VoiceChatSupport.detect(25565).enabled());
        } finally {
            // Both properties are cleared so later tests see neither.
            System.clearProperty(VoiceChatSupport.GAME_DIR_PROPERTY);
            System.clearProperty(VoiceChatSupport.ENABLED_PROPERTY);
        }
    }

    @Test
    void voiceDatagramsCrossAHostAndGuestBridgeOverWebRtc() throws Exception {
        // The voice server listens on 127.0.0.2 so that the guest's tunnel can take the same port on 127.0.0.1.
        try (DatagramSocket voiceServer = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
             DatagramSocket voiceClient = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            int voicePort = voiceServer.getLocalPort();
            PeerConnectionFactory factory = new PeerConnectionFactory();
            CompletableFuture<RTCDataChannel> hostChannel = new CompletableFuture<>();
            CompletableFuture<Void> guestGathered = new CompletableFuture<>();
            CompletableFuture<Void> hostGathered = new CompletableFuture<>();
            // Only the host's observer gets a channel future, because the guest opens the data
            // channel itself and only the host receives it through onDataChannel.
            RTCPeerConnection guest = factory.createPeerConnection(new RTCConfiguration(), observer(guestGathered, null));
            RTCPeerConnection host = factory.createPeerConnection(new RTCConfiguration(), observer(hostGathered, hostChannel));
            // The channel is unordered and never retransmits, so lost or late voice datagrams are
            // dropped, as they would be over UDP.
            RTCDataChannelInit init = new RTCDataChannelInit();
            init.ordered = false;
            init.maxPacketLifeTime = -1;
            init.maxRetransmits = 0;
            // The data channel is created before the offer so that the offer includes it.
            VoiceChatUdpBridge guestBridge = VoiceChatUdpBridge.forGuest(guest.createDataChannel(VoiceChatUdpBridge.LABEL, init), null);

            // Each side waits for ICE gathering to complete before its local description is taken.
            // That description then already lists every candidate, which is why onIceCandidate can
            // ignore them.
            guest.createOffer(new RTCOfferOptions(), described(guest));
            guestGathered.get(10, TimeUnit.SECONDS);
            apply(host, guest.getLocalDescription());
            host.createAnswer(new RTCAnswerOptions(), described(host));
            hostGathered.get(10, TimeUnit.SECONDS);
            apply(guest, host.getLocalDescription());
            VoiceChatUdpBridge hostBridge = VoiceChatUdpBridge.forHost(hostChannel.get(10, TimeUnit.SECONDS), voicePort, "127.0.0.2", 1275, null);

            byte[] buffer = new byte[64];
            DatagramPacket received = new DatagramPacket(buffer, buffer.length);
            // Each try waits 200 ms. The loop throws when attempt exceeds 50, so there are 52
            // tries over about 10.4 seconds. A datagram sent before the tunnel is bound is lost,
            // which is why every try sends again.
            voiceServer.setSoTimeout(200);
            for (int attempt = 0; ; attempt++) {
                // the guest's tunnel binds its port once the host's handshake arrives
                voiceClient.send(new DatagramPacket("voice".getBytes(), 5, new InetSocketAddress(InetAddress.getLoopbackAddress(), voicePort)));
                try {
                    voiceServer.receive(received);
                    break;
                } catch (SocketTimeoutException notYet) {
                    if (attempt > 50) {
                        throw notYet;
                    }
                }
            }
            assertArrayEquals("voice".getBytes(), Arrays.copyOf(buffer, received.getLength()));
            // The reply goes back to the address the datagram came from, the host bridge's socket,
            // which carries it over the channel to the guest and then to the client.
            voiceServer.send(new DatagramPacket("reply".getBytes(), 5, received.getSocketAddress()));
            voiceClient.setSoTimeout(5_000);
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            voiceClient.receive(answer);
            assertArrayEquals("reply".getBytes(), Arrays.copyOf(buffer, answer.getLength()));
            // The bridges are closed before the peer connections that carry their channels.
            hostBridge.close();
            guestBridge.close();
            guest.close();
            host.close();
        }
    }

    /**
     * Completes the gathering future once ICE gathering reaches COMPLETE and hands the incoming
     * data channel to the channel future.
     */
    private static PeerConnectionObserver observer(CompletableFuture<Void> gathered, CompletableFuture<RTCDataChannel> channel) {
        return new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                if (state == RTCIceGatheringState.COMPLETE) {
                    gathered.complete(null);
                }
            }

            @Override
            public void onDataChannel(RTCDataChannel dataChannel) {
                channel.complete(dataChannel);
            }
        };
    }

    // Sets the created description as the peer's local one; ICE gathering follows.
    private static CreateSessionDescriptionObserver described(RTCPeerConnection peer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                // The future passed here is never awaited, so the test does not learn whether
                // setting the local description failed.
                peer.setLocalDescription(description, settled(new CompletableFuture<>()));
            }

            @Override
            public void onFailure(String error) {
                // A failure to create the description is thrown on the callback thread rather than
                // completing any future.
                throw new IllegalStateException(error);
            }
        };
    }

    /**
     * Blocks up to 10 seconds for the remote description to be applied; a failure surfaces from
     * get() as an ExecutionException.
     */
    private static void apply(RTCPeerConnection peer, RTCSessionDescription description) throws Exception {
        CompletableFuture<Void> applied = new CompletableFuture<>();
        peer.setRemoteDescription(description, settled(applied));
        applied.get(10, TimeUnit.SECONDS);
    }

    /**
     * Turns the set-description callbacks into the given future, completing it normally on success
     * and exceptionally with the error text on failure.
     */
    private static SetSessionDescriptionObserver settled(CompletableFuture<Void> future) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                future.complete(null);
            }

            @Override
            public void onFailure(String error) {
                future.completeExceptionally(new IllegalStateException(error));
            }
        };
    }
}
