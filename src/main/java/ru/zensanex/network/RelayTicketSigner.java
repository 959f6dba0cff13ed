package ru.zensanex.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;

/**
 * Tickets for the WSS relay. A ticket names the room by its topic hash, the
 * peer and its role, and is signed with the room's key, so the relay pairs a
 * room's host and guest without learning the room code. The relay's base URL
 * is the {@code zensanex.relayUrl} setting; blank means no relay.
 */
final class RelayTicketSigner {
    private RelayTicketSigner() {
    }

    /** The relay URL for this room, peer and role, carrying its ticket; blank without a relay. */
    static String createTicket(String code, String id, String role) throws IOException {
        String relayUrl = System.getProperty("zensanex.relayUrl", "").trim();
        if (relayUrl.isBlank()) {
            return "";
        }
        return relayUrl + (relayUrl.contains("?") ? "&" : "?") + "ticket=" + createFallbackTicket(code, id, role);
    }

    /** The ticket a relay connection presents: room.id.role.signature */
    static String createFallbackTicket(String code, String id, String role) throws IOException {
        String claims = SignalingCrypto.topicHash(code) + "." + id + "." + role;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(SignalingCrypto.deriveKey(code));
            byte[] signature = mac.doFinal(claims.getBytes(StandardCharsets.UTF_8));
            return claims + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not sign the relay ticket", error);
        }
    }
}
