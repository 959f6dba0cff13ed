package ru.zensanex.client.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

import ru.zensanex.ZensaNexMod;

/**
 * Minimal Discord Rich Presence client.
 *
 * Talks directly to the Discord desktop client over its local IPC socket ("discord-ipc-N") — a tiny
 * binary protocol: each frame is a fixed 8-byte little-endian header (opcode + payload length) followed
 * by a UTF-8 JSON payload.
 *
 * <p>On Windows the pipe is looked up as {@code \\.\pipe\discord-ipc-0..9}; on Linux/macOS as
 * {@code $XDG_RUNTIME_DIR/discord-ipc-0..9} (or in {@code $TMPDIR}/{@code /tmp}).
 *
 * <p>Threading model: a single daemon background thread owns the socket. Callers only update the
 * {@linkplain #updatePresence target state} (cheap, non-blocking) — they never touch the socket —
 * and the background thread sends a SET_ACTIVITY only when the state changed.
 *
 * <p>If Discord isn't running, every failure is non-fatal: the loop simply retries on a backoff.
 */
public final class DiscordRpcClient {

    /** Discord OAuth2 application id. Configurable at runtime via {@code -Dzensanex.discord.clientId=...}. */
    private static final String CLIENT_ID = System.getProperty("zensanex.discord.clientId", "YOUR_DISCORD_APPLICATION_ID");

    /** Optional asset key for the large logo (must match an uploaded Rich Presence art asset). */
    private static final String LARGE_IMAGE_KEY = System.getProperty("zensanex.discord.largeImageKey", "peerless");

    /** Optional asset key for the small badge. */
    private static final String SMALL_IMAGE_KEY = System.getProperty("zensanex.discord.smallImageKey", "");

    /** Optional hover text for the large logo. */
    private static final String LARGE_IMAGE_TEXT = System.getProperty("zensanex.discord.largeImageText", "Peerless P2P");

    /** Master switch. {@code -Dzensanex.discord.enabled=false} disables Rich Presence entirely. */
    private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("zensanex.discord.enabled", "true"));

    // ---- Discord IPC opcodes ----
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    /** What we *want* to show. Written by callers, read by the background thread. */
    public record PresenceState(
            String state,       // activity state line
            String details,     // activity details line
            int partyCurrent,   // players in the party (for the party badge)
            int partyMax,       // party capacity (0 = no party badge)
            long startMs        // elapsed-timer anchor (0 = no timer)
    ) {}

    private static final DiscordRpcClient INSTANCE = new DiscordRpcClient();

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);
    private Thread backgroundThread = null;
    /** Latest desired presence. */
    private volatile PresenceState targetPresence = new PresenceState("", "", 0, 0, 0L);
    /** Set when a newer target (or a resend) is wanted so the IPC loop sends immediately. */
    private volatile boolean dirty = false;
    /** Latched true once Discord rejects the art assets. */
    private static volatile boolean assetsDisabled = false;
    /** Issue keys we've already logged so the user gets one clear diagnostic each, not a spam loop. */
    private static final Set<String> LOGGED_ONCE = ConcurrentHashMap.newKeySet();
    /**
     * Kept so closeConnection can close the underlying file or channel as well as its streams.
     */
    private Object activeHandle = null; // RandomAccessFile or SocketChannel instance (or AutoCloseable)
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Single daemon thread whose only job is to hard-close the IPC channel if a blocking read/write
     * overruns its deadline.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Peerless-DiscordRPC-Watchdog");
        t.setDaemon(true);
        return t;
    });

    public static DiscordRpcClient getInstance() {
        return INSTANCE;
    }

    /** Starts the background IPC loop once. Safe to call repeatedly. */
    public synchronized void start() {
        if (!ENABLED) {
            return;
        }
        // The hook is registered at most once, however often start is called.
        if (shutdownHookRegistered.compareAndSet(false, true)) {
            try {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        INSTANCE.stop();
                    } catch (Throwable ignored) {
                    }
                }, "Peerless-DiscordRPC-Shutdown"));
            } catch (Throwable ignored) {
            }
        }
        // Only the first call after a stop starts a loop thread.
        if (running.compareAndSet(false, true)) {
            backgroundThread = new Thread(this::runLoop, "Peerless-DiscordRPC");
            backgroundThread.setDaemon(true);
            backgroundThread.setPriority(Thread.MIN_PRIORITY);
            backgroundThread.start();
        }
    }

    /**
     * Updates the desired presence. Cheap and non-blocking.
     * The background loop only writes when the content differs.
     */
    public void updatePresence(@Nullable String state, @Nullable String details, boolean keepTimestamp) {
        updatePresence(state, details, 0, 0, keepTimestamp);
    }

    /**
     * Updates the desired presence including the party (current/max players) badge. Cheap and
     * non-blocking.
     */
    public void updatePresence(@Nullable String state, @Nullable String details, int partyCurrent, int partyMax, boolean keepTimestamp) {
        if (!ENABLED) {
            return;
        }
        String s = state != null ? state : "";
        String d = details != null ? details : "";
        PresenceState current = targetPresence;
        // Identical content returns early, so the timestamp and the dirty flag are left untouched.
        if (current != null
                && Objects.equals(current.state(), s)
                && Objects.equals(current.details(), d)
                && current.partyCurrent() == partyCurrent
                && current.partyMax() == partyMax) {
            return;
        }
        // keepTimestamp keeps the elapsed timer only if one was already running; otherwise the
        // timer restarts at now.
        long ts = (keepTimestamp && current != null && current.startMs() > 0L)
                ? current.startMs()
                : System.currentTimeMillis();
        targetPresence = new PresenceState(s, d, partyCurrent, partyMax, ts);
        dirty = true;
    }

    /** Clears the activity. */
    public void clearPresence() {
        if (!ENABLED) {
            return;
        }
        // Empty strings and zeros leave state, details, timer and party out of the next frame.
        targetPresence = new PresenceState("", "", 0, 0, 0L);
        dirty = true;
    }

    /** Stops the loop and closes the socket. */
    public synchronized void stop() {
        running.set(false);
        if (backgroundThread != null) {
            backgroundThread.interrupt();
        }
        // Closing the streams also unblocks a read in progress on the loop thread.
        closeConnection();
        // Also stop the watchdog so no stray task keeps its daemon thread alive
        try {
            watchdog.shutdownNow();
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------------------
    // Background IPC loop
    // ---------------------------------------------------------------------------

    private void runLoop() {
        // Null and -1 never match a real target, so the first pass after startup always sends.
        String lastSentState = null;
        String lastSentDetails = null;
        int lastSentParty = -1;
        boolean connected = false;

        while (running.get()) {
            try {
                if (!connected) {
                    connected = tryConnect();
                    if (!connected) {
                        warnOnce("no-ipc", "Discord IPC not found — is the Discord desktop app running? Retrying every 20 s.");
                        // Discord isn't running / no pipe — poll slowly and don't spam the log
                        Thread.sleep(20_000L);
                        continue;
                    }
                    infoOnce("connected", "Connected to Discord IPC (rich presence active)");
                    lastSentState = null;
                    lastSentDetails = null;
                    lastSentParty = -1;
                    // A fresh connection shows no activity, so the last-sent markers are reset and
                    // a resend is forced even when the target is unchanged.
                    dirty = true;
                }

                // Push presence only when the desired state actually changed (or we just connected)
                if (outputStream != null && inputStream != null) {
                    PresenceState current = targetPresence;
                    // Only partyCurrent is compared here. A change to partyMax alone reaches
                    // Discord only through the dirty flag that updatePresence sets.
                    if (dirty
                            || !Objects.equals(lastSentState, current.state())
                            || !Objects.equals(lastSentDetails, current.details())
                            || lastSentParty != current.partyCurrent()) {
                        // Cleared before sending so a resend requested during the send is kept
                        dirty = false;
                        if (!sendActivity(current.state(), current.details(), current.partyCurrent(), current.partyMax(), current.startMs())) {
                            // socket write failed; drop connection and retry
                            connected = false;
                            closeConnection();
                            // Wait 10 s after a failed write before trying to reconnect.
                            Thread.sleep(10_000L);
                            continue;
                        }
                        lastSentState = current.state();
                        lastSentDetails = current.details();
                        lastSentParty = current.partyCurrent();
                    }
                    // Poll interval before checking for changes again
                    Thread.sleep(2000L);
                } else {
                    // Null streams mean the watchdog or a failed read closed the connection, so
                    // the next pass reconnects without sleeping first.
                    connected = false;
                }
            } catch (InterruptedException ie) {
                // stop() interrupts this thread, which ends the loop.
                break;
            } catch (Throwable t) {
                // Any other failure drops the connection and waits 15 s before reconnecting.
                debug("Unexpected error in RPC loop: " + t);
                connected = false;
                closeConnection();
                try {
                    Thread.sleep(15_000L); // cool-down before reconnecting
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }

        // Close again on exit, since the loop can end while still connected.
        closeConnection();
    }

    /**
     * Tries to open a local IPC connection and performs the handshake. Returns true on success.
     */
    private boolean tryConnect() {
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");

        // Slots 0 to 9 are tried in order, and the first one that completes the handshake is kept.
        for (int i = 0; i < 10; i++) {
            if (!running.get()) {
                return false;
            }
            try {
                if (isWindows) {
                    String pipePath = "\\\\.\\pipe\\discord-ipc-" + i;
                    // On Windows the named pipe is opened like a file in read-write mode.
                    RandomAccessFile raf = new RandomAccessFile(pipePath, "rw");
                    activeHandle = raf;
                    // These wrappers give the pipe the same stream API as the Unix channel.
                    // Closing either stream closes the shared file.
                    inputStream = new InputStream() {
                        @Override
                        public int read() throws IOException {
                            return raf.read();
                        }

                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            return raf.read(b, off, len);
                        }

                        @Override
                        public void close() throws IOException {
                            raf.close();
                        }
                    };
                    outputStream = new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            raf.write(b);
                        }

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            raf.write(b, off, len);
                        }

                        @Override
                        public void close() throws IOException {
                            raf.close();
                        }
                    };
                } else {
                    // Linux / macOS — look for the socket across the known locations.
                    Path socketPath = findUnixSocket(i);
                    // Skip slots with no socket file in any known location.
                    if (socketPath == null || !Files.exists(socketPath)) {
                        continue;
                    }
                    UnixDomainSocketAddress addr = UnixDomainSocketAddress.of(socketPath);
                    SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
                    activeHandle = channel;
                    channel.connect(addr);
                    // Channels streams require a blocking channel.
                    channel.configureBlocking(true);
                    inputStream = Channels.newInputStream(channel);
                    outputStream = Channels.newOutputStream(channel);
                }

                // A refused handshake on this slot closes it and moves on to the next index.
                if (!performHandshake()) {
                    closeConnection();
                    continue;
                }
                return true;
            } catch (Exception e) {
                // Pipe/socket is missing or Discord refused — try next index
                debug("IPC connect attempt failed for slot " + i + ": " + e);
                closeConnection();
            }
        }
        return false;
    }

    /**
     * Finds a Discord IPC socket on Linux/macOS, covering native, Flatpak and Snap layouts under the
     * runtime/temp dirs from the environment, then the standard fallbacks.
     */
    private Path findUnixSocket(int index) {
        String fileName = "discord-ipc-" + index;
        String[] envKeys = {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"};
        // The first existing path wins, checked per variable in this order: plain, Flatpak, then
        // Snap.
        for (String key : envKeys) {
            String val = System.getenv(key);
            if (val == null || val.isBlank()) {
                continue;
            }
            Path base = Path.of(val);
            Path p = base.resolve(fileName);
            if (Files.exists(p)) {
                return p;
            }
            // Flatpak Discord nests the socket under an app-specific dir
            Path flatpak = base.resolve("app").resolve("com.discordapp.Discord").resolve(fileName);
            if (Files.exists(flatpak)) {
                return flatpak;
            }
            // Snap Discord nests it under the snap's runtime dir
            Path snap = base.resolve("snap.discord").resolve(fileName);
            if (Files.exists(snap)) {
                return snap;
            }
        }
        // Final fallbacks: the JVM's idea of the temp dir, then hard /tmp and the Flatpak sandbox path.
        String sysTmp = System.getProperty("java.io.tmpdir");
        if (sysTmp != null && !sysTmp.isBlank()) {
            Path p = Path.of(sysTmp, fileName);
            if (Files.exists(p)) {
                return p;
            }
        }
        Path defaultTmp = Path.of("/tmp", fileName);
        if (Files.exists(defaultTmp)) {
            return defaultTmp;
        }
        Path defaultFlatpak = Path.of("/tmp/app/com.discordapp.Discord", fileName);
        if (Files.exists(defaultFlatpak)) {
            return defaultFlatpak;
        }
        return null;
    }

    private boolean performHandshake() {
        ScheduledFuture<?> timeout = null;
        try {
            // Closing the connection from the watchdog thread is what unblocks a readPacket stuck
            // waiting on Discord, so a silent peer makes the handshake fail after 2.5 s instead of
            // hanging the loop. The finally block cancels it so a successful handshake is not torn
            // down later.
            timeout = watchdog.schedule(this::closeConnection, 2500L, TimeUnit.MILLISECONDS);

            JsonObject json = new JsonObject();
            json.addProperty("v", 1);
            json.addProperty("client_id", CLIENT_ID);
            writePacket(OP_HANDSHAKE, json.toString());

            byte[] response = readPacket();
            // Null means the stream ended, which includes a close by the watchdog.
            if (response == null || response.length <= 0) {
                debug("Handshake produced no answer");
                return false;
            }

            JsonObject respJson = JsonParser.parseString(new String(response, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only a DISPATCH reply counts as ready; anything else fails the connect on this slot.
            boolean ready = respJson.has("cmd") && "DISPATCH".equalsIgnoreCase(respJson.get("cmd").getAsString());
            if (ready) {
                debug("Handshake answer: cmd=" + jsonStr(respJson, "cmd") + ", evt=" + jsonStr(respJson, "evt"));
            } else {
                // Surface a refusal reason once, plainly
                debug("Handshake answer was not DISPATCH: " + respJson);
                if (respJson.has("code") && respJson.has("message")) {
                    // The key includes the code, so each distinct refusal code is warned about
                    // once.
                    warnOnce("handshake-reject:" + jsonStr(respJson, "code"),
                            "Discord refused the handshake (code " + jsonStr(respJson, "code") + "): "
                                    + jsonStr(respJson, "message")
                                    + " — check that the application id exists in the Discord Developer Portal "
                                    + "(-Dzensanex.discord.clientId=<your application id>).");
                }
            }
            return ready;
        } catch (Exception e) {
            debug("Handshake failed: " + e);
            return false;
        } finally {
            if (timeout != null) {
                timeout.cancel(false);
            }
        }
    }

    private void readAck(String nonce) {
        long deadline = System.currentTimeMillis() + 2500L;
        while (running.get()) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) {
                debug("Timed out waiting for the SET_ACTIVITY ack");
                return;
            }
            ScheduledFuture<?> timeout = null;
            try {
                // Each frame gets only the time left on the shared 2.5 s deadline. For example, if
                // unrelated frames used 900 ms, the next read is cut off after 1600 ms.
                timeout = watchdog.schedule(this::closeConnection, remaining, TimeUnit.MILLISECONDS);
                byte[] response = readPacket();
                // A null or empty packet means the stream ended or the watchdog closed it. The
                // send still counts as done, and the loop notices the null streams on its next
                // pass.
                if (response == null || response.length == 0) {
                    return;
                }
                JsonObject obj = JsonParser.parseString(new String(response, StandardCharsets.UTF_8)).getAsJsonObject();
                debug("Ack frame: cmd=" + jsonStr(obj, "cmd") + ", evt=" + jsonStr(obj, "evt")
                        + ", nonceMatches=" + nonce.equals(jsonStr(obj, "nonce")));

                if ("ERROR".equalsIgnoreCase(jsonStr(obj, "evt"))) {
                    String message = jsonStr(obj, "message");
                    if (message.isBlank() && obj.has("data") && obj.getAsJsonObject("data").has("message")) {
                        message = obj.getAsJsonObject("data").get("message").getAsString();
                    }
                    // The key holds the message, so each distinct rejection text is warned about
                    // once.
                    warnOnce("rpc-error:" + message, "Discord rejected presence update: " + message);
                    // If the rejection is about art/assets, fall back to text-only and resend so the
                    // state/details text still shows.
                    String low = message.toLowerCase();
                    // Art rejections are recognised only by these words in the message text. The
                    // flag is static and nothing here clears it, so art stays off for the rest of
                    // the JVM. Setting dirty makes the loop resend the same text without the
                    // assets block.
                    if (low.contains("asset") || low.contains("image") || low.contains("art")) {
                        assetsDisabled = true;
                        dirty = true;
                        warnOnce("rpc-assets-off",
                                "Disabling Rich Presence art (text-only mode). Upload art assets in the Discord "
                                        + "Developer Portal (Rich Presence Assets) and restart the game to re-enable.");
                    }
                    return;
                }
                // Frames that neither carry our nonce nor answer SET_ACTIVITY are skipped, and the
                // loop reads again until the deadline.
                if (nonce.equals(jsonStr(obj, "nonce")) || "SET_ACTIVITY".equalsIgnoreCase(jsonStr(obj, "cmd"))) {
                    return; // the reply we care about
                }
            } catch (Exception e) {
                debug("Failed reading Discord ack: " + e);
                return;
            } finally {
                if (timeout != null) {
                    timeout.cancel(false);
                }
            }
        }
    }

    private static String jsonStr(JsonObject obj, String member) {
        // Missing, null or non-string members give "" so callers can compare and concatenate
        // without null checks.
        if (obj == null || !obj.has(member) || obj.get(member).isJsonNull()) {
            return "";
        }
        try {
            return obj.get(member).getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    private boolean sendActivity(String state, String details, int partyCurrent, int partyMax, long startMs) {
        if (outputStream == null) {
            return false;
        }
        try {
            JsonObject activity = new JsonObject();
            if (state != null && !state.isBlank()) {
                activity.addProperty("state", state);
            }
            if (details != null && !details.isBlank()) {
                activity.addProperty("details", details);
            }
            if (startMs > 0L) {
                JsonObject timestamps = new JsonObject();
                timestamps.addProperty("start", startMs);
                activity.add("timestamps", timestamps);
            }
            // A partyMax of 0 or less leaves out the party badge entirely.
            if (partyMax > 0) {
                JsonObject party = new JsonObject();
                JsonArray size = new JsonArray();
                // The current count is clamped into 0..max. For example, 7 of 4 is sent as [4, 4],
                // and -1 of 4 as [0, 4].
                size.add(Math.max(0, Math.min(partyCurrent, partyMax)));
                size.add(partyMax);
                party.add("size", size);
                activity.add("party", party);
            }
            if (!assetsDisabled && !LARGE_IMAGE_KEY.isBlank()) {
                JsonObject assets = new JsonObject();
                assets.addProperty("large_image", LARGE_IMAGE_KEY);
                if (!LARGE_IMAGE_TEXT.isBlank()) {
                    assets.addProperty("large_text", LARGE_IMAGE_TEXT);
                }
                if (!SMALL_IMAGE_KEY.isBlank()) {
                    assets.addProperty("small_image", SMALL_IMAGE_KEY);
                }
                activity.add("assets", assets);
            }

            JsonObject args = new JsonObject();
            // The long pid is narrowed to int for the JSON field.
            args.addProperty("pid", (int) ProcessHandle.current().pid());
            args.add("activity", activity);

            JsonObject frame = new JsonObject();
            frame.addProperty("cmd", "SET_ACTIVITY");
            frame.add("args", args);
            // A new nonce per frame lets readAck tell this reply apart from other frames.
            String nonce = UUID.randomUUID().toString();
            frame.addProperty("nonce", nonce);

            writePacket(OP_FRAME, frame.toString());
            // The send blocks until the ack arrives, an error is reported, or the deadline passes.
            // Only an exception from the write or the JSON building makes it return false.
            readAck(nonce);
            return true;
        } catch (Exception e) {
            debug("Failed to send presence: " + e);
            return false;
        }
    }

    private void writePacket(int op, String json) throws Exception {
        if (outputStream == null) {
            // With no open stream the write silently does nothing.
            return;
        }
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // For example, opcode 1 with a 300-byte payload is written as 01 00 00 00 2C 01 00 00.
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(op);
        header.putInt(data.length);
        outputStream.write(header.array());
        outputStream.write(data);
        outputStream.flush();
    }

    private byte[] readPacket() throws Exception {
        if (inputStream == null) {
            return null;
        }

        // Read the 8-byte IPC framing header: 4 bytes opcode + 4 bytes payload length (little-endian).
        // readNBytes loops until the full count arrives or the stream ends, so a header is never torn.
        byte[] headerBytes = inputStream.readNBytes(8);
        // Fewer than 8 bytes means the stream ended or was closed mid-header.
        if (headerBytes.length < 8) {
            return null;
        }
        ByteBuffer header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN);
        int op = header.getInt();
        int length = header.getInt();

        // The length is read as a signed int, so a set top bit gives a negative value. Frames over
        // 64 KiB are refused as well.
        if (length < 0 || length > 65536) {
            return null; // guard against a corrupt frame length
        }
        debug("Received frame op=" + op + " len=" + length);
        // readNBytes returns fewer than length bytes if the stream ends first.
        return inputStream.readNBytes(length);
    }

    /** Logs a message at INFO once per key. Repeats are suppressed to avoid spamming. */
    private static void infoOnce(String key, String message) {
        // Info and warn share one key set, so a key logged by either is never logged again.
        if (LOGGED_ONCE.add(key)) {
            ZensaNexMod.LOGGER.info("[DiscordRPC] {}", message);
        }
    }

    /** Logs an issue at WARN once per key — a single, clear diagnostic instead of console spam. */
    private static void warnOnce(String key, String message) {
        if (LOGGED_ONCE.add(key)) {
            ZensaNexMod.LOGGER.warn("[DiscordRPC] {}", message);
        }
    }

    /** Debug-level detail (handshake/ack mechanics) — only visible with debug logging enabled. */
    private static void debug(String message) {
        ZensaNexMod.LOGGER.debug("[DiscordRPC] {}", message);
    }

    /**
     * Synchronized because the watchdog thread and the loop thread both call this. Nulling the
     * fields afterwards makes readPacket and writePacket return early.
     */
    private synchronized void closeConnection() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored) {
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {
        }

        try {
            // On Windows the streams already closed this file, and a second close error is
            // ignored.
            if (activeHandle instanceof AutoCloseable handle) {
                handle.close();
            }
        } catch (Exception ignored) {
        }

        inputStream = null;
        outputStream = null;
        activeHandle = null;
    }
}
