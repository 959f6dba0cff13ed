/*
 * Starts three loopback UDP responders and one silent socket, then asks FastStunProber for the 3
 * best of four endpoints. The silent one must be dropped, and all three responders kept. The first
 * two picks must not both be the "local" provider's, which shows providers are spread before a
 * second server from the same one.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FastStunProberTest {
    @Test
    void respondersAreKeptTheSilentOneDroppedAndProvidersSpreadFirst() throws Exception {
        // All four sockets close at the end of the try, which also ends the responder threads.
        try (DatagramSocket first = responder(); DatagramSocket second = responder(); DatagramSocket other = responder();
             DatagramSocket silent = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            FastStunProber.StunEndpoint a = endpoint("local", first);
            FastStunProber.StunEndpoint b = endpoint("local", second);
            FastStunProber.StunEndpoint c = endpoint("other", other);
            FastStunProber.StunEndpoint dead = endpoint("dead", silent);

            // Four candidates and a limit of 3, so dropping exactly the silent endpoint leaves
            // exactly three.
            List<String> chosen = FastStunProber.probeAndSelectFastest(List.of(a, b, dead, c), 3);
            assertEquals(3, chosen.size());
            assertFalse(chosen.contains(dead.toUrl()));
            assertEquals(Set.of(a.toUrl(), b.toUrl(), c.toUrl()), Set.copyOf(chosen));
            // With two "local" servers and one "other", a spread ordering puts one of each first.
            assertFalse(Set.of(a.toUrl(), b.toUrl()).containsAll(chosen.subList(0, 2)), "one server per provider first");
        }
    }

    private static FastStunProber.StunEndpoint endpoint(String provider, DatagramSocket socket) {
        return new FastStunProber.StunEndpoint(provider, "127.0.0.1", socket.getLocalPort());
    }

    // Answers each binding request with a binding response carrying its transaction id.
    private static DatagramSocket responder() throws Exception {
        // Port 0 gives each responder its own free loopback port.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    // Keeps the 20-byte STUN header of the request, including its transaction id,
                    // and sets the message type to 0x0101, a binding success response.
                    byte[] response = java.util.Arrays.copyOf(buffer, 20);
                    response[0] = 0x01;
                    response[1] = 0x01;
                    socket.send(new DatagramPacket(response, 20, request.getSocketAddress()));
                } catch (Exception closed) {
                    return;
                }
            }
        });
        // Daemon, so a responder left running does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }
}
