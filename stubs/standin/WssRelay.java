// Stand-in for the Peerless WSS relay (plain ws:// on loopback). A connection
// presents its ticket (room.id.role.signature) as its first text message; a host
// and a guest of the same room are paired, the same peer id first, both are told
// "paired", and binary frames are forwarded both ways. When one side closes, so
// does its partner. Start: java -cp ... standin.WssRelay [port]
package standin;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class WssRelay extends WebSocketServer {
    private record Waiting(WebSocket socket, String room, String id, String role) {
    }

    private final List<Waiting> waiting = new ArrayList<>();
    private final Map<WebSocket, WebSocket> partners = new ConcurrentHashMap<>();

    public WssRelay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new WssRelay(args.length > 0 ? Integer.parseInt(args[0]) : 8790).start();
    }

    @Override
    public void onStart() {
        System.out.println("Relay stand-in on ws://127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket socket, String ticket) {
        String[] claims = ticket.split("\\.");
        if (claims.length != 4 || partners.containsKey(socket)) {
            socket.close(1008, "bad ticket");
            return;
        }
        Waiting self = new Waiting(socket, claims[0], claims[1], claims[2]);
        Waiting partner;
        synchronized (waiting) {
            partner = waiting.stream()
                    .filter(other -> other.room().equals(self.room()) && !other.role().equals(self.role()))
                    .min(Comparator.comparing(other -> other.id().equals(self.id()) ? 0 : 1))
                    .orElse(null);
            if (partner == null) {
                waiting.add(self);
                System.out.println("relay: " + self.role() + " " + self.id() + " waits");
                return;
            }
            waiting.remove(partner);
            partners.put(socket, partner.socket());
            partners.put(partner.socket(), socket);
        }
        System.out.println("relay: paired " + self.role() + " " + self.id() + " with " + partner.role() + " " + partner.id());
        socket.send("paired");
        partner.socket().send("paired");
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer data) {
        WebSocket partner = partners.get(socket);
        if (partner != null && partner.isOpen()) {
            partner.send(data);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (waiting) {
            waiting.removeIf(entry -> entry.socket() == socket);
        }
        WebSocket partner = partners.remove(socket);
        if (partner != null) {
            partners.remove(partner);
            partner.close();
        }
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
        System.out.println("relay: " + error);
    }
}
