/*
 * Exchanges signaling messages through Nostr relays over a WebSocket. start connects to the first
 * reachable relay, subscribe sends a REQ filtered on the signaling kind and a d tag, and publish
 * builds, hashes and signs an event and sends it in an EVENT envelope. The listener joins incoming
 * text frames into whole messages, parses them and passes each to the callback as topic hash,
 * target and content, skipping events signed with this instance's key. The socket, subscription id
 * and topic are shared state under the instance lock, and a relay close or error makes
 * connectionLost reconnect and renew the subscription. subscribe and publish do nothing until
 * start succeeds.
 */
package ru.zensanex.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Client for the Nostr public relay network.
 * Uses the Java WebSocket API and signs signaling events with BIP-340 Schnorr signatures.
 */
public final class NostrSignalingProvider implements AutoCloseable {
    /**
     * Used when no list is given or the list is empty; in the one-argument constructor a
     * comma-separated system property replaces it, split without trimming.
     */
    public static final List<String> DEFAULT_RELAYS = List.of(
            "wss://relay.primal.net",
            "wss://nos.lol",
            "wss://relay.damus.io"
    );
    /**
     * Used both as the kind in the subscription filter and as the kind of every published event,
     * so only peers using the same value see each other.
     */
    public static final int EVENT_KIND_SIGNALING = 29333;
    /**
     * Bounds the TCP connect and the WebSocket handshake; connectToRelay waits two seconds longer
     * than this for the handshake future.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(6);

    private final List<String> relays;
    private final Consumer<NostrMessage> onMessage;
    /**
     * A new key pair is generated for each instance; the hex public key marks outgoing events and
     * filters out echoes of them.
     */
    private final Bip340Schnorr.KeyPair keyPair;
    private final String pubKeyHex;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Collects the fragments of one text message until its last part arrives.
     */
    private final StringBuilder messageBuffer = new StringBuilder();

    private WebSocket webSocket;
    /**
     * Id of the REQ last sent, used by close to send CLOSE.
     */
    private String currentSubId;
    /**
     * Kept so that reconnect can subscribe again.
     */
    private String currentTopicHash;
    /**
     * Index of the relay last connected; start tries relays from there, wrapping around.
     */
    private int currentRelayIndex = 0;

    public record NostrMessage(String topicHash, String target, String payload) {}

    public NostrSignalingProvider(Consumer<NostrMessage> onMessage) {
        this(System.getProperty("zensanex.nostrRelays") == null ? DEFAULT_RELAYS : List.of(System.getProperty("zensanex.nostrRelays").split(",")), onMessage);
    }

    public NostrSignalingProvider(List<String> relays, Consumer<NostrMessage> onMessage) {
        this.relays = (relays == null || relays.isEmpty()) ? DEFAULT_RELAYS : relays;
        this.onMessage = onMessage;
        this.keyPair = Bip340Schnorr.generateKeyPair();
        this.pubKeyHex = HexFormat.of().formatHex(keyPair.publicKey());
    }

    public synchronized void start() throws Exception {
        if (running.get()) return;

        Exception lastError = null;
        for (int i = 0; i < relays.size(); i++) {
            // Tries every relay once, beginning with the last one used.
            String relayUrl = relays.get((currentRelayIndex + i) % relays.size());
            try {
                connectToRelay(relayUrl);
                currentRelayIndex = (currentRelayIndex + i) % relays.size();
                // running turns true only after a relay accepts, and from then on subscribe and
                // publish stop returning early.
                running.set(true);
                return;
            } catch (Exception err) {
                lastError = err;
                cleanupWebSocket();
            }
        }
        // The error from the last relay tried becomes the cause.
        throw new IllegalStateException("Failed to connect to any Nostr relay: " + relays, lastError);
    }

    private void connectToRelay(String relayUri) throws Exception {
        // A new HttpClient is built for each connection attempt.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
        
        CompletableFuture<WebSocket> wsFuture = client.newWebSocketBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .buildAsync(URI.create(relayUri), new WebSocketListener());
        
        // Blocks for at most 8 seconds; a timeout or failed handshake throws, and start moves on
        // to the next relay.
        this.webSocket = wsFuture.get(CONNECT_TIMEOUT.toSeconds() + 2, TimeUnit.SECONDS);
    }

    /**
     * Subscribes to signal events matching our unique topic hash.
     */
    public synchronized void subscribe(String topicHash) throws Exception {
        // Before start or after close the call is ignored, and the topic is not stored.
        if (!running.get()) return;
        // Stored before any reconnect, because reconnect ends by calling subscribe with this
        // value.
        this.currentTopicHash = topicHash;
        if (webSocket == null) {
            reconnect();
            return;
        }
        // Each request gets a new random subscription id.
        this.currentSubId = "sub-" + UUID.randomUUID().toString().substring(0, 8);

        JsonObject filter = new JsonObject();
        JsonArray kinds = new JsonArray();
        kinds.add(EVENT_KIND_SIGNALING);
        filter.add("kinds", kinds);

        // The "#d" filter matches events whose d tag equals topicHash, the same tag that publish
        // writes.
        JsonArray dTags = new JsonArray();
        dTags.add(topicHash);
        filter.add("#d", dTags);

        JsonArray req = new JsonArray();
        req.add("REQ");
        req.add(currentSubId);
        req.add(filter);

        // join waits until the frame is sent and rethrows any send failure.
        webSocket.sendText(req.toString(), true).join();
    }

    /**
     * Publishes a Nostr signaling event signed with BIP-340 Schnorr.
     */
    public synchronized void publish(String topicHash, String target, String payload) throws Exception {
        // Publishing before start returns silently rather than throwing.
        if (!running.get()) return;
        if (webSocket == null) reconnect();

        // Timestamps are whole seconds since the epoch.
        long createdAt = System.currentTimeMillis() / 1000L;
        
        JsonArray tags = new JsonArray();
        JsonArray dTag = new JsonArray();
        dTag.add("d");
        dTag.add(topicHash);
        tags.add(dTag);

        // A null or blank target adds no tag, and receivers then see an empty target.
        if (target != null && !target.isBlank()) {
            JsonArray targetTag = new JsonArray();
            targetTag.add("target");
            targetTag.add(target);
            tags.add(targetTag);
        }

        // The event ID is the SHA-256 hash of the canonical JSON array: 
        // [0, <pubkey>, <created_at>, <kind>, <tags>, <content>]
        String serializedEvent = serializeForId(pubKeyHex, createdAt, EVENT_KIND_SIGNALING, tags, payload);
        byte[] idHash;
        try {
            // The id is computed over exactly the tags and content placed in the event below, so
            // changing either after this point would leave id and signature not matching the
            // event.
            idHash = MessageDigest.getInstance("SHA-256").digest(serializedEvent.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }

        String idHex = HexFormat.of().formatHex(idHash);
        // The raw 32-byte hash, not its hex form, is what gets signed.
        byte[] sigBytes = Bip340Schnorr.sign(keyPair.privateKey(), idHash);
        String sigHex = HexFormat.of().formatHex(sigBytes);

        JsonObject eventObj = new JsonObject();
        eventObj.addProperty("id", idHex);
        eventObj.addProperty("pubkey", pubKeyHex);
        eventObj.addProperty("created_at", createdAt);
        eventObj.addProperty("kind", EVENT_KIND_SIGNALING);
        eventObj.add("tags", tags);
        eventObj.addProperty("content", payload);
        eventObj.addProperty("sig", sigHex);

        JsonArray eventEnvelope = new JsonArray();
        eventEnvelope.add("EVENT");
        eventEnvelope.add(eventObj);

        webSocket.sendText(eventEnvelope.toString(), true).join();
    }

    // The relay closed the connection: a running provider connects again at once,
    // or on its next publish or subscribe.
    private synchronized void connectionLost() {
        // Runs from the WebSocket listener callbacks; reconnect errors are ignored, which leaves
        // webSocket null so the next publish or subscribe tries again.
        cleanupWebSocket();
        if (running.get()) {
            try {
                reconnect();
            } catch (Exception ignored) {
            }
        }
    }

    // Connects again and renews the subscription.
    private void reconnect() throws Exception {
        // running is cleared so that start does not return at once, and restored in finally even
        // when start fails, so the provider stays running and later calls keep trying to
        // reconnect.
        running.set(false);
        try {
            start();
        } finally {
            running.set(true);
        }
        if (currentTopicHash != null) subscribe(currentTopicHash);
    }

    /**
     * Gson's toString writes compact JSON with no spaces, and that exact string is what gets
     * hashed for the event id.
     */
    private static String serializeForId(String pubkey, long createdAt, int kind, JsonArray tags, String content) {
        JsonArray array = new JsonArray();
        array.add(0);
        array.add(pubkey);
        array.add(createdAt);
        array.add(kind);
        array.add(tags);
        array.add(content);
        return array.toString();
    }

    private class WebSocketListener implements WebSocket.Listener {
        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // One text message may arrive as several fragments; they are joined and handled only
            // when last is true.
            messageBuffer.append(data);
            if (last) {
                String fullMessage = messageBuffer.toString();
                messageBuffer.setLength(0);
                handleRelayMessage(fullMessage);
            }
            // Requests the next message; without this the WebSocket delivers no further data.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            connectionLost();
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            connectionLost();
        }
    }

    private void handleRelayMessage(String jsonStr) {
        try {
            JsonElement parsed = JsonParser.parseString(jsonStr);
            if (!parsed.isJsonArray()) return;
            JsonArray array = parsed.getAsJsonArray();
            // Relay EVENT messages have the form ["EVENT", subscription id, event], so the event
            // is at index 2 and shorter arrays are skipped.
            if (array.size() < 3) return;

            String type = array.get(0).getAsString();
            if (!"EVENT".equals(type)) return;

            JsonObject event = array.get(2).getAsJsonObject();
            int kind = event.get("kind").getAsInt();
            if (kind != EVENT_KIND_SIGNALING) return;

            String senderPubkey = event.get("pubkey").getAsString();
            // Ignore our own events
            if (senderPubkey.equalsIgnoreCase(pubKeyHex)) return;

            String content = event.get("content").getAsString();
            
            // parse 'd' and 'target' tag
            String topicHash = "";
            // Missing tags leave topicHash and target empty; if a tag is repeated, the last one
            // wins.
            String target = "";
            if (event.has("tags") && event.get("tags").isJsonArray()) {
                for (JsonElement tagEl : event.get("tags").getAsJsonArray()) {
                    if (tagEl.isJsonArray()) {
                        JsonArray tag = tagEl.getAsJsonArray();
                        if (tag.size() >= 2) {
                            String tagName = tag.get(0).getAsString();
                            if ("d".equals(tagName)) topicHash = tag.get(1).getAsString();
                            if ("target".equals(tagName)) target = tag.get(1).getAsString();
                        }
                    }
                }
            }

            if (onMessage != null) {
                onMessage.accept(new NostrMessage(topicHash, target, content));
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public synchronized void close() {
        // Cleared first so that the close frame that follows does not cause connectionLost to
        // reconnect.
        running.set(false);
        if (webSocket != null && currentSubId != null) {
            try {
                JsonArray closeMsg = new JsonArray();
                closeMsg.add("CLOSE");
                closeMsg.add(currentSubId);
                // CLOSE ends the subscription on the relay and is not awaited.
                webSocket.sendText(closeMsg.toString(), true);
            } catch (Throwable ignored) {
            }
        }
        cleanupWebSocket();
    }

    /**
     * Sends a normal close frame and drops the reference, ignoring errors; webSocket stays null
     * until the next connect.
     */
    private synchronized void cleanupWebSocket() {
        if (webSocket != null) {
            try {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Goodbye");
            } catch (Throwable ignored) {
            }
            webSocket = null;
        }
    }
}
