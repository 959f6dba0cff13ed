/*
 * Runs the host side of a signaling room. A lobby thread polls signaling for guest join and leave
 * events, keeps one WebRtcSession per guest, and periodically reports the online player count to
 * learn how many slots signaling still offers. When signaling reports the room gone, the loop
 * makes a replacement room a limited number of times per ten-minute window; after that it stays up
 * in a degraded state while guests are connected, and closes otherwise. A relay bridge listens
 * alongside for a guest paired through a dedicated relay and is re-armed after disconnects or a
 * room replacement. close() marks the session closed once and tears everything down.
 */
package ru.zensanex.network;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import ru.zensanex.ZensaNexMod;

final class HostWebRtcSession implements AutoCloseable {
    /**
     * One less than MAX_PLAYERS, leaving one place for the host.
     */
    private static final int MAX_GUESTS = 7;
    static final int MAX_PLAYERS = 8;
    /**
     * Both intervals can be overridden with system properties; the defaults are one second and
     * fifteen seconds.
     */
    private static final long LOBBY_POLL_INTERVAL_MS =
            Long.getLong("zensanex.signalingLobbyPollIntervalMs", 1_000L);
    private static final long STATUS_INTERVAL_MS =
            Long.getLong("zensanex.signalingHostStatusIntervalMs", 15_000L);
    /**
     * A guest whose channel is not connected two minutes after starting loses its slot.
     */
    private static final long GUEST_HANDSHAKE_TIMEOUT_MS = 120_000L;
    // A room dropped by signaling is recreated up to MAX_ROOM_RECOVERIES times
    // per RECOVERY_WINDOW_MS before the host degrades or gives up.
    private static final int MAX_ROOM_RECOVERIES = 5;
    /**
     * Ten minutes; the attempt counter resets once this much time has passed since the window
     * began.
     */
    private static final long RECOVERY_WINDOW_MS = 600_000L;

    /**
     * code and token are volatile because tryRecoverRoom swaps them on the lobby thread while
     * guest callbacks and close() read them from other threads.
     */
    private volatile String code;
    private volatile String token;
    private final int gamePort;
    private final Consumer<String> status;
    private final Consumer<String> onRoomRecreated;
    private volatile List<SignalingClient.IceServer> iceServers;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * onlinePlayers counts the host and is kept within 1..MAX_PLAYERS; availableSlots holds the
     * latest count reported by signaling.
     */
    private final AtomicInteger onlinePlayers;
    private final AtomicInteger availableSlots;
    private final Map<String, WebRtcSession> guests = new ConcurrentHashMap<>();
    private volatile RelayTcpBridge roomRelayBridge;
    /**
     * Setting it to 0 makes the next refreshCapacityIfDue push status at once instead of waiting
     * out the interval.
     */
    private volatile long nextStatusAt;
    /**
     * These two are not synchronized; only the lobby thread reads and writes them, through
     * recoveryAttemptsInWindow and tryRecoverRoom.
     */
    private int recoveryAttempts;
    private long recoveryWindowStart;

    HostWebRtcSession(String code, String token, int gamePort, Consumer<String> status) {
        this(code, token, gamePort, 1, status);
    }

    HostWebRtcSession(
            String code,
            String token,
            int gamePort,
            int initialOnlinePlayers,
            Consumer<String> status
    ) {
        this(code, token, gamePort, initialOnlinePlayers, status, SignalingClient.defaultIceServers());
    }

    HostWebRtcSession(
            String code,
            String token,
            int gamePort,
            int initialOnlinePlayers,
            Consumer<String> status,
            List<SignalingClient.IceServer> iceServers
    ) {
        this(code, token, gamePort, initialOnlinePlayers, status, iceServers, ignored -> {});
    }

    HostWebRtcSession(
            String code,
            String token,
            int gamePort,
            int initialOnlinePlayers,
            Consumer<String> status,
            List<SignalingClient.IceServer> iceServers,
            Consumer<String> onRoomRecreated
    ) {
        this.code = code;
        this.token = token;
        this.gamePort = gamePort;
        this.status = status;
        // The session keeps its own unmodifiable copy, and a list containing null is rejected
        // here.
        this.iceServers = List.copyOf(iceServers);
        this.onRoomRecreated = onRoomRecreated;
        // Clamps the starting count: 0 becomes 1 with 7 free slots, and 12 becomes 8 with 0 free
        // slots.
        int playerCount = Math.max(1, Math.min(MAX_PLAYERS, initialOnlinePlayers));
        this.onlinePlayers = new AtomicInteger(playerCount);
        this.availableSlots = new AtomicInteger(Math.max(0, MAX_PLAYERS - playerCount));
    }

    /**
     * Starts the polling thread and the relay listener; the room must already exist, since both
     * use the code and token given to the constructor.
     */
    void start() {
        status.accept("waiting");
        P2PThreads.start("zensanex-host-lobby", this::pollLobby);
        // Open the dedicated relay bridge up front so it waits for a guest to pair.
        startRelayListener();
    }

    private void pollLobby() {
        while (!closed.get()) {
            try {
                refreshCapacityIfDue();
                // join blocks until signaling answers; a failed call surfaces as a
                // RuntimeException, handled in the catch below.
                JsonObject event = SignalingClient.pollSignal(code, token).join();
                // Events missing kind or guestId, and any unknown kind, are ignored.
                if (event != null && event.has("kind") && event.has("guestId")) {
                    String guestId = event.get("guestId").getAsString();
                    switch (event.get("kind").getAsString()) {
                        // relayUrl becomes an empty string when the event has no usable value.
                        case "guest_joined" -> startGuest(
                                guestId,
                                event.has("relayUrl") && event.get("relayUrl").isJsonPrimitive()
                                        ? event.get("relayUrl").getAsString()
                                        : ""
                        );
                        case "guest_left" -> removeGuest(guestId);
                        default -> {
                        }
                    }
                    // Any guest event forces an immediate status push, so availableSlots reflects
                    // the change without waiting fifteen seconds.
                    nextStatusAt = 0L;
                    refreshCapacityIfDue();
                }
                Thread.sleep(LOBBY_POLL_INTERVAL_MS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException error) {
                // Errors after close() are dropped, and the while condition then ends the loop.
                if (!closed.get()) {
                    String errorCode = SignalingClient.errorCode(error);
                    boolean guestsConnected = guests.values().stream().anyMatch(WebRtcSession::isChannelConnected);
                    // recoveryAttemptsInWindow may first reset the counter if the window has
                    // expired, giving the room a fresh budget.
                    switch (recoveryDecision(errorCode, guestsConnected, recoveryAttemptsInWindow())) {
                        case RECREATE -> {
                            ZensaNexMod.LOGGER.info(
                                    "P2P host room is no longer available on signaling: {} — making a replacement room",
                                    errorCode
                            );
                            // On success the loop continues without sleeping, so the next poll
                            // uses the new code and token straight away.
                            if (tryRecoverRoom()) {
                                status.accept("recovered");
                                continue;
                            }
                            // A failed attempt still counts toward the budget because
                            // tryRecoverRoom increments it first, so repeated failures move on to
                            // DEGRADE or GIVE_UP.
                            status.accept("retrying");
                            try {
                                Thread.sleep(1_000L);
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                            continue;
                        }
                        // The session stays open and keeps polling every five seconds; once the
                        // window expires the counter resets and RECREATE becomes possible again.
                        case DEGRADE -> {
                            ZensaNexMod.LOGGER.info(
                                    "P2P host room is no longer available on signaling: {} "
                                            + "(guests still connected, keeping the session)",
                                    errorCode
                            );
                            status.accept("degraded");
                            try {
                                Thread.sleep(5_000L);
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                            continue;
                        }
                        case GIVE_UP -> {
                            ZensaNexMod.LOGGER.warn(
                                    "Signaling keeps dropping the P2P host room ({}); giving up after {} replacement attempt(s) in {} minutes",
                                    errorCode,
                                    recoveryAttempts,
                                    RECOVERY_WINDOW_MS / 60_000L
                            );
                            status.accept("room_closed");
                            // close() releases the guests, the relay bridge and the room, so the
                            // thread only needs to return.
                            close();
                            return;
                        }
                        // RETRY falls through to the log and one-second pause below, which
                        // RECREATE and DEGRADE skip with continue and GIVE_UP skips by returning.
                        case RETRY -> {
                        }
                    }
                    ZensaNexMod.LOGGER.warn("P2P host lobby poll failed", error);
                    try {
                        Thread.sleep(1_000L);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    // Decides how the lobby-poll loop reacts to an error: a dropped signaling
    // room (room_not_found or unauthorized) is recreated until the recovery
    // budget is used up; after that the session degrades while guests are
    // connected and gives up otherwise. Any other error is retried after a pause.
    static Recovery recoveryDecision(String errorCode, boolean guestsConnected, int recoveryAttempts) {
        // Examples: "timeout" or a null code gives RETRY; "room_not_found" with 2 attempts gives
        // RECREATE; "unauthorized" with 5 attempts gives DEGRADE if guests are connected and
        // GIVE_UP otherwise.
        if (!"room_not_found".equals(errorCode) && !"unauthorized".equals(errorCode)) {
            return Recovery.RETRY;
        }
        if (recoveryAttempts >= MAX_ROOM_RECOVERIES) {
            return guestsConnected ? Recovery.DEGRADE : Recovery.GIVE_UP;
        }
        return Recovery.RECREATE;
    }

    enum Recovery {
        RECREATE,
        DEGRADE,
        GIVE_UP,
        RETRY
    }

    /**
     * A window begins at the first call after the previous one expired; since recoveryWindowStart
     * starts at 0, the first call always opens a window.
     */
    private int recoveryAttemptsInWindow() {
        long now = System.currentTimeMillis();
        if (now - recoveryWindowStart > RECOVERY_WINDOW_MS) {
            recoveryWindowStart = now;
            recoveryAttempts = 0;
        }
        return recoveryAttempts;
    }

    private boolean tryRecoverRoom() {
        // Refreshing the window before counting makes a stale count reset to 0 before this attempt
        // is added.
        recoveryAttemptsInWindow();
        recoveryAttempts++;
        try {
            SignalingClient.CreatedRoom replacement =
                    SignalingClient.createRoom(gamePort, onlinePlayers.get()).join();
            // This lock pairs with the one in close(): either close() captures the new code and
            // token, or this block sees the closed flag and releases the replacement.
            synchronized (this) {
                if (closed.get()) {
                    // The session was closed while the replacement was being
                    // made — give the fresh room back instead of leaking it.
                    SignalingClient.closeRoom(replacement.code(), replacement.token());
                    return false;
                }
                code = replacement.code();
                token = replacement.token();
                iceServers = List.copyOf(replacement.iceServers());
                nextStatusAt = 0L;
            }
            ZensaNexMod.LOGGER.info("P2P host rendezvous recreated on signaling");
            // A relay listener still waiting presents the old room's ticket: listen again for the new room
            RelayTcpBridge waitingBridge = roomRelayBridge;
            if (waitingBridge != null && waitingBridge.isWaiting()) {
                waitingBridge.close();
                startRelayListener();
            }
            // Tells the owner the new room code, for example so it can be shared again.
            onRoomRecreated.accept(replacement.code());
            return true;
        } catch (RuntimeException failure) {
            ZensaNexMod.LOGGER.warn("Could not recreate the P2P host room on signaling", failure);
            return false;
        }
    }

    void removeGuest(String guestId) {
        if (guestId == null) {
            return;
        }
        // Removal from the map lets only the first of several callers for one guest go on, whether
        // the state callback, the session's close hook or the watchdog.
        WebRtcSession session = guests.remove(guestId);
        if (session == null) {
            return;
        }
        // After close() the whole room is closed, so no per-guest leave is sent.
        if (!closed.get()) {
            SignalingClient.leaveRoom(code, token, guestId).exceptionally(error -> {
                ZensaNexMod.LOGGER.debug("Could not release guest slot on signaling", error);
                return null;
            });
        }
        // The calling method's name is taken from the stack trace only to show in the log who
        // released the slot.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String caller = trace.length > 1 ? trace[1].getMethodName() : "?";
        ZensaNexMod.LOGGER.info(
                "P2P host releasing guest slot (local={}/{}, by={})",
                guests.size(),
                MAX_GUESTS,
                caller
        );
        if (session != null) {
            ZensaNexMod.LOGGER.info(
                    "Released P2P guest {} ({}/{} slots occupied)",
                    guestId,
                    guests.size(),
                    MAX_GUESTS
            );
            session.close();
            nextStatusAt = 0L;
            if (!closed.get()) {
                // Status drops back to "waiting" when the last guest leaves.
                status.accept(guests.isEmpty() ? "waiting" : "capacity");
            }
        }
    }

    /**
     * The stricter of the two limits wins: if signaling reports 3 free slots but 5 guests are held
     * locally (2 free), the result is 2.
     */
    int remainingGuestSlots() {
        int fromSignaling = availableSlots.get();
        int fromLocalSessions = Math.max(0, MAX_GUESTS - guests.size());
        return Math.min(fromSignaling, fromLocalSessions);
    }

    void updateOnlinePlayerCount(int playerCount) {
        int normalized = Math.max(1, Math.min(MAX_PLAYERS, playerCount));
        // Only a real change forces an early status push; repeating the same count keeps the
        // normal interval.
        if (onlinePlayers.getAndSet(normalized) != normalized) {
            nextStatusAt = 0L;
        }
    }

    private void refreshCapacityIfDue() {
        long now = System.currentTimeMillis();
        if (now < nextStatusAt || closed.get()) {
            return;
        }
        // The next deadline is set before the call, so a failed update also waits the full
        // interval before trying again.
        nextStatusAt = now + STATUS_INTERVAL_MS;
        try {
            SignalingClient.HostStatus hostStatus =
                    SignalingClient.updateHostStatus(code, token, onlinePlayers.get()).join();
            // "capacity" is reported only when the slot count from signaling actually changed.
            int previous = availableSlots.getAndSet(hostStatus.availableSlots());
            if (previous != hostStatus.availableSlots()) {
                status.accept("capacity");
            }
        } catch (RuntimeException error) {
            if (!closed.get()) {
                ZensaNexMod.LOGGER.debug("Could not refresh Peerless room capacity", error);
            }
        }
    }

    private void startGuest(String guestId, String relayUrl) {
        if (closed.get()) {
            return;
        }
        // A rejoin with a closed session replaces it, while a live session for the same guest
        // makes the event a no-op.
        WebRtcSession existing = guests.get(guestId);
        if (existing != null) {
            if (!existing.isClosed()) {
                return;
            }
            guests.remove(guestId);
        }
        if (guests.size() >= MAX_GUESTS) {
            ZensaNexMod.LOGGER.warn(
                    "Ignoring excess P2P guest (room full {}/{} slots occupied)",
                    guests.size(),
                    MAX_GUESTS
            );
            // A guest beyond MAX_GUESTS is released on signaling right away so it does not hold a
            // slot there.
            SignalingClient.leaveRoom(code, token, guestId).exceptionally(error -> null);
            return;
        }
        WebRtcSession session = new WebRtcSession(
                code,
                token,
                guestId,
                true,
                gamePort,
                ignored -> {},
                state -> {
                    ZensaNexMod.LOGGER.info("P2P guest state: {}", state);
                    // A connected guest refreshes the capacity; a failed one frees its slot.
                    if ("connected".equals(state) || "connected_relay".equals(state)) {
                        status.accept("capacity");
                    } else if ("failed".equals(state)) {
                        removeGuest(guestId);
                    }
                },
                iceServers,
                relayUrl,
                () -> removeGuest(guestId)
        );
        // putIfAbsent settles two starts racing for the same guest: the loser closes its own
        // session.
        WebRtcSession previous = guests.putIfAbsent(guestId, session);
        if (previous == null) {
            // Checking closed again after inserting covers close() running between the first check
            // and the put, since close() clears the map only once.
            if (closed.get()) {
                guests.remove(guestId, session);
                session.close();
                return;
            }
            ZensaNexMod.LOGGER.info(
                    "Starting P2P connection for guest {} ({}/{})",
                    guestId,
                    guests.size(),
                    MAX_GUESTS
            );
            session.start();
            scheduleGuestWatchdog(guestId, session);
        } else {
            session.close();
        }
    }

    /**
     * After the timeout, the slot is freed only if this same session is still registered (not
     * replaced by a rejoin) and its channel never connected.
     */
    private void scheduleGuestWatchdog(String guestId, WebRtcSession session) {
        P2PThreads.start(
                "zensanex-host-guest-watchdog-" + guestId,
                () -> {
                    try {
                        Thread.sleep(GUEST_HANDSHAKE_TIMEOUT_MS);
                        if (!closed.get() && guests.get(guestId) == session && !session.isChannelConnected()) {
                            ZensaNexMod.LOGGER.warn("P2P guest handshake timed out; freeing slot");
                            removeGuest(guestId);
                        }
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
        );
    }

    /**
     * The ticket is signed for the current room code, which is why tryRecoverRoom restarts the
     * listener after swapping codes. With no ticket, no bridge is created, and any failure is only
     * logged.
     */
    private void startRelayListener() {
        if (closed.get()) return;
        try {
            String ticket = RelayTicketSigner.createTicket(code, "host", "host");
            if (ticket != null && !ticket.isBlank()) {
                roomRelayBridge = RelayTcpBridge.forHost(
                        ticket,
                        gamePort,
                        () -> {
                            ZensaNexMod.LOGGER.info("Host paired with guest via dedicated relay!");
                            status.accept("capacity");
                        },
                        () -> {
                            ZensaNexMod.LOGGER.info("Host relay bridge disconnected; reconnecting listener if room is still open");
                            if (!closed.get()) {
                                // Re-arming waits one second on a separate thread;
                                // startRelayListener checks closed again before listening.
                                P2PThreads.start("zensanex-host-relay-rearm", () -> {
                                    try { Thread.sleep(1_000L); } catch (InterruptedException ignored) {}
                                    startRelayListener();
                                });
                            }
                        }
                );
            }
        } catch (Throwable t) {
            ZensaNexMod.LOGGER.debug("Could not pre-connect host relay bridge", t);
        }
    }

    @Override
    public void close() {
        String closingCode;
        String closingToken;
        synchronized (this) {
            // compareAndSet lets only the first close() proceed; doing it under the lock keeps
            // tryRecoverRoom from swapping code and token after they are captured here.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            closingCode = code;
            closingToken = token;
        }
        if (roomRelayBridge != null) {
            try { roomRelayBridge.close(); } catch (Throwable ignored) {}
            roomRelayBridge = null;
        }
        // Guest sessions are closed before the map is cleared, so no session is dropped while
        // still open.
        guests.values().forEach(WebRtcSession::close);
        guests.clear();
        // The room is closed asynchronously, and a failure is only logged.
        SignalingClient.closeRoom(closingCode, closingToken).exceptionally(error -> {
            ZensaNexMod.LOGGER.debug("Could not close signaling room", error);
            return null;
        });
    }
}
