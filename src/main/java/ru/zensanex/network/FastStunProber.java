/*
 * Measures round-trip time to public STUN servers by sending one Binding Request over UDP to each,
 * then picks a short, provider-diverse list of the fastest responders. getBestServersNonBlocking
 * returns the cached list at once. When the cache is stale, it starts one background refresh,
 * guarded by PROBE_IN_FLIGHT, which calls probeAndSelectFastest. That method probes every endpoint
 * in parallel through probeSingle, which counts a reply only if isValidResponse matches its type,
 * cookie and transaction ID. Until a refresh succeeds, callers get the built-in default list.
 */
package ru.zensanex.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FastStunProber {
    /**
     * provider groups endpoints for the one-per-provider rule in probeAndSelectFastest, and toUrl
     * builds the "stun:host:port" string that the cache stores.
     */
    public record StunEndpoint(String provider, String host, int port) {
        public String toUrl() {
            return "stun:" + host + ":" + port;
        }
    }

    /**
     * rttMs is the send-to-receive time truncated to whole milliseconds; probeSingle signals a
     * failed endpoint with null rather than a ProbeResult.
     */
    public record ProbeResult(StunEndpoint endpoint, long rttMs) {}

    // Global STUN pool, probed for the fastest servers
    public static final List<StunEndpoint> GLOBAL_POOL = List.of(
            // Cloudflare
            new StunEndpoint("cloudflare", "stun.cloudflare.com", 3478),

            // SIPnet
            new StunEndpoint("sipnet", "stun.sipnet.net", 3478),
            new StunEndpoint("sipnet", "stun.sipnet.ru", 3478),

            // Linphone
            new StunEndpoint("linphone", "stun.linphone.org", 3478),

            // Nextcloud Talk
            new StunEndpoint("nextcloud", "stun.nextcloud.com", 3478),

            // BlackBerry
            new StunEndpoint("blackberry", "stun.voip.blackberry.com", 3478),

            // Google
            new StunEndpoint("google", "stun1.l.google.com", 19302),
            new StunEndpoint("google", "stun2.l.google.com", 19302),
            new StunEndpoint("google", "stun.l.google.com", 19302),

            // 12Connect
            new StunEndpoint("12connect", "stun.12connect.com", 3478),

            // FreeSWITCH
            new StunEndpoint("freeswitch", "stun.freeswitch.org", 3478),

            // Twilio Global
            new StunEndpoint("twilio", "global.stun.twilio.com", 3478)
    );

    // Standard STUN Binding Request constants
    private static final int STUN_MAGIC_COOKIE = 0x2112A442;
    private static final short STUN_BINDING_REQUEST = 0x0001;
    private static final short STUN_BINDING_RESPONSE = 0x0101;
    /**
     * Bounds each single receive; OVERALL_PROBE_TIMEOUT_MS below caps the whole collection phase,
     * so a refresh waits about 600 ms however many endpoints are probed.
     */
    private static final int SOCKET_TIMEOUT_MS = 350;
    private static final long OVERALL_PROBE_TIMEOUT_MS = 600;

    // Background cache state
    private static final long CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Matches the four entries of the default cachedServers list.
     */
    private static final int DESIRED_SERVER_COUNT = 4;

    // Secure random generator for Transaction IDs
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Set while a refresh thread runs, so concurrent callers start at most one probe at a time.
     */
    private static final AtomicBoolean PROBE_IN_FLIGHT = new AtomicBoolean(false);

    /**
     * Volatile and replaced as a whole by the refresh thread, so readers see either the old or the
     * new list and never a half-built one.
     */
    private static volatile List<String> cachedServers = List.of(
            "stun:stun.cloudflare.com:3478",
            "stun:stun.sipnet.net:3478",
            "stun:stun.linphone.org:3478",
            "stun:stun1.l.google.com:19302"
    );
    /**
     * Starting at 0 makes the first call see an expired cache and trigger a probe right away.
     */
    private static volatile long lastCacheUpdateMs = 0;

    private FastStunProber() {}

    /**
     * Returns the cached fastest servers, refreshing them in the background once the cache is stale.
     */
    public static List<String> getBestServersNonBlocking() {
        long now = System.currentTimeMillis();
        
        // Trigger asynchronous refresh if TTL has elapsed
        if (now - lastCacheUpdateMs > CACHE_TTL_MS && PROBE_IN_FLIGHT.compareAndSet(false, true)) {
            // The probe runs on its own thread, so this call still returns the current list;
            // callers see the fresh servers only on a later call.
            P2PThreads.start("peerless-stun-refresh", () -> {
                try {
                    List<String> fresh = probeAndSelectFastest(GLOBAL_POOL, DESIRED_SERVER_COUNT);
                    // If every endpoint failed, the old list stays and the timestamp is left
                    // unchanged, so the next call retries at once.
                    if (!fresh.isEmpty()) {
                        cachedServers = Collections.unmodifiableList(fresh);
                        lastCacheUpdateMs = System.currentTimeMillis();
                    }
                } finally {
                    // Cleared in finally so a failed probe does not block all future refreshes.
                    PROBE_IN_FLIGHT.set(false);
                }
            });
        }
        
        return cachedServers;
    }

    /**
     * Concurrently pings the pool with raw UDP sockets.
     * Discards unresponsive/filtered endpoints and prefers one server from each
     * unique provider, filling up with the fastest remaining ones if needed.
     */
    public static List<String> probeAndSelectFastest(List<StunEndpoint> pool, int maxCount) {
        // A new pool per call gives each endpoint its own thread; daemon threads keep lingering
        // probes from holding the JVM open.
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "peerless-stun-probe");
            thread.setDaemon(true);
            return thread;
        });

        try {
            List<Future<ProbeResult>> futures = new ArrayList<>(pool.size());
            for (StunEndpoint endpoint : pool) {
                futures.add(executor.submit(() -> probeSingle(endpoint)));
            }

            List<ProbeResult> successful = new ArrayList<>();
            long deadline = System.currentTimeMillis() + OVERALL_PROBE_TIMEOUT_MS;

            for (Future<ProbeResult> f : futures) {
                // All futures share one deadline, so slow early futures shrink the wait left for
                // later ones: if the first takes 400 ms, the rest share about 200 ms. The floor of
                // 1 ms turns an expired deadline into a brief poll that still collects results
                // already done.
                long remaining = Math.max(1, deadline - System.currentTimeMillis());
                try {
                    ProbeResult result = f.get(remaining, TimeUnit.MILLISECONDS);
                    if (result != null) {
                        successful.add(result);
                    }
                } catch (Exception ignored) {
                    // A timeout or any other failure from get drops that endpoint from the
                    // results.
                    f.cancel(true);
                }
            }

            // Sort successful results by fastest response time (RTT)
            successful.sort(Comparator.comparingLong(ProbeResult::rttMs));

            // Select servers avoiding duplication of the same company/provider
            List<String> selectedUrls = new ArrayList<>(maxCount);
            Set<String> chosenProviders = new HashSet<>();

            for (ProbeResult pr : successful) {
                // Set.add returns false for a provider already seen, so only the fastest endpoint
                // of each provider is taken: with RTTs google 20, google 25, cloudflare 30, this
                // pass picks google 20 and cloudflare 30.
                if (chosenProviders.add(pr.endpoint().provider())) {
                    selectedUrls.add(pr.endpoint().toUrl());
                    if (selectedUrls.size() >= maxCount) {
                        break;
                    }
                }
            }

            // Fallback: If we couldn't fill maxCount with distinct providers, just add fastest remaining
            if (selectedUrls.size() < maxCount) {
                // The second pass fills up in RTT order regardless of provider, skipping URLs
                // already taken; continuing the example with maxCount 4, it adds google 25, giving
                // three URLs. The result can be shorter than maxCount, or empty.
                for (ProbeResult pr : successful) {
                    String url = pr.endpoint().toUrl();
                    if (!selectedUrls.contains(url)) {
                        selectedUrls.add(url);
                        if (selectedUrls.size() >= maxCount) {
                            break;
                        }
                    }
                }
            }

            return selectedUrls;
        } finally {
            // shutdown does not interrupt probes still running; they end when their socket timeout
            // expires.
            executor.shutdown();
        }
    }

    /**
     * Builds the 20-byte STUN header: message type, zero attribute length, the fixed magic cookie
     * and a random 12-byte transaction ID. Timeouts and failed host lookups are IOExceptions, so
     * they also end in null.
     */
    public static ProbeResult probeSingle(StunEndpoint endpoint) {
        byte[] txId = new byte[12];
        RANDOM.nextBytes(txId);

        ByteBuffer request = ByteBuffer.allocate(20);
        request.putShort(STUN_BINDING_REQUEST);
        request.putShort((short) 0); // length: 0
        request.putInt(STUN_MAGIC_COOKIE);
        request.put(txId);

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);

            // Host lookup happens before the timer starts, so DNS time is left out of the RTT but
            // still counts against the overall deadline.
            InetAddress address = InetAddress.getByName(endpoint.host());
            // Connecting the socket means only datagrams from this server's address are received.
            socket.connect(new InetSocketAddress(address, endpoint.port()));

            byte[] sendData = request.array();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length);
            byte[] receiveBuffer = new byte[512];
            DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

            long start = System.nanoTime();
            socket.send(sendPacket);
            // Only one datagram is read; if it fails validation, the endpoint is treated as failed
            // rather than waiting for another.
            socket.receive(receivePacket);
            long elapsedNanos = System.nanoTime() - start;

            if (isValidResponse(receiveBuffer, receivePacket.getLength(), txId)) {
                return new ProbeResult(endpoint, TimeUnit.NANOSECONDS.toMillis(elapsedNanos));
            }
        } catch (IOException e) {
            // Failed/blocked endpoint or UDP port block — silently ignore
        }
        return null;
    }

    /**
     * Validates if the returned packet is a valid STUN Binding Response matching our Transaction ID.
     */
    static boolean isValidResponse(byte[] buffer, int length, byte[] expectedTxId) {
        // A STUN header is 20 bytes, and this check comes before any indexing so shorter packets
        // cannot read past the received data.
        if (length < 20) return false;

        // Read Message Type (2 bytes)
        short messageType = (short) (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
        if (messageType != STUN_BINDING_RESPONSE) return false;

        // Read Magic Cookie (4 bytes)
        int magicCookie = ((buffer[4] & 0xFF) << 24) |
                          ((buffer[5] & 0xFF) << 16) |
                          ((buffer[6] & 0xFF) << 8) |
                          (buffer[7] & 0xFF);
        if (magicCookie != STUN_MAGIC_COOKIE) return false;

        // Compare Transaction ID (12 bytes)
        return Arrays.equals(buffer, 8, 20, expectedTxId, 0, 12);
    }
}
