// Stand-in for a Nostr relay (NIP-01), only what NostrSignalingProvider uses:
// REQ with a kinds and #d filter, EVENT forwarded to every matching subscription,
// CLOSE. Nothing is stored. Start: java -cp ... standin.NostrRelay [port]
package standin;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class NostrRelay extends WebSocketServer {
    private record Subscription(WebSocket socket, String id, JsonObject filter) {
    }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public NostrRelay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new NostrRelay(args.length > 0 ? Integer.parseInt(args[0]) : 7447).start();
    }

    @Override
    public void onStart() {
        System.out.println("Nostr relay stand-in on ws://127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonArray message = JsonParser.parseString(text).getAsJsonArray();
        String id = message.get(1).isJsonPrimitive() ? message.get(1).getAsString() : "";
        switch (message.get(0).getAsString()) {
            case "REQ" -> {
                subscriptions.removeIf(sub -> sub.socket() == socket && sub.id().equals(id));
                subscriptions.add(new Subscription(socket, id, message.get(2).getAsJsonObject()));
                socket.send("[\"EOSE\"," + message.get(1) + "]");
            }
            case "EVENT" -> {
                // The event is forwarded and acknowledged with OK true without verifying its id or
                // signature, which NIP-01 relays check before accepting.
                JsonObject event = message.get(1).getAsJsonObject();
                for (Subscription sub : subscriptions) {
                    if (matches(sub.filter(), event)) {
                        JsonArray forward = new JsonArray();
                        forward.add("EVENT");
                        forward.add(sub.id());
                        forward.add(event);
                        sub.socket().send(forward.toString());
                    }
                }
                socket.send("[\"OK\"," + event.get("id") + ",true,\"\"]");
            }
            case "CLOSE" -> subscriptions.removeIf(sub -> sub.socket() == socket && sub.id().equals(id));
            default -> socket.send("[\"NOTICE\",\"unsupported message\"]");
        }
    }

    /**
     * Only kinds and #d are matched; other filter fields such as ids, authors, since, until and
     * limit are ignored, whereas NIP-01 relays apply them.
     */
    private static boolean matches(JsonObject filter, JsonObject event) {
        if (filter.has("kinds") && !filter.getAsJsonArray("kinds").contains(event.get("kind"))) {
            return false;
        }
        if (!filter.has("#d")) {
            return true;
        }
        for (JsonElement tag : event.getAsJsonArray("tags")) {
            JsonArray values = tag.getAsJsonArray();
            if (values.size() > 1 && "d".equals(values.get(0).getAsString()) && filter.getAsJsonArray("#d").contains(values.get(1))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        subscriptions.removeIf(sub -> sub.socket() == socket);
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
        System.out.println("Nostr relay stand-in: " + error);
    }
}
