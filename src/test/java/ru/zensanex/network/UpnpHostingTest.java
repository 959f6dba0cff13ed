/*
 * Checks that hosting a room maps the ICE ports at a local router reached through SSDP on the port
 * the test sets. It also checks that closing the host deletes those mappings again. Each check is
 * polled, since the mappings appear and disappear asynchronously.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import standin.Router;

class UpnpHostingTest {
    @Test
    void hostingMapsTheIcePortsAtTheRouterAndClosingTheHostDeletesThem() throws Exception {
        Router router = new Router(SignalingTest.freePort());
        try {
            System.setProperty("zensanex.ssdpPort", String.valueOf(router.ssdpPort()));
            P2PManager.host(SignalingClient.createRoom(25565, 1).join(), 25565, 1, state -> { });
            // Exactly the nine ports 49160 to 49168 inclusive must be mapped, no more and no
            // fewer.
            Set<Integer> icePorts = IntStream.rangeClosed(49160, 49168).boxed().collect(Collectors.toSet());
            waitFor(() -> router.mappings().keySet().equals(icePorts));
            // Every mapping must point at the loopback address.
            assertEquals(Set.of("127.0.0.1"), Set.copyOf(router.mappings().values()));

            P2PManager.closeHost();
            waitFor(() -> router.mappings().isEmpty());
        } finally {
            router.close();
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds. It then asserts once more, so a condition
     * still false fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100L);
        }
        assertEquals(true, condition.getAsBoolean());
    }
}
