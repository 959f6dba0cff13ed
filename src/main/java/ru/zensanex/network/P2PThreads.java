package ru.zensanex.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared daemon threads for the P2P code, so that no signaling or bridge work
 * keeps the game from exiting.
 */
public final class P2PThreads {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> daemon("zensanex-p2p", runnable));

    private P2PThreads() {
    }

    static ExecutorService executor() {
        return EXECUTOR;
    }

    static Thread start(String name, Runnable runnable) {
        Thread thread = daemon(name, runnable);
        thread.start();
        return thread;
    }

    private static Thread daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
