// Stand-in for Minecraft 26.2: the server's tick loop, which measures its own tick
// times, its task queue, player list, commands and settings (each change printed).
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private final PlayerList playerList = new PlayerList();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final Commands commands;
    private volatile boolean running = true;
    private volatile boolean usesAuthentication = true;
    private volatile float averageTickTimeNanos;
    private int tickCount;

    protected MinecraftServer(Commands commands) {
        this.commands = commands;
    }

    public static void log(String message) {
        System.out.println("[server] " + message);
    }

    public void start() {
        Thread thread = new Thread(() -> {
            while (running) {
                long started = System.nanoTime();
                tickServer();
                // The 50 ms budget is fixed here, ignoring tickRateManager; Minecraft derives the
                // tick length from the tick rate, which /tick can change.
                long left = 50_000_000L - (System.nanoTime() - started);
                try {
                    Thread.sleep(Math.max(0L, left / 1_000_000L));
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** One server tick: runs the queued tasks and records how long the tick took. */
    public synchronized void tickServer() {
        long started = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        long spent = System.nanoTime() - started;
        tickTimesNanos[tickCount++ % tickTimesNanos.length] = spent;
        averageTickTimeNanos = averageTickTimeNanos * 0.8F + spent * 0.19999999F;
    }

    /**
     * Takes no wait flag and returns at once; Minecraft's halt takes a boolean and can wait for
     * the server thread to finish.
     */
    public void halt() {
        running = false;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public long getAverageTickTimeNanos() {
        return (long) averageTickTimeNanos;
    }

    public synchronized long[] getTickTimesNanos() {
        return tickTimesNanos.clone();
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean usesAuthentication() {
        return usesAuthentication;
    }

    public void setUsesAuthentication(boolean usesAuthentication) {
        this.usesAuthentication = usesAuthentication;
        log("uses authentication: " + usesAuthentication);
    }

    public void setUsingWhitelist(boolean usingWhitelist) {
        playerList.setUsingWhiteList(usingWhitelist);
        log("whitelist: " + usingWhitelist);
    }

    public abstract boolean isSingleplayer();

    public boolean isPublished() {
        return false;
    }

    public int getPort() {
        return -1;
    }

    public enum MultiplayerScope {
        LAN
    }
}
