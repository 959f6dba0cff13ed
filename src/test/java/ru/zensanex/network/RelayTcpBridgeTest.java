/*
 * Checks the relay bridge end to end against a local WebSocket relay. A host bridge is pointed at
 * a loopback game socket, and a guest bridge reports the local port it listens on. The test checks
 * that bytes cross both ways and that closing the guest fires the host's close callback. The relay
 * is stopped in the finally block, even when an assertion fails.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.WssRelay;

class RelayTcpBridgeTest {
    @Test
    void pairedBridgesCarryBytesBothWaysAndClosingOneEndsTheOther() throws Exception {
        WssRelay relay = new WssRelay(SignalingTest.freePort());
        relay.start();
        // Pauses so the relay is listening before either bridge connects to it.
        Thread.sleep(300L);
        String url = "ws://127.0.0.1:" + relay.getPort();
        // Counts two pairing callbacks, one from each bridge, so the wait passes only once both
        // sides report being paired.
        CountDownLatch paired = new CountDownLatch(2);
        CountDownLatch hostClosed = new CountDownLatch(1);
        CompletableFuture<Integer> guestPort = new CompletableFuture<>();
        // Both tickets name the same room code and guest id and differ only in role, which is what
        // lets the relay pair the host with this guest.
        try (ServerSocket game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             RelayTcpBridge host = RelayTcpBridge.forHost(url, RelayTicketSigner.createFallbackTicket("ABCD-EFGH", "guest-1", "host"),
                     game.getLocalPort(), paired::countDown, hostClosed::countDown)) {
            RelayTcpBridge guest = RelayTcpBridge.forGuest(url, RelayTicketSigner.createFallbackTicket("ABCD-EFGH", "guest-1", "guest"),
                    guestPort::complete, paired::countDown, () -> { });
            // The guest's listening port arrives through its port callback. A client connecting
            // there should make the host bridge open a connection to the game socket, which
            // accept() waits for.
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), guestPort.get(10, TimeUnit.SECONDS));
                 Socket server = game.accept()) {
                assertTrue(paired.await(5, TimeUnit.SECONDS));
                client.getOutputStream().write("hello".getBytes());
                assertArrayEquals("hello".getBytes(), server.getInputStream().readNBytes(5));
                server.getOutputStream().write("world".getBytes());
                assertArrayEquals("world".getBytes(), client.getInputStream().readNBytes(5));
            }
            // The guest is closed by hand so the test can then wait up to 10 seconds for the
            // host's close callback to count down hostClosed.
            guest.close();
            assertTrue(hostClosed.await(10, TimeUnit.SECONDS));
        } finally {
            relay.stop();
        }
    }
}
