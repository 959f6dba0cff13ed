/*
 * Keeps process-wide traffic figures for peer-to-peer bridges in static atomics. Package code
 * reports bridges opening and closing, bytes sent and received, and the current buffer size, and
 * snapshot reads these figures. Each counter updates atomically, but a snapshot reads them one at
 * a time, so its values need not come from a single instant.
 */
package ru.zensanex.network;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class P2PDiagnostics {
    private static final AtomicInteger ACTIVE_BRIDGES = new AtomicInteger();
    private static final AtomicLong BUFFERED_BYTES = new AtomicLong();
    private static final AtomicLong SENT_BYTES = new AtomicLong();
    private static final AtomicLong RECEIVED_BYTES = new AtomicLong();
    /**
     * Zero means no activity has been recorded yet; snapshot reports that as an idle time of -1.
     */
    private static final AtomicLong LAST_ACTIVITY_NANOS = new AtomicLong();

    private P2PDiagnostics() {
    }

    static void bridgeOpened() {
        ACTIVE_BRIDGES.incrementAndGet();
        LAST_ACTIVITY_NANOS.set(System.nanoTime());
    }

    static void bridgeClosed() {
        // Never falls below zero, even if closes outnumber opens; closing any bridge also resets
        // the buffered count.
        ACTIVE_BRIDGES.updateAndGet(value -> Math.max(0, value - 1));
        BUFFERED_BYTES.set(0L);
    }

    static void sent(long bytes, long bufferedBytes) {
        SENT_BYTES.addAndGet(bytes);
        BUFFERED_BYTES.set(bufferedBytes);
        LAST_ACTIVITY_NANOS.set(System.nanoTime());
    }

    static void received(long bytes) {
        RECEIVED_BYTES.addAndGet(bytes);
        LAST_ACTIVITY_NANOS.set(System.nanoTime());
    }

    static void buffered(long bytes) {
        BUFFERED_BYTES.set(bytes);
    }

    /**
     * returns an immutable snapshot of the current connection statistics
     */
    public static Snapshot snapshot() {
        long lastActivity = LAST_ACTIVITY_NANOS.get();
        // Converts nanoseconds to milliseconds: activity 2.5 seconds ago gives 2500, and the max
        // keeps the result from going negative.
        long idleMillis = lastActivity == 0L ? -1L
                : Math.max(0L, (System.nanoTime() - lastActivity) / 1_000_000L);
        return new Snapshot(
                ACTIVE_BRIDGES.get(),
                BUFFERED_BYTES.get(),
                SENT_BYTES.get(),
                RECEIVED_BYTES.get(),
                idleMillis
        );
    }

    public record Snapshot(
            int activeBridges,
            long bufferedBytes,
            long sentBytes,
            long receivedBytes,
            long idleMillis
    ) {
    }
}
