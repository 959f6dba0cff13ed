/*
 * Keeps at most one host and one guest WebRTC session in static state guarded by the class
 * monitor, and starting either kind closes the other. Each kind has a generation counter that
 * callbacks capture when their session is created. Callbacks are dropped once that counter has
 * moved on, so a replaced or closed session cannot change newer state. A guest goes through join,
 * then markGuestMinecraftConnected, then releaseGuest or retireGuest. A host is started by host()
 * and ended by closeHost, which also resets authentication and releases the UPnP mappings.
 */
package ru.zensanex.network;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import ru.zensanex.ZensaNexMod;
import ru.zensanex.auth.PeerlessAuthentication;

/**
 * Holds the active host and guest WebRTC sessions.
 */
public final class P2PManager {
	private static HostWebRtcSession hostSession;
	private static WebRtcSession guestSession;
	private static String hostRoomCode;
	private static boolean guestMinecraftConnected;
	/**
	 * Bumped whenever the host session is replaced or closed; host callbacks compare their
	 * captured value against it.
	 */
	private static long hostGeneration;
	private static long guestGeneration;
	/**
	 * Generation that owns the current guest session, or -1 when there is none; releaseGuest(long)
	 * matches against it so only the owner can release.
	 */
	private static long guestSessionId = -1;

	private P2PManager() {
	}

	public static synchronized void host(SignalingClient.CreatedRoom initial, int minecraftPort, int onlinePlayers, Consumer<String> status) {
		ZensaNexMod.LOGGER.info("P2P manager: starting host session");
		// Hosting ends any guest session, and failures while closing it are ignored so hosting
		// still starts.
		if (guestSession != null) {
			try { guestSession.closeAndReleaseGuest(); } catch (Throwable ignored) {}
			guestSession = null;
			guestMinecraftConnected = false;
			guestGeneration++;
			guestSessionId = -1;
		}
		if (hostSession != null) hostSession.close();
		// Pre-increment, so the callbacks below capture this session's number, e.g. 3 when two
		// host sessions came before.
		final long generation = ++hostGeneration;
		hostSession = new HostWebRtcSession(initial.code(), initial.token(), minecraftPort,
			onlinePlayers,
			state -> deliverHostStatus(generation, status, state),
			initial.iceServers(), code -> publishHostRoomCode(generation, code));
		hostRoomCode = initial.code();
		// Port range comes from system properties, defaulting to 49160 through 49168.
		int pmin = Integer.getInteger("zensanex.minPort", 49160);
		int pmax = Integer.getInteger("zensanex.maxPort", 49168);
		UpnpPortMapper.forwardRangeAsync(pmin, pmax);
		hostSession.start();
	}

	/**
	 * Begins a new guest session and returns its generation. Late callbacks from
	 * an old session cannot affect a newer session.
	 */
	public static synchronized long join(SignalingClient.RoomInfo room, IntConsumer localPort, Consumer<String> status) {
		ZensaNexMod.LOGGER.info("P2P manager: starting guest session");
		if (hostSession != null) closeHost();
		// Any previous guest session is closed before the new one starts.
		if (guestSession != null) guestSession.closeAndReleaseGuest();
		// Incrementing makes callbacks still pending from the replaced guest stale, since they
		// hold the older value.
		final long generation = ++guestGeneration;
		// The port callback needs its own session, which exists only after the constructor
		// returns, so a one-element array is filled in afterwards; a port reported before then is
		// dropped because self is still null.
		final WebRtcSession[] selfReference = new WebRtcSession[1];
		WebRtcSession session = new WebRtcSession(room.code(), room.token(), null, false, -1,
			createdPort -> {
				final WebRtcSession self = selfReference[0];
				if (self != null && !self.isClosed()) deliverGuestPort(generation, localPort, createdPort);
			},
			state -> deliverGuestStatus(generation, status, state),
			room.iceServers(), room.relayUrl(), () -> retireGuest(generation));
		selfReference[0] = session;
		guestSession = session;
		guestMinecraftConnected = false;
		guestSessionId = generation;
		try {
			session.start();
			return generation;
		} catch (RuntimeException | Error startFailure) {
			// Roll back the partially started session and rethrow the original failure.
			session.closeAndReleaseGuest();
			// State is cleared only if the close has not already cleared or replaced guestSession.
			if (guestSession == session) {
				guestSession = null;
				guestSessionId = -1;
				guestGeneration++;
			}
			throw startFailure;
		}
	}

	public static synchronized CompletableFuture<Void> releaseGuest() {
		ZensaNexMod.LOGGER.info("P2P manager: releasing guest session (hadSession={})", guestSession != null);
		// Without a session an already completed future is returned, so callers can chain on the
		// result either way.
		if (guestSession == null) return CompletableFuture.completedFuture(null);
		WebRtcSession session = guestSession;
		guestSession = null;
		guestMinecraftConnected = false;
		guestGeneration++;
		guestSessionId = -1;
		return session.closeAndReleaseGuest();
	}

	public static synchronized void releaseGuest(long generation) {
		// A caller holding an older generation, e.g. from before a newer join, does nothing here.
		if (guestSession == null || guestSessionId != generation) return;
		ZensaNexMod.LOGGER.info("P2P manager: releasing owned guest session");
		WebRtcSession session = guestSession;
		guestSession = null;
		guestMinecraftConnected = false;
		guestGeneration++;
		guestSessionId = -1;
		session.closeAndReleaseGuest();
	}

	public static synchronized void markGuestMinecraftConnected() {
		// The flag makes this idempotent, so markMinecraftJoined reaches each guest session at
		// most once.
		if (guestSession == null || guestMinecraftConnected) return;
		guestMinecraftConnected = true;
		guestSession.markMinecraftJoined();
	}

	public static synchronized void releaseConnectedGuest() {
		releaseGuest();
	}

	public static synchronized boolean isGuestConnected() {
		return guestSession != null && guestMinecraftConnected;
	}

	public static synchronized boolean isGuestSessionCurrent(long generation) {
		// Also false when the session has closed itself, even if retireGuest has not run yet.
		return guestSession != null && guestSessionId == generation && !guestSession.isClosed();
	}

	/** True while a guest session exists but Minecraft has not connected through it yet. */
	public static synchronized boolean isNegotiating() {
		return guestSession != null && !guestMinecraftConnected;
	}

	public static synchronized void closeAll() {
		closeHost();
		releaseGuest();
	}

	public static synchronized void closeHost() {
		ZensaNexMod.LOGGER.info("P2P manager: closing host session (hadSession={})", hostSession != null);
		// The generation is bumped before close so status callbacks fired during the close are
		// ignored.
		if (hostSession != null) { hostGeneration++; hostSession.close(); hostSession = null; }
		hostRoomCode = null;
		PeerlessAuthentication.reset();
		UpnpPortMapper.releaseAllAsync();
	}

	public static synchronized String hostRoomCode() {
		return hostRoomCode;
	}

	public static synchronized int hostRemainingGuestSlots() {
		return hostSession == null ? 0 : hostSession.remainingGuestSlots();
	}

	public static synchronized void updateHostPlayerCount(int onlinePlayers) {
		if (hostSession != null) hostSession.updateOnlinePlayerCount(onlinePlayers);
	}

	/**
	 * A late host callback from a superseded host session must never close
	 * the active host. The generation check is made in the same monitor used
	 * by host()/closeHost().
	 */
	private static void deliverHostStatus(long generation, Consumer<String> status, String value) {
		synchronized (P2PManager.class) {
			// The check and any closeHost run under the monitor, while status is delivered after
			// leaving it.
			if (generation != hostGeneration) return;
			if ("room_closed".equals(value)) closeHost();
		}
		// A "room_closed" value first closes the host and is then still reported to the consumer.
		status.accept(value);
	}

	private static synchronized void publishHostRoomCode(long generation, String code) {
		if (generation != hostGeneration) return;
		// The room code can change during the session, and only the current generation may publish
		// it.
		hostRoomCode = code;
	}

	private static void deliverGuestStatus(long generation, Consumer<String> status, String value) {
		synchronized (P2PManager.class) {
			if (generation != guestGeneration) return;
		}
		status.accept(value);
	}

	private static void deliverGuestPort(long generation, IntConsumer localPort, int value) {
		synchronized (P2PManager.class) {
			// The port is handed over outside the monitor, after the generation check passes.
			if (generation != guestGeneration) return;
		}
		localPort.accept(value);
	}

	private static synchronized void retireGuest(long generation) {
		if (generation != guestGeneration) return;
		// A failure/close notification from an older guest generation must not
		// discard the handshake or connection that replaced it.
		guestSession = null;
		guestMinecraftConnected = false;
		guestSessionId = -1;
		// The bump makes any further callbacks from this retired session stale as well.
		guestGeneration++;
	}
}
