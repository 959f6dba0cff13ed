/*
 * Gives the screens and sessions one entry point for signaling. Room, signal, leave, close and
 * status calls go to DecentralizedSignaling unchanged. A relay ticket is signed locally, and a
 * guest join needs no call at all. Errors meant to be told apart are thrown as SignalingException,
 * and errorCode finds one anywhere in a cause chain. Version strings come from SharedConstants and
 * from the mod's own mods.toml, and default ICE servers come from FastStunProber.
 */
package ru.zensanex.network;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;

/**
 * The signaling operations the sessions and screens use, handed on to
 * {@link DecentralizedSignaling}. Failures that the callers tell apart carry
 * an error code, read back with {@link #errorCode(Throwable)}.
 */
public final class SignalingClient {
    /**
     * Read once, when the class is loaded.
     */
    private static final String MOD_VERSION = readModVersion();

    public record CreatedRoom(String code, String token, long expiresAt, List<IceServer> iceServers) {
    }

    public record RoomInfo(String code, String token, int gamePort, String minecraftVersion, String modVersion,
                           List<IceServer> iceServers, String relayUrl) {
    }

    public record IceServer(List<String> urls, String username, String credential) {
    }

    public record HostStatus(int onlinePlayers, int availableSlots) {
    }

    /**
     * This is unchecked so it can travel through CompletableFuture stages, which wrap it in a
     * CompletionException. errorCode digs it back out.
     */
    private static final class SignalingException extends RuntimeException {
        private final String code;

        private SignalingException(String code) {
            super("Signaling error: " + code);
            this.code = code;
        }
    }

    private SignalingClient() {
    }

    public static CompletableFuture<CreatedRoom> createRoom(int gamePort, int onlinePlayers) {
        return DecentralizedSignaling.createRoom(gamePort, onlinePlayers);
    }

    public static CompletableFuture<RoomInfo> findRoom(String code) {
        // Sends the running game and mod versions along with the room code.
        return DecentralizedSignaling.findRoom(code, currentMinecraftVersion(), currentModVersion());
    }

    static CompletableFuture<Void> sendSignal(String code, String token, String guestId, JsonObject message) {
        return DecentralizedSignaling.sendSignal(code, token, guestId, message);
    }

    /**
     * The overloads without a guest id pass null for it.
     */
    static CompletableFuture<JsonObject> pollSignal(String code, String token) {
        return pollSignal(code, token, null);
    }

    static CompletableFuture<JsonObject> pollSignal(String code, String token, String guestId) {
        return DecentralizedSignaling.pollSignal(code, token, guestId);
    }

    static CompletableFuture<Void> leaveRoom(String code, String token) {
        return leaveRoom(code, token, null);
    }

    static CompletableFuture<Void> leaveRoom(String code, String token, String guestId) {
        return DecentralizedSignaling.leaveRoom(code, token, guestId);
    }

    static CompletableFuture<Void> closeRoom(String code, String token) {
        return DecentralizedSignaling.closeRoom(code, token);
    }

    static CompletableFuture<HostStatus> updateHostStatus(String code, String token, int onlinePlayers) {
        return DecentralizedSignaling.updateHostStatus(code, token, onlinePlayers);
    }

    /** The relay URL for this peer: the host's for a guest id, else the guest's own. */
    static CompletableFuture<String> requestRelayTicket(String code, String token, String guestId) {
        try {
            // A non-null guestId makes a ticket signed as host, with the guest id as the peer id.
            // Otherwise the token is the id and the role is guest. The result is an empty string
            // when zensanex.relayUrl is blank, and a signing failure becomes a failed future
            // instead of a thrown exception.
            return CompletableFuture.completedFuture(guestId != null
                    ? RelayTicketSigner.createTicket(code, guestId, "host")
                    : RelayTicketSigner.createTicket(code, token, "guest"));
        } catch (IOException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    /** Decentralized rooms keep no slot bookkeeping to confirm, so a join needs no message. */
    static CompletableFuture<Void> markGuestJoined(String code, String token) {
        return CompletableFuture.completedFuture(null);
    }

    static RuntimeException signalingError(String code) {
        // Returned rather than thrown, so callers can throw it or complete a future exceptionally
        // with it.
        return new SignalingException(code);
    }

    public static String errorCode(Throwable throwable) {
        // Walks the whole cause chain: a CompletionException caused by a SignalingException with
        // code abc gives abc. Null input and chains without one give unknown.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SignalingException signaling) {
                return signaling.code;
            }
        }
        return "unknown";
    }

    static String currentMinecraftVersion() {
        return SharedConstants.VERSION_STRING;
    }

    public static String currentModVersion() {
        return MOD_VERSION;
    }

    static List<IceServer> defaultIceServers() {
        // Each probed URL becomes its own IceServer, with an empty username and credential.
        return FastStunProber.getBestServersNonBlocking().stream()
                .map(url -> new IceServer(List.of(url), "", ""))
                .toList();
    }

    private static String readModVersion() {
        try (InputStream in = SignalingClient.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            // Multiline mode anchors on any line start, and the first version = "..." line wins:
            // version = "1.4" gives 1.4. A missing resource is matched as an empty string and
            // gives unknown.
            Matcher version = Pattern.compile("(?m)^version\\s*=\\s*\"([^\"]+)\"")
                    .matcher(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return version.find() ? version.group(1) : "unknown";
        } catch (IOException error) {
            return "unknown";
        }
    }
}
