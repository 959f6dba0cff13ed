/*
 * Carries one host–guest link for a Minecraft TCP stream and a voice-chat UDP stream over WebRTC
 * data channels, with recovery, timers and a relay fallback. Signaling goes through a polling
 * thread that hands offers to the host and answers to the guest; the guest always creates the
 * channels and the offers. Every SDP and ICE message carries a negotiation generation, and
 * callbacks check it against localGeneration so that stale work is dropped. Observer callbacks,
 * timer threads and the poll thread share state through atomic flags and counters. Only the guest
 * restarts ICE, and it moves to a relay once its restart budget runs out. close() tears everything
 * down once.
 */
package ru.zensanex.network;

import com.google.gson.JsonObject;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.RTCStatsType;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import ru.zensanex.ZensaNexMod;

final class WebRtcSession implements AutoCloseable {
    /**
     * Shared by every session, and by every replacement peer a guest builds, so peer connections
     * are created from one factory.
     */
    private static final PeerConnectionFactory FACTORY = new PeerConnectionFactory();
    /**
     * When the system property is true, candidates whose SDP contains " typ host" are logged but
     * never signalled. Server-reflexive, peer-reflexive and relay candidates are still sent.
     */
    private static final boolean PUBLIC_CANDIDATES_ONLY =
            Boolean.getBoolean("zensanex.publicCandidatesOnly");
    /**
     * Counted by restartAttempts. With the default of 2, the first two restartIce calls re-offer
     * and the third one ends recovery.
     */
    private static final int MAX_ICE_RESTARTS =
            Integer.getInteger("zensanex.maxIceRestarts", 2);
    /**
     * Armed once by start() on the guest; later checks use RESTART_CONNECTION_TIMEOUT_MS.
     */
    private static final long INITIAL_CONNECTION_TIMEOUT_MS =
            Long.getLong("zensanex.initialConnectionTimeoutMs", 6_000L);
    private static final long RESTART_CONNECTION_TIMEOUT_MS =
            Long.getLong("zensanex.restartConnectionTimeoutMs", 3_500L);
    /**
     * Guest-side wait after a DISCONNECTED state before recovery starts; the host uses a fixed 120
     * seconds instead.
     */
    private static final long DISCONNECTED_GRACE_MS =
            Long.getLong("zensanex.disconnectedGraceMs", 4_000L);
    /**
     * Once the connection has stayed CONNECTED this long, restartAttempts goes back to zero, so
     * later outages get a fresh budget.
     */
    private static final long STABLE_CONNECTION_MS =
            Long.getLong("zensanex.stableConnectionMs", 30_000L);
    /**
     * Used only after a poll that returned nothing, while channelConnected is false.
     */
    private static final long NEGOTIATING_POLL_INTERVAL_MS =
            Long.getLong("zensanex.signalingBusyPollIntervalMs", 100L);
    /**
     * Used only after an empty poll while channelConnected is true.
     */
    private static final long CONNECTED_POLL_INTERVAL_MS =
            Long.getLong("zensanex.signalingPollIntervalMs", 2_000L);
    /**
     * Overall cap, measured from the first scheduleConnectionDeadline call, on how long a
     * CONNECTING handshake may keep pushing the deadline back.
     */
    private static final long MAX_CONNECTION_WAIT_NANOS = Duration.ofSeconds(12).toNanos();

    /**
     * Room code, credential and guest slot sent with every signaling call.
     */
    private final String code;
    private final String token;
    private final String guestId;
    private final boolean host;
    private final int gamePort;
    private final IntConsumer guestReady;
    private final Consumer<String> status;
    // Runs once when this session is closed.
    private final Runnable onTerminated;
    /**
     * Starts blank when no relay was configured. refreshRelayAndActivate replaces it with the
     * ticket URL it receives.
     */
    private volatile String relayUrl;
    /**
     * Zero means not yet set. It is set once and never reset, so after the cap passes, every later
     * timeout restarts instead of extending.
     */
    private volatile long connectDeadlineNanos;

    /**
     * Set only by close(); nearly every async path checks it first and returns.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Set once a relay bridge is being built. From then on the observer ignores peer state
     * changes, and a second activateRelay call does nothing.
     */
    private final AtomicBoolean relayActive = new AtomicBoolean();
    /**
     * Set by relayPaired before it closes the direct game bridge, so onBridgeClosed does not end
     * the session.
     */
    private final AtomicBoolean migratingToRelay = new AtomicBoolean();
    /**
     * True while the direct route (or, after pairing, the relay) is up. It picks the poll
     * interval, blocks unforced ICE restarts and keeps signaling alive when the room reports it is
     * gone.
     */
    private final AtomicBoolean channelConnected = new AtomicBoolean();
    /**
     * Guest guard allowing one outstanding offer at a time. handleAnswer ignores answers while it
     * is false.
     */
    private final AtomicBoolean negotiationInProgress = new AtomicBoolean();
    /**
     * Keeps a second restartIce call out until the re-offer thread has started.
     */
    private final AtomicBoolean restartInProgress = new AtomicBoolean();
    // Set once the guest confirms its Minecraft join; relay fallback is
    // refused after that.
    private final AtomicBoolean minecraftJoined = new AtomicBoolean();
    /**
     * Never cleared. It chooses between replacing the peer and restarting ICE in createOffer, and
     * between room_closed and relay fallback when recovery is exhausted.
     */
    private final AtomicBoolean everConnected = new AtomicBoolean();
    private final AtomicBoolean replacingChannels = new AtomicBoolean();
    /**
     * Set once, on the first restart past the budget; every later restartIce returns at once.
     */
    private final AtomicBoolean recoveryExhausted = new AtomicBoolean();
    private final AtomicInteger restartAttempts = new AtomicInteger();
    /**
     * Every timer captures this value and acts only if it is unchanged. Connecting, relay pairing
     * and each new timer bump it, which cancels any timer already pending.
     */
    private final AtomicInteger recoveryGeneration = new AtomicInteger();
    /**
     * Same scheme for the stability timer. DISCONNECTED and FAILED bump it, so a pending budget
     * reset is dropped.
     */
    private final AtomicInteger stabilityGeneration = new AtomicInteger();
    /**
     * Current negotiation generation. The guest increments it for each offer, and the host copies
     * the generation of the offer it is answering. Outgoing SDP and ICE messages are tagged with
     * it.
     */
    private final AtomicInteger localGeneration = new AtomicInteger();
    /**
     * Last status sent to the callback; emitStatus uses it to drop repeats and to keep terminal
     * states.
     */
    private final AtomicReference<String> currentStatus = new AtomicReference<>();
    /**
     * Per-type counts of gathered local candidates, logged when gathering completes. It is never
     * cleared, so counts add up across restarts.
     */
    private final Map<String, AtomicInteger> localCandidateTypes = new ConcurrentHashMap<>();
    /**
     * Remote candidates that arrived before their generation's remote description was applied. Its
     * monitor also guards remoteDescriptionSet and remoteGeneration.
     */
    private final List<PendingCandidate> pendingCandidates = new ArrayList<>();
    /**
     * Volatile because a guest that never connected may swap in a new peer while callbacks and
     * timers read it.
     */
    private volatile RTCPeerConnection peerConnection;
    /**
     * Kept so replacePendingPeer can build an identical peer.
     */
    private final RTCConfiguration configuration;
    /**
     * Bumped before a replaced peer is closed; each observer remembers the value it was created
     * with and ignores callbacks once it changes.
     */
    private final AtomicInteger peerEpoch = new AtomicInteger();
    private volatile boolean remoteDescriptionSet;
    /**
     * Generation of the remote description last applied. Reset to 0 when the peer is replaced, so
     * every later candidate is buffered until the next answer.
     */
    private volatile int remoteGeneration;
    /**
     * Direct game bridge. It is null after peer replacement or relay pairing.
     */
    private volatile DataChannelTcpBridge bridge;
    private volatile RelayTcpBridge relayBridge;
    private volatile VoiceChatUdpBridge voiceBridge;
    /**
     * Host-side result of voice chat detection, cached after the first voice channel arrives.
     */
    private volatile VoiceChatSupport.Config voiceConfig;

    // Stale offers are abandoned, but the one being processed must fully
    // drain before its successor calls setRemoteDescription().
    private CompletableFuture<Void> hostNegotiation = CompletableFuture.completedFuture(null);
    /**
     * Highest offer generation the host has accepted, guarded by the instance monitor that
     * handleOffer holds.
     */
    private int acceptedOfferGeneration;

    /**
     * Uses SignalingClient's default ICE servers and no relay URL.
     */
    WebRtcSession(String code, String token, String guestId, boolean host, int gamePort,
                  IntConsumer guestReady, Consumer<String> status) {
        this(code, token, guestId, host, gamePort, guestReady, status,
                SignalingClient.defaultIceServers(), "");
    }

    WebRtcSession(String code, String token, String guestId, boolean host, int gamePort,
                  IntConsumer guestReady, Consumer<String> status,
                  List<SignalingClient.IceServer> iceServers) {
        this(code, token, guestId, host, gamePort, guestReady, status, iceServers, "");
    }

    /**
     * Builds a session that has no termination callback.
     */
    WebRtcSession(String code, String token, String guestId, boolean host, int gamePort,
                  IntConsumer guestReady, Consumer<String> status,
                  List<SignalingClient.IceServer> iceServers,
                  String relayUrl) {
        this(code, token, guestId, host, gamePort, guestReady, status, iceServers, relayUrl, null);
    }

    /**
     * Main constructor. It copies each signaling ICE server into the WebRTC configuration, then
     * creates the first peer; for a host, that peer waits for a remote offer.
     */
    WebRtcSession(String code, String token, String guestId, boolean host, int gamePort,
                  IntConsumer guestReady, Consumer<String> status,
                  List<SignalingClient.IceServer> iceServers,
                  String relayUrl, Runnable onTerminated) {
        this.code = code;
        this.token = token;
        this.guestId = guestId;
        this.host = host;
        this.gamePort = gamePort;
        this.guestReady = guestReady;
        this.status = status;
        // A null relay URL becomes blank, so the isBlank checks in requestRelayFallback and
        // activateRelay treat it as "no relay".
        this.relayUrl = relayUrl == null ? "" : relayUrl;
        this.onTerminated = onTerminated;
        this.configuration = new RTCConfiguration();
        // iceServers must not be null, since the loop dereferences it directly.
        for (SignalingClient.IceServer source : iceServers) {
            RTCIceServer server = new RTCIceServer();
            server.urls.addAll(source.urls());
            server.username = source.username();
            server.password = source.credential();
            configuration.iceServers.add(server);
        }
        // By default the range 49160–49168 allows nine ports. A non-positive minimum or an
        // inverted range, such as min 50000 and max 49000, leaves the allocator at its defaults.
        int minPort = Integer.getInteger("zensanex.minPort", 49160);
        int maxPort = Integer.getInteger("zensanex.maxPort", 49168);
        // Only the host pins its ICE ports to a fixed range (e.g. for port
        // forwarding); guests gather ephemeral ports.
        if (this.host && minPort > 0 && maxPort >= minPort) {
            configuration.portAllocatorConfig.minPort = minPort;
            configuration.portAllocatorConfig.maxPort = maxPort;
        }
        // With MAX_BUNDLE, the game and voice channels share one transport, so one ICE negotiation
        // covers both.
        configuration.bundlePolicy = RTCBundlePolicy.MAX_BUNDLE;
        configuration.portAllocatorConfig.setEnableIpv6(true);
        configuration.portAllocatorConfig.setEnableIpv6OnWifi(true);
        configuration.portAllocatorConfig.setEnableSharedSocket(true);
        configuration.portAllocatorConfig.setEnableStunRetransmitAttribute(true);
        this.peerConnection = FACTORY.createPeerConnection(configuration, new PeerObserver());
    }

    boolean isClosed() {
        return closed.get();
    }

    boolean isChannelConnected() {
        return channelConnected.get();
    }

    /**
     * The host only starts polling and waits for an offer. The guest also creates its channels
     * before createOffer so the offer includes the data-channel section, then arms the first
     * connection timeout.
     */
    void start() {
        if (closed.get()) {
            return;
        }
        emitStatus(host ? "waiting" : "negotiating");
        P2PThreads.start("zensanex-signal-poll", this::pollLoop);
        if (!host) {
            createGuestChannels();
            createOffer(false);
            scheduleConnectionDeadline(INITIAL_CONNECTION_TIMEOUT_MS);
        }
    }

    /**
     * Runs on the first start and again after each peer replacement, always on the current
     * peerConnection.
     */
    private void createGuestChannels() {
        if (closed.get()) {
            return;
        }
        // The game channel carries a TCP stream, so it stays reliable and
        // ordered.
        RTCDataChannelInit init = new RTCDataChannelInit();
        init.ordered = true;
        init.maxPacketLifeTime = -1;
        init.maxRetransmits = -1;
        // The host's onDataChannel sends every channel whose label is not the voice label to the
        // game bridge, so this label is informational there.
        attachDataChannel(peerConnection.createDataChannel("minecraft", init));

        // Voice packets are unordered and never retransmitted, so stale UDP
        // is dropped instead of delaying newer packets.
        RTCDataChannelInit voiceInit = new RTCDataChannelInit();
        voiceInit.ordered = false;
        voiceInit.maxPacketLifeTime = -1;
        voiceInit.maxRetransmits = 0;
        attachVoiceChannel(peerConnection.createDataChannel(VoiceChatUdpBridge.LABEL, voiceInit));
    }

    /**
     * Guest offer flow: create the offer, set it locally, then send it with its generation. Each
     * stage first checks that its generation is still current.
     */
    private void createOffer(boolean iceRestart) {
        if (closed.get()) {
            return;
        }
        // A call made while an earlier offer is still unanswered is dropped silently. restartIce
        // clears the flag before it calls in here.
        if (!negotiationInProgress.compareAndSet(false, true)) {
            return;
        }
        // Bumped before any asynchronous step. An answer or callback tagged with an older number
        // is then ignored; for example, after one restart the offer is generation 2, and a late
        // answer for generation 1 is discarded by handleAnswer.
        int generation = localGeneration.incrementAndGet();
        if (iceRestart && !everConnected.get()
                && peerConnection.getCurrentLocalDescription() == null) {
            // Before the first connection, replace the never-answered peer
            // outright; once connected, keep the transport and restart ICE.
            replacePendingPeer();
        }
        if (iceRestart) {
            // Marks the current transport for an ICE restart; the offer options set iceRestart as
            // well.
            peerConnection.restartIce();
            // Buffer remote candidates until the answer for this generation
            // has been applied.
            synchronized (pendingCandidates) {
                // Reset under the candidate lock so that candidates for the new generation are
                // buffered rather than fed to the previous description.
                remoteDescriptionSet = false;
            }
        }
        createDescription(true, iceRestart)
                .thenCompose(description -> {
                    requireCurrentNegotiation(generation);
                    return setLocalDescription(description).thenApply(ignored -> description);
                })
                .thenCompose(description -> {
                    requireCurrentNegotiation(generation);
                    return sendSdp(description, generation);
                })
                .exceptionally(error -> {
                    if (closed.get() || generation != localGeneration.get()) {
                        return null;
                    }
                    negotiationInProgress.set(false);
                    fail("Could not create P2P offer", error);
                    return null;
                });
    }

    /**
     * Synchronized so that acceptedOfferGeneration and the hostNegotiation chain change together.
     * Each accepted offer is appended to the chain and starts only after the previous one has
     * settled.
     */
    private synchronized void handleOffer(String sdp, int generation) {
        // Repeated or reordered older offers are dropped. For example, with 3 accepted, an offer
        // for 2 is ignored, while an offer for 4 is accepted and runs after offer 3's chain has
        // finished.
        if (closed.get() || generation <= acceptedOfferGeneration) {
            return;
        }
        acceptedOfferGeneration = generation;
        // handle() turns a failure of the previous offer into null, so one failed answer does not
        // block its successors.
        hostNegotiation = hostNegotiation.handle((ignored, error) -> null)
                .thenCompose(ignored -> {
                    // A newer offer accepted while this one was waiting makes this one a no-op.
                    if (closed.get() || generation != acceptedOfferGeneration) {
                        return CompletableFuture.completedFuture(null);
                    }
                    // The host adopts the guest's generation, so its answer, its candidates and
                    // the checks in setRemoteDescription all use the guest's numbering.
                    localGeneration.set(generation);
                    synchronized (pendingCandidates) {
                        remoteDescriptionSet = false;
                    }
                    // Order: apply the remote offer, create the answer, set it locally, then send
                    // it.
                    return setRemoteDescription(
                            new RTCSessionDescription(RTCSdpType.OFFER, sdp), generation)
                            .thenCompose(nothing -> createDescription(false, false))
                            .thenCompose(answer -> setLocalDescription(answer)
                                    .thenApply(nothing -> answer))
                            .thenCompose(answer -> sendSdp(answer, generation));
                })
                .exceptionally(error -> {
                    // Only the offer that is still current may fail the session; failures of
                    // superseded offers are ignored.
                    if (!closed.get() && generation == localGeneration.get()
                            && generation == acceptedOfferGeneration) {
                        fail("Could not answer P2P offer", error);
                    }
                    return null;
                });
    }

    /**
     * Guest side only. The answer must match the current generation and an offer must still be
     * outstanding, so repeated or late answers are ignored.
     */
    private void handleAnswer(String sdp, int generation) {
        if (closed.get() || generation != localGeneration.get()
                || !negotiationInProgress.get()) {
            return;
        }
        setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, sdp), generation)
                .whenComplete((ignored, error) -> {
                    if (generation != localGeneration.get()) {
                        return;
                    }
                    // Cleared whether the answer applied or not, which frees createOffer for a
                    // later restart.
                    negotiationInProgress.set(false);
                    if (error == null && !closed.get() && peerConnection.getConnectionState()
                            == RTCPeerConnectionState.CONNECTED) {
                        // The connection may already be up before the
                        // observer reports it.
                        channelConnected.set(true);
                        everConnected.set(true);
                        // Cancels any pending connection-deadline timer.
                        recoveryGeneration.incrementAndGet();
                        emitStatus("connected");
                    }
                })
                .exceptionally(error -> {
                    if (!closed.get() && generation == localGeneration.get()) {
                        fail("Could not accept P2P answer", error);
                    }
                    return null;
                });
    }

    /**
     * Turns the callback-based create call into a future. orTimeout fails it after 5 seconds, and
     * a callback that arrives later cannot complete it again.
     */
    private CompletableFuture<RTCSessionDescription> createDescription(
            boolean offer, boolean iceRestart) {
        CompletableFuture<RTCSessionDescription> future = new CompletableFuture<>();
        CreateSessionDescriptionObserver observer =
                new CreateSessionDescriptionObserver() {
                    @Override
                    public void onSuccess(RTCSessionDescription description) {
                        future.complete(description);
                    }

                    @Override
                    public void onFailure(String error) {
                        future.completeExceptionally(new IllegalStateException(error));
                    }
                };
        if (offer) {
            RTCOfferOptions options = new RTCOfferOptions();
            options.iceRestart = iceRestart;
            peerConnection.createOffer(options, observer);
        } else {
            peerConnection.createAnswer(new RTCAnswerOptions(), observer);
        }
        return future.orTimeout(5, TimeUnit.SECONDS);
    }

    private CompletableFuture<Void> setLocalDescription(RTCSessionDescription description) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        peerConnection.setLocalDescription(description, setObserver(future));
        return future.orTimeout(5, TimeUnit.SECONDS);
    }

    /**
     * On success, under the candidate lock, it records this generation as applied and flushes the
     * buffer. Candidates of this generation are added, older ones are discarded and newer ones
     * stay. For example, with buffered generations {1, 2, 3}, applying 2 adds the 2s, drops the 1s
     * and keeps the 3s.
     */
    private CompletableFuture<Void> setRemoteDescription(
            RTCSessionDescription description, int generation) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        peerConnection.setRemoteDescription(description, new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                synchronized (pendingCandidates) {
                    // The description may have been superseded while it was being applied; then
                    // its candidates stay buffered and the caller sees a cancellation.
                    if (closed.get() || generation != localGeneration.get()) {
                        future.completeExceptionally(
                                new CancellationException("Expired SDP generation"));
                        return;
                    }
                    remoteGeneration = generation;
                    remoteDescriptionSet = true;
                    pendingCandidates.removeIf(pending -> {
                        if (pending.generation() == generation) {
                            peerConnection.addIceCandidate(pending.candidate());
                            return true;
                        }
                        return pending.generation() < generation;
                    });
                }
                future.complete(null);
            }

            @Override
            public void onFailure(String error) {
                future.completeExceptionally(new IllegalStateException(error));
            }
        });
        return future.orTimeout(5, TimeUnit.SECONDS);
    }

    /**
     * Thrown inside a thenCompose stage, so the chain skips its remaining steps and goes to its
     * exceptionally handler.
     */
    private void requireCurrentNegotiation(int generation) {
        if (closed.get() || generation != localGeneration.get()) {
            throw new CancellationException("Expired SDP generation");
        }
    }

    private SetSessionDescriptionObserver setObserver(CompletableFuture<Void> future) {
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

    // A failed delivery only fails the session when the credentials are gone
    // and no connection is in use; otherwise recovery carries on.
    private CompletableFuture<Void> sendSdp(
            RTCSessionDescription description, int generation) {
        ZensaNexMod.LOGGER.info("P2P {} sending {} generation {} ({} bytes)",
                host ? "host" : "guest", description.sdpType, generation,
                description.sdp.length());
        JsonObject message = new JsonObject();
        message.addProperty("kind", "sdp");
        message.addProperty("type", description.sdpType.name().toLowerCase());
        message.addProperty("sdp", description.sdp);
        message.addProperty("generation", generation);
        return SignalingClient.sendSignal(code, token, guestId, message).handle((ignored, error) -> {
            if (error != null && !closed.get() && generation == localGeneration.get()) {
                if (isTerminalSignalingError(SignalingClient.errorCode(error))
                        && !channelConnected.get() && !hasMinecraftConnection()) {
                    fail("P2P negotiation credentials are no longer valid", error);
                } else {
                    ZensaNexMod.LOGGER.warn(
                            "Could not deliver P2P description; keeping the recovery budget", error);
                }
            }
            return null;
        });
    }

    /**
     * Counts and logs each gathered candidate, then signals it. The protocol is taken as tcp only
     * when the lowercased SDP contains " tcp ".
     */
    private void sendCandidate(RTCIceCandidate candidate) {
        String candidateType = candidateType(candidate.sdp);
        String protocol = candidate.sdp.toLowerCase().contains(" tcp ") ? "tcp" : "udp";
        localCandidateTypes.computeIfAbsent(candidateType, ignored -> new AtomicInteger())
                .incrementAndGet();
        ZensaNexMod.LOGGER.info("P2P {} gathered {} {} ICE candidate",
                host ? "host" : "guest", candidateType, protocol);
        if (PUBLIC_CANDIDATES_ONLY && candidate.sdp.contains(" typ host")) {
            ZensaNexMod.LOGGER.info("P2P probe dropped local ICE candidate");
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("kind", "ice");
        message.addProperty("mid", candidate.sdpMid);
        message.addProperty("line", candidate.sdpMLineIndex);
        message.addProperty("sdp", candidate.sdp);
        // Tagged with the generation current when sending, so the remote side buffers or applies
        // it against that generation.
        message.addProperty("generation", localGeneration.get());
        // A failed send is only logged; the candidate is not retried.
        SignalingClient.sendSignal(code, token, guestId, message)
                .exceptionally(error -> {
                    ZensaNexMod.LOGGER.warn(
                            "Could not signal ICE candidate, continuing without it", error);
                    return null;
                });
    }

    /**
     * Runs on its own thread until the session closes. Each poll blocks on join(), and a failure
     * comes back as an unchecked exception caught below. After a message it polls again at once,
     * so queued signals are drained back to back.
     */
    private void pollLoop() {
        while (!closed.get()) {
            try {
                // Polling continues after connecting; ICE restarts are
                // negotiated over signaling.
                JsonObject message = SignalingClient.pollSignal(code, token, guestId).join();
                if (message != null) {
                    handleSignal(message);
                } else {
                    // Poll quickly while negotiating and slower once connected.
                    Thread.sleep(channelConnected.get()
                            ? CONNECTED_POLL_INTERVAL_MS : NEGOTIATING_POLL_INTERVAL_MS);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            } catch (RuntimeException error) {
                // Errors that arrive after close() are ignored silently.
                if (!closed.get()) {
                    String code = SignalingClient.errorCode(error);
                    if (isTerminalSignalingError(code)) {
                        ZensaNexMod.LOGGER.info(
                                "P2P signaling session ended: {}", code);
                        // An ended signaling session does not tear down a
                        // channel that is still connected.
                        if (channelConnected.get()) {
                            ZensaNexMod.LOGGER.info(
                                    "P2P direct channel is active; keeping signaling alive despite termination ({})",
                                    code);
                            try {
                                Thread.sleep(2_000L);
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            continue;
                        }
                        // Report a closed room distinctly from a generic failure.
                        emitStatus("room_not_found".equals(code) ? "room_closed" : "failed");
                        close();
                        break;
                    }
                    // Any other failure is treated as transient: it is logged and the poll is
                    // retried after one second.
                    ZensaNexMod.LOGGER.warn("P2P signaling poll failed", error);
                    try {
                        Thread.sleep(1_000);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }

    // Errors meaning this slot's credentials or the whole room are gone.
    private static boolean isTerminalSignalingError(String code) {
        return "room_not_found".equals(code)
                || "guest_not_found".equals(code)
                || "unauthorized".equals(code);
    }

    /**
     * Signals without a kind are ignored. A missing generation defaults to 1, which matches the
     * first offer, because localGeneration starts at 0. Offers are handled only by a host and
     * answers only by a guest. A "relay" signal makes this side obtain its own ticket and join the
     * relay.
     */
    private void handleSignal(JsonObject message) {
        if (!message.has("kind")) {
            return;
        }
        switch (message.get("kind").getAsString()) {
            case "guest_joined" -> emitStatus("negotiating");
            case "sdp" -> {
                String type = message.get("type").getAsString();
                int generation = message.has("generation")
                        ? message.get("generation").getAsInt() : 1;
                if ("offer".equals(type) && host) {
                    handleOffer(message.get("sdp").getAsString(), generation);
                } else if ("answer".equals(type) && !host) {
                    handleAnswer(message.get("sdp").getAsString(), generation);
                }
            }
            case "ice" -> addRemoteCandidate(new RTCIceCandidate(
                    message.get("mid").getAsString(),
                    message.get("line").getAsInt(),
                    message.get("sdp").getAsString()),
                    message.has("generation") ? message.get("generation").getAsInt() : 1);
            case "relay" -> refreshRelayAndActivate();
            default -> {
            }
        }
    }

    /**
     * The guest drops candidates older than its current generation. The host does not, since its
     * generation follows the offer it is answering. Candidates for the applied generation go
     * straight in. Anything newer, or not yet applied, is buffered up to 256 entries, and older
     * ones are dropped. For example, with remoteGeneration 2 applied, a generation 3 candidate is
     * buffered.
     */
    private void addRemoteCandidate(RTCIceCandidate candidate, int generation) {
        // Serialized with remote description updates so buffered candidates
        // are not lost between generations.
        synchronized (pendingCandidates) {
            if (closed.get() || (!host && generation < localGeneration.get())) {
                return;
            }
            if (remoteDescriptionSet && generation == remoteGeneration) {
                peerConnection.addIceCandidate(candidate);
            } else if (generation >= remoteGeneration && pendingCandidates.size() < 256) {
                pendingCandidates.add(new PendingCandidate(generation, candidate));
            }
        }
    }

    /**
     * The host bridges the channel to the local game port, while the guest bridge is given
     * guestReady. If the session closed while the bridge was being built, it is closed at once.
     */
    private void attachDataChannel(RTCDataChannel channel) {
        try {
            bridge = host
                    ? DataChannelTcpBridge.forHost(channel, gamePort, this::onBridgeClosed)
                    : DataChannelTcpBridge.forGuest(channel, guestReady, this::onBridgeClosed);
            if (closed.get()) {
                bridge.close();
            }
        } catch (IOException error) {
            fail("Could not create local P2P proxy", error);
        }
    }

    /**
     * Keeps at most one voice bridge and closes any extra channel. The guest always bridges. The
     * host bridges only when voice chat detection on the game port reports it enabled; detection
     * runs once and is cached in voiceConfig.
     */
    private void attachVoiceChannel(RTCDataChannel channel) {
        if (voiceBridge != null) {
            ZensaNexMod.LOGGER.debug("Ignoring an extra voice chat data channel");
            try {
                channel.close();
            } catch (Exception ignored) {
            }
            return;
        }
        if (!host) {
            VoiceChatUdpBridge created =
                    VoiceChatUdpBridge.forGuest(channel, this::onVoiceBridgeClosed);
            voiceBridge = created;
            if (closed.get()) {
                created.close();
            }
            return;
        }
        VoiceChatSupport.Config config = voiceConfig != null
                ? voiceConfig
                : VoiceChatSupport.detect(gamePort);
        voiceConfig = config;
        if (!config.enabled()) {
            ZensaNexMod.LOGGER.info("A guest asked for voice chat, but this world has none ({}); gameplay is unaffected", config.source());
            try {
                channel.close();
            } catch (Exception ignored) {
            }
            return;
        }
        ZensaNexMod.LOGGER.info("Simple Voice Chat detected on UDP {} ({}); tunnelling it over the P2P connection", config.port(), config.source());
        if (!config.voiceHost().isBlank()) {
            ZensaNexMod.LOGGER.warn("voicechat-server.properties sets voice_host={}; clients dial that address instead of the Peerless tunnel. Clear voice_host for P2P voice chat.", config.voiceHost());
        }
        VoiceChatUdpBridge created =
                VoiceChatUdpBridge.forHost(channel, config, this::onVoiceBridgeClosed);
        voiceBridge = created;
        if (closed.get()) {
            created.close();
        }
    }

    private void onVoiceBridgeClosed() {
        // Clearing the field lets a later voice channel be attached again.
        voiceBridge = null;
        // Losing voice chat never ends the gameplay session.
        ZensaNexMod.LOGGER.debug("P2P voice chat tunnel closed; Minecraft gameplay is unaffected");
    }

    private void onBridgeClosed() {
        // Closing the game bridge ends the session, except during relay
        // migration or peer replacement.
        if (closed.get() || migratingToRelay.get() || replacingChannels.get()) {
            return;
        }
        ZensaNexMod.LOGGER.info("P2P {} TCP bridge closed; terminating session",
                host ? "host guest" : "guest");
        if (host) {
            close();
        } else {
            closeAndReleaseGuest();
        }
    }

    /**
     * Logs the error, marks the status failed (which is terminal in emitStatus) and closes; a
     * guest also releases its slot. Calls made after close do nothing.
     */
    private void fail(String message, Throwable error) {
        if (closed.get()) {
            return;
        }
        ZensaNexMod.LOGGER.error(message, error);
        emitStatus("failed");
        if (host) {
            close();
        } else {
            closeAndReleaseGuest();
        }
    }

    /**
     * Guest only. Each call bumps recoveryGeneration, so only the latest timer acts. Trace with
     * the defaults: after 6000 ms the peer is still CONNECTING and within the 12 s cap, so the
     * check is pushed back 3500 ms. At 9500 ms that happens again. At 13000 ms the cap has passed,
     * so ICE restarts.
     */
    private void scheduleConnectionDeadline(long delayMillis) {
        if (host) {
            return;
        }
        if (connectDeadlineNanos == 0L) {
            connectDeadlineNanos = System.nanoTime() + MAX_CONNECTION_WAIT_NANOS;
        }
        int generation = recoveryGeneration.incrementAndGet();
        P2PThreads.start("zensanex-ice-timeout", () -> {
            if (!sleep(delayMillis) || closed.get() || generation != recoveryGeneration.get()) {
                return;
            }
            if (channelConnected.get()) {
                return;
            }
            RTCPeerConnectionState state = peerConnection.getConnectionState();
            if (state == RTCPeerConnectionState.CONNECTED) {
                return;
            }
            // While still connecting inside the overall deadline, keep
            // checking instead of restarting.
            if (state == RTCPeerConnectionState.CONNECTING
                    && System.nanoTime() < connectDeadlineNanos) {
                ZensaNexMod.LOGGER.info("P2P handshake still negotiating; extending connection deadline");
                scheduleConnectionDeadline(RESTART_CONNECTION_TIMEOUT_MS);
                return;
            }
            restartIce("connection timeout");
        });
    }

    /**
     * Also bumps recoveryGeneration, which cancels pending deadline timers, and reports retrying.
     * After the delay, a host closes the slot, while a guest restarts ICE unless the peer has
     * recovered or closed. A delay of 0 still runs on a separate thread.
     */
    private void scheduleRecovery(String reason, long delayMillis) {
        if (closed.get()) {
            return;
        }
        int generation = recoveryGeneration.incrementAndGet();
        emitStatus("retrying");
        P2PThreads.start("zensanex-ice-recovery", () -> {
            if (!sleep(delayMillis) || closed.get() || generation != recoveryGeneration.get()) {
                return;
            }
            RTCPeerConnectionState state = peerConnection.getConnectionState();
            if (state == RTCPeerConnectionState.CONNECTED
                    || state == RTCPeerConnectionState.CLOSED) {
                return;
            }
            if (host) {
                ZensaNexMod.LOGGER.warn(
                        "P2P host guest {} connection timed out in state {}; closing", guestId, state);
                close();
            } else {
                channelConnected.set(false);
                restartIce(reason);
            }
        });
    }

    /**
     * Any DISCONNECTED or FAILED state within the 30 s window bumps stabilityGeneration and
     * cancels the reset.
     */
    private void scheduleStableConnectionReset() {
        int generation = stabilityGeneration.incrementAndGet();
        P2PThreads.start("zensanex-ice-stability", () -> {
            if (sleep(STABLE_CONNECTION_MS) && !closed.get() && generation == stabilityGeneration.get()) {
                if (peerConnection.getConnectionState() == RTCPeerConnectionState.CONNECTED) {
                    restartAttempts.set(0);
                    ZensaNexMod.LOGGER.debug("P2P connection remained stable; ICE recovery budget reset");
                }
            }
        });
    }

    private void restartIce(String reason) {
        restartIce(reason, false);
    }

    /**
     * Guest only. An unforced restart is skipped while the channel is up, and forced is used only
     * by the test hook. When the budget runs out, a guest whose host never answered (no remote
     * description, never connected) reports room_closed and leaves. Otherwise it asks for the
     * relay fallback.
     */
    private void restartIce(String reason, boolean forced) {
        if (closed.get() || host || recoveryExhausted.get()
                || (!forced && channelConnected.get())
                || !restartInProgress.compareAndSet(false, true)) {
            return;
        }
        int attempt = restartAttempts.incrementAndGet();
        // restartInProgress is released here, so later calls reach the exhausted check and return.
        if (attempt > MAX_ICE_RESTARTS) {
            restartInProgress.set(false);
            if (!recoveryExhausted.compareAndSet(false, true)) {
                return;
            }
            ZensaNexMod.LOGGER.error(
                    "P2P guest recovery exhausted after {} ICE restarts; last reason: {}",
                    MAX_ICE_RESTARTS, reason);
            if (!everConnected.get() && peerConnection.getRemoteDescription() == null) {
                emitStatus("room_closed");
                closeAndReleaseGuest();
            } else {
                requestRelayFallback();
            }
            return;
        }
        ZensaNexMod.LOGGER.warn("Restarting P2P ICE ({}/{}) after {}",
                attempt, MAX_ICE_RESTARTS, reason);
        emitStatus("retrying");
        channelConnected.set(false);
        // Roll back an unanswered local offer before re-offering.
        CompletableFuture<Void> rollback = peerConnection.getSignalingState()
                == RTCSignalingState.HAVE_LOCAL_OFFER
                ? setLocalDescription(new RTCSessionDescription(RTCSdpType.ROLLBACK, ""))
                : CompletableFuture.completedFuture(null);
        // The replacement offer is created on a fresh thread rather than on
        // the WebRTC callback thread.
        rollback.orTimeout(5, TimeUnit.SECONDS)
                .whenComplete((ignored, error) -> P2PThreads.start(
                        "zensanex-ice-reoffer", () -> {
                    restartInProgress.set(false);
                    if (closed.get()) {
                        return;
                    }
                    if (error != null) {
                        fail("Could not abandon expired P2P offer", error);
                    } else {
                        negotiationInProgress.set(false);
                        createOffer(true);
                    }
                }));
        // Armed at once, without waiting for the rollback, so a stuck re-offer still times out.
        scheduleConnectionDeadline(RESTART_CONNECTION_TIMEOUT_MS);
    }

    /**
     * Called from createOffer before the first connection. It closes both bridges, bumps peerEpoch
     * before closing the old peer so its closing callbacks are ignored, then builds a fresh peer.
     * The candidate buffer is cleared and remoteGeneration is reset, then the channels are
     * recreated on the new peer.
     */
    private void replacePendingPeer() {
        // replacingChannels keeps the bridge close callbacks from ending the
        // session.
        replacingChannels.set(true);
        try {
            if (bridge != null) {
                bridge.close();
            }
            VoiceChatUdpBridge oldVoice = voiceBridge;
            if (oldVoice != null) {
                oldVoice.close();
            }
            bridge = null;
            voiceBridge = null;
            peerEpoch.incrementAndGet();
            peerConnection.close();
            if (closed.get()) {
                return;
            }
            peerConnection = FACTORY.createPeerConnection(configuration, new PeerObserver());
            if (closed.get()) {
                peerConnection.close();
                return;
            }
            synchronized (pendingCandidates) {
                pendingCandidates.clear();
                remoteGeneration = 0;
            }
            createGuestChannels();
        } finally {
            replacingChannels.set(false);
        }
    }

    /**
     * Refused when there is no relay URL or Minecraft already has a connection; then the guest
     * fails and leaves. Otherwise it sends a "relay" signal so the other side joins too
     * (handleSignal calls refreshRelayAndActivate). It requests its own ticket without waiting for
     * that signal to be delivered.
     */
    private void requestRelayFallback() {
        if (relayUrl.isBlank() || hasMinecraftConnection()) {
            emitStatus("failed");
            closeAndReleaseGuest();
            return;
        }
        emitStatus("retrying");
        JsonObject message = new JsonObject();
        message.addProperty("kind", "relay");
        SignalingClient.sendSignal(code, token, guestId, message)
                .whenComplete((ignored, error) -> {
                    if (error != null) {
                        ZensaNexMod.LOGGER.warn(
                                "Could not announce Peerless relay fallback", error);
                    }
                });
        refreshRelayAndActivate();
    }

    /**
     * The URL from the ticket replaces relayUrl before activation. A null or blank ticket, a
     * request error, or an exception thrown inside activateRelay all end in relayFailed.
     */
    private void refreshRelayAndActivate() {
        SignalingClient.requestRelayTicket(code, token, guestId).thenAccept(url -> {
            if (url == null || url.isBlank()) {
                relayFailed(new IllegalStateException("Signaling did not issue a relay ticket"));
                return;
            }
            relayUrl = url;
            activateRelay();
        }).exceptionally(error -> {
            relayFailed(error);
            return null;
        });
    }

    // Relay failure is terminal; guests also release their slot.
    private void relayFailed(Throwable error) {
        if (closed.get()) {
            return;
        }
        ZensaNexMod.LOGGER.error("Could not obtain Peerless relay fallback", error);
        emitStatus("failed");
        if (host) {
            close();
        } else {
            closeAndReleaseGuest();
        }
    }

    /**
     * Both local fallback and a remote "relay" signal can arrive here; the compare-and-set on
     * relayActive lets only the first one build a bridge.
     */
    private void activateRelay() {
        if (hasMinecraftConnection()) {
            // An established Minecraft connection cannot move to the relay;
            // it has to reconnect.
            relayFailed(new IOException("Minecraft connection needs to reconnect"));
            return;
        }
        if (closed.get() || relayUrl.isBlank() || !relayActive.compareAndSet(false, true)) {
            return;
        }
        ZensaNexMod.LOGGER.warn("Direct P2P route unavailable; switching to secure WSS relay");
        try {
            // The ticket identifies the sender: the host uses the guest id, or "host" when that is
            // null; the guest uses its token. The last argument is the role.
            String fallbackTicket = RelayTicketSigner.createFallbackTicket(
                    code, host ? (guestId != null ? guestId : "host") : token,
                    host ? "host" : "guest");
            relayBridge = host
                    ? RelayTcpBridge.forHost(relayUrl, fallbackTicket, gamePort,
                    this::relayPaired, this::relayClosed)
                    : RelayTcpBridge.forGuest(relayUrl, fallbackTicket, guestReady,
                    this::relayPaired, this::relayClosed);
            if (closed.get()) {
                relayBridge.close();
            }
        } catch (IOException error) {
            // Reset so the flag does not block observer handling; fail then closes the session
            // anyway.
            relayActive.set(false);
            fail("Could not create Peerless relay bridge", error);
        }
    }

    /**
     * migratingToRelay is set before the direct bridge closes, so that close does not end the
     * session. The recoveryGeneration bump cancels pending timers, and channelConnected stops any
     * further ICE restarts.
     */
    private void relayPaired() {
        if (closed.get()) {
            return;
        }
        migratingToRelay.set(true);
        channelConnected.set(true);
        recoveryGeneration.incrementAndGet();
        if (bridge != null) {
            bridge.close();
            bridge = null;
        }
        VoiceChatUdpBridge voice = voiceBridge;
        if (voice != null) {
            // The relay carries gameplay only, so voice chat is closed.
            ZensaNexMod.LOGGER.info("The WSS relay carries gameplay only; voice chat stays off on this route");
            voice.close();
        }
        // relayActive already makes the observer ignore the resulting state
        // changes.
        peerConnection.close();
        emitStatus("connected_relay");
    }

    private void relayClosed() {
        if (!closed.get()) {
            emitStatus("failed");
            if (host) {
                close();
            } else {
                closeAndReleaseGuest();
            }
        }
    }

    /**
     * True once the guest has confirmed its join, or while the direct bridge reports a live TCP
     * connection. The host relies on the bridge alone.
     */
    private boolean hasMinecraftConnection() {
        DataChannelTcpBridge current = bridge;
        return minecraftJoined.get() || (current != null && current.hasTcpConnection());
    }

    /**
     * Returns false when interrupted and restores the interrupt flag; every timer treats false as
     * cancellation.
     */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Checks relay, srflx, prflx and host in that order on the lowercased SDP. For example, "...
     * typ srflx raddr ..." gives "srflx".
     */
    private static String candidateType(String sdp) {
        String normalized = sdp.toLowerCase();
        if (normalized.contains(" typ relay")) return "relay";
        if (normalized.contains(" typ srflx")) return "srflx";
        if (normalized.contains(" typ prflx")) return "prflx";
        if (normalized.contains(" typ host")) return "host";
        return "unknown";
    }

    /**
     * Waits 500 ms after CONNECTED so that stats are available. It prefers the transport's
     * selected pair and falls back to the first nominated pair. RTT arrives in seconds and is
     * logged in milliseconds, so 0.0234 becomes "23.4 ms". If either end of the pair is a relay
     * candidate, status becomes connected_relay.
     */
    private void logSelectedRoute() {
        P2PThreads.start("zensanex-route-stats", () -> {
            if (!sleep(500) || closed.get()) {
                return;
            }
            peerConnection.getStats(report -> {
                try {
                    Map<String, RTCStats> stats = report.getStats();
                    String selectedPairId = stats.values().stream()
                            .filter(stat -> stat.getType() == RTCStatsType.TRANSPORT)
                            .map(stat -> stat.getAttributes().get("selectedCandidatePairId"))
                            .filter(String.class::isInstance)
                            .map(String.class::cast)
                            .findFirst()
                            .orElse(null);
                    RTCStats pair = selectedPairId == null
                            ? null : stats.get(selectedPairId);
                    if (pair == null) {
                        pair = stats.values().stream()
                                .filter(stat -> stat.getType() == RTCStatsType.CANDIDATE_PAIR)
                                .filter(stat -> Boolean.TRUE.equals(stat.getAttributes().get("nominated")))
                                .findFirst()
                                .orElse(null);
                    }
                    if (pair == null) {
                        return;
                    }
                    // A missing id becomes the string "null", which matches no stat, so the
                    // attributes are logged as "unknown".
                    RTCStats local = stats.get(String.valueOf(pair.getAttributes().get("localCandidateId")));
                    RTCStats remote = stats.get(String.valueOf(pair.getAttributes().get("remoteCandidateId")));
                    Object rawRtt = pair.getAttributes().get("currentRoundTripTime");
                    String rtt = rawRtt instanceof Number number
                            ? String.format("%.1f ms", number.doubleValue() * 1000.0)
                            : "unknown";
                    String localType = statAttribute(local, "candidateType");
                    String remoteType = statAttribute(remote, "candidateType");
                    ZensaNexMod.LOGGER.info(
                            "P2P selected route: local {} {} -> remote {} {} | RTT {}",
                            localType, statAttribute(local, "protocol"),
                            remoteType, statAttribute(remote, "protocol"), rtt);
                    if (("relay".equals(localType) || "relay".equals(remoteType))
                            && peerConnection.getConnectionState()
                            == RTCPeerConnectionState.CONNECTED) {
                        emitStatus("connected_relay");
                    }
                } catch (RuntimeException error) {
                    ZensaNexMod.LOGGER.debug("Could not read P2P route stats", error);
                }
            });
        });
    }

    private static String statAttribute(RTCStats stat, String name) {
        return stat == null ? "unknown" : String.valueOf(stat.getAttributes().getOrDefault(name, "unknown"));
    }

    /**
     * A compare-and-set loop, so each distinct change reaches the callback once even when threads
     * race. Repeats are dropped, and once failed or room_closed has been emitted, nothing else is.
     * For example, after "failed", a later "connected" is ignored.
     */
    private void emitStatus(String next) {
        while (true) {
            String previous = currentStatus.get();
            if (next.equals(previous) || "failed".equals(previous)
                    || "room_closed".equals(previous)) {
                return;
            }
            if (currentStatus.compareAndSet(previous, next)) {
                status.accept(next);
                return;
            }
        }
    }

    // Test hook for the real ICE restart path.
    void forceIceRestartForTest() {
        restartIce("test request", true);
    }

    /**
     * Exposes the current negotiation generation.
     */
    int negotiationGenerationForTest() {
        return localGeneration.get();
    }

    /**
     * True when no offer is outstanding and the channel is up.
     */
    boolean negotiationCompletedForTest() {
        return !negotiationInProgress.get() && channelConnected.get();
    }

    /**
     * One instance per peer connection. Its epoch is read when the observer is constructed, which
     * is before the peer exists, so after replacement the new observer holds the new epoch.
     */
    private final class PeerObserver implements PeerConnectionObserver {
        // Callbacks from a replaced peer connection are ignored.
        private final int epoch = peerEpoch.get();

        @Override
        public void onIceCandidate(RTCIceCandidate candidate) {
            if (closed.get() || epoch != peerEpoch.get()) {
                return;
            }
            sendCandidate(candidate);
        }

        /**
         * The host receives the channels the guest created and routes them by label.
         */
        @Override
        public void onDataChannel(RTCDataChannel channel) {
            if (closed.get() || epoch != peerEpoch.get()) {
                return;
            }
            if (VoiceChatUdpBridge.LABEL.equals(channel.getLabel())) {
                attachVoiceChannel(channel);
                return;
            }
            attachDataChannel(channel);
        }

        /**
         * Once relayActive is set, every state change is ignored. CONNECTED cancels pending
         * timers, starts the stability timer and logs the route. DISCONNECTED waits out a grace
         * period before recovery. On FAILED, a guest recovers at once, while a host waits 120 s.
         * CLOSED ends the session only for a host.
         */
        @Override
        public void onConnectionChange(RTCPeerConnectionState state) {
            if (closed.get() || epoch != peerEpoch.get()) {
                return;
            }
            ZensaNexMod.LOGGER.info("P2P {} connection state: {}", host ? "host" : "guest", state);
            if (relayActive.get()) {
                return;
            }
            if (state == RTCPeerConnectionState.CONNECTED) {
                everConnected.set(true);
                channelConnected.set(true);
                recoveryGeneration.incrementAndGet();
                scheduleStableConnectionReset();
                emitStatus("connected");
                logSelectedRoute();
            } else if (state == RTCPeerConnectionState.DISCONNECTED) {
                channelConnected.set(false);
                stabilityGeneration.incrementAndGet();
                emitStatus("retrying");
                // DISCONNECTED often heals by itself, so wait out a grace
                // period before recovering.
                scheduleRecovery("peer disconnected",
                        host ? 120_000L : DISCONNECTED_GRACE_MS);
            } else if (state == RTCPeerConnectionState.FAILED) {
                channelConnected.set(false);
                stabilityGeneration.incrementAndGet();
                if (host) {
                    // The host leaves recovery to the guest and only closes
                    // the slot if it never recovers.
                    scheduleRecovery("awaiting guest ICE recovery", 120_000L);
                } else {
                    scheduleRecovery("peer connection failed", 0L);
                }
            } else if (state == RTCPeerConnectionState.CLOSED) {
                channelConnected.set(false);
                if (host) {
                    close();
                }
            }
        }

        @Override
        public void onIceConnectionChange(RTCIceConnectionState state) {
            if (closed.get() || epoch != peerEpoch.get()) {
                return;
            }
            ZensaNexMod.LOGGER.info("P2P {} ICE state: {}", host ? "host" : "guest", state);
        }

        @Override
        public void onIceGatheringChange(RTCIceGatheringState state) {
            if (closed.get() || epoch != peerEpoch.get()) {
                return;
            }
            // When gathering completes, the counts are appended sorted, for example "[host:2,
            // srflx:1]".
            ZensaNexMod.LOGGER.info("P2P {} ICE gathering: {}{}", host ? "host" : "guest", state,
                    state == RTCIceGatheringState.COMPLETE
                            ? " candidates=" + localCandidateTypes.entrySet().stream()
                            .map(entry -> entry.getKey() + ":" + entry.getValue().get())
                            .sorted().toList() : "");
        }

        @Override
        public void onIceCandidateError(RTCPeerConnectionIceErrorEvent event) {
            if (closed.get() || epoch != peerEpoch.get()) {
                return;
            }
            ZensaNexMod.LOGGER.warn("P2P {} ICE candidate error {} via {}: {}",
                    host ? "host" : "guest", event.getErrorCode(), event.getUrl(),
                    event.getErrorText());
        }
    }

    /**
     * A remote candidate held until the remote description for its generation has been applied.
     */
    private record PendingCandidate(int generation, RTCIceCandidate candidate) {
    }

    /**
     * The compare-and-set makes teardown and the callback run only once. Bridge and peer close
     * errors are swallowed, and any close callbacks that re-enter see closed already set and
     * return.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        negotiationInProgress.set(false);
        closeResource(bridge);
        closeResource(voiceBridge);
        closeResource(relayBridge);
        try {
            peerConnection.close();
        } catch (Exception ignored) {
        }
        // Notify the owner once everything is closed.
        if (onTerminated != null) {
            try {
                onTerminated.run();
            } catch (Exception error) {
                ZensaNexMod.LOGGER.warn("Error running WebRtcSession onTerminated callback", error);
            }
        }
    }

    private static void closeResource(AutoCloseable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (Exception ignored) {
        }
    }

    // Guests release their slot in the room after closing.
    CompletableFuture<Void> closeAndReleaseGuest() {
        close();
        if (host) {
            return CompletableFuture.completedFuture(null);
        }
        return SignalingClient.leaveRoom(code, token).exceptionally(error -> {
            ZensaNexMod.LOGGER.warn("Could not release P2P guest slot", error);
            return null;
        });
    }

    /**
     * Guest only. The flag is set before the server call, so relay fallback is refused even if the
     * confirmation fails. That failure is only logged.
     */
    CompletableFuture<Void> markMinecraftJoined() {
        if (host || closed.get()) {
            return CompletableFuture.completedFuture(null);
        }
        minecraftJoined.set(true);
        return SignalingClient.markGuestJoined(code, token).exceptionally(error -> {
            ZensaNexMod.LOGGER.warn("Could not confirm Minecraft join", error);
            return null;
        });
    }
}
