/*
 * Sets up game rooms whose peers exchange signaling messages as encrypted JSON. The messages
 * travel over MQTT topics, with Nostr as a fallback, and the encryption key and topic are both
 * derived from the room code. createRoom starts a host session and findRoom starts a guest
 * session. A guest session pings the host and is registered only after a pong arrives. sendSignal,
 * pollSignal, leaveRoom and closeRoom route by formatted room code (and token, when one is given)
 * to the host session in the volatile activeHostSession field or to a guest session in
 * activeGuestSessions. When the host and a guest of the same room live in one process, messages
 * are handed across in memory instead of published.
 */
package ru.zensanex.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.SecretKey;

import ru.zensanex.ZensaNexMod;

public final class DecentralizedSignaling {
	/**
	 * At most one host session is referenced here; createRoom replaces it and
	 * closeActiveHostSession clears it.
	 */
	private static volatile HostSession activeHostSession;
	/**
	 * Keyed by formatted room code, so one guest session per room; registering a new one closes
	 * the one it displaces.
	 */
	private static final Map<String, GuestSession> activeGuestSessions = new ConcurrentHashMap<>();

	private DecentralizedSignaling() {
	}

	/**
	 * Runs on the P2P executor; any failure is rethrown as IllegalStateException, so the returned
	 * future completes exceptionally.
	 */
	public static CompletableFuture<SignalingClient.CreatedRoom> createRoom(int gamePort, int onlinePlayers) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				// Any earlier host session is torn down first, so a host only ever serves its
				// newest room.
				closeActiveHostSession();

				String code = RoomCode.generate();
				String token = UUID.randomUUID().toString();
				// Key and topic hash come from the code alone, which lets any guest who knows the
				// code reach the same topic and decrypt its messages.
				SecretKey key = SignalingCrypto.deriveKey(code);
				String topicHash = SignalingCrypto.topicHash(code);
				HostSession session = new HostSession(code, token, key, topicHash, gamePort, onlinePlayers);
				session.start();
				// Published only after start() succeeds; if start throws, the field stays null
				// because the old session was already cleared.
				activeHostSession = session;
				// 2 * 60 * 60 * 1000 = 7,200,000 ms, i.e. two hours from now; it is only reported
				// to the caller and not enforced here.
				long expiresAt = System.currentTimeMillis() + 2 * 60 * 60 * 1000L;
				return new SignalingClient.CreatedRoom(
					code,
					token,
					expiresAt,
					SignalingClient.defaultIceServers()
				);
			} catch (Exception e) {
				throw new IllegalStateException("Failed to initialize decentralized host room", e);
			}
		}, P2PThreads.executor());
	}

	public static CompletableFuture<SignalingClient.RoomInfo> findRoom(String code, String minecraftVersion, String modVersion) {
		return CompletableFuture.supplyAsync(() -> {
			// Key, topic hash, map key and errors below all use this formatted form of the code.
			String formatted = RoomCode.format(code);
			GuestSession session = null;
			try {
				// A fresh token per lookup serves as this guest's id, its MQTT reply topic suffix,
				// and the guestId stamped on its messages.
				String token = UUID.randomUUID().toString();
				SecretKey key = SignalingCrypto.deriveKey(formatted);
				String topicHash = SignalingCrypto.topicHash(formatted);
				session = new GuestSession(formatted, token, key, topicHash);
				session.start();

				JsonObject ping = new JsonObject();
				ping.addProperty("kind", "room_ping");
				ping.addProperty("guestId", token);
				ping.addProperty("minecraftVersion", minecraftVersion);
				ping.addProperty("modVersion", modVersion);
				try {
					// A failed first send is only logged, since the retries below may still get
					// through.
					session.sendSignal(null, ping);
				} catch (Throwable e) {
					ZensaNexMod.LOGGER.debug("Could not send room_ping", e);
				}

				// Wait for the host's pong, re-sending the ping twice before giving up
				JsonObject pong = null;
				// Total wait is 3.8 s, with re-sends planned at 1.0 s and 2.2 s after the first
				// ping.
				long deadline = System.currentTimeMillis() + 3800;
				long retryAt = System.currentTimeMillis() + 1000;
				long retry2At = System.currentTimeMillis() + 2200;
				boolean retried1 = false;
				boolean retried2 = false;

				while (System.currentTimeMillis() < deadline) {
					long remaining = deadline - System.currentTimeMillis();
					if (remaining <= 0) break;
					// Each wait runs to the next unfired retry mark, or to the deadline, clamped
					// between 10 ms and the time left: roughly 1000 ms, then about 1200 ms, then
					// about 1600 ms.
					long nextCheck = !retried1 ? retryAt : !retried2 ? retry2At : deadline;
					long waitTime = Math.min(remaining, Math.max(10, nextCheck - System.currentTimeMillis()));
					try {
						// pongFuture is completed by the guest's onEncryptedPayload when a
						// room_pong arrives, which ends the loop early.
						pong = session.pongFuture.get(waitTime, TimeUnit.MILLISECONDS);
						if (pong != null) {
							break;
						}
					} catch (TimeoutException te) {
						if (!retried1 && System.currentTimeMillis() >= retryAt) {
							retried1 = true;
							try {
								session.sendSignal(null, ping);
							} catch (Throwable ignored) {
							}
						} else if (!retried2 && System.currentTimeMillis() >= retry2At) {
							retried2 = true;
							try {
								session.sendSignal(null, ping);
							} catch (Throwable ignored) {
							}
						}
					}
				}

				// No pong by the deadline means no host answered for this code, so the session is
				// closed and the lookup fails.
				if (pong == null) {
					session.close();
					throw SignalingClient.signalingError("room_not_found");
				}

				// The session becomes visible to sendSignal and pollSignal only now that a host
				// has answered.
				GuestSession previous = activeGuestSessions.put(formatted, session);
				if (previous != null) {
					previous.close();
				}

				// Fields missing from the pong fall back to port 25565 and to the caller's own
				// versions.
				int gamePort = pong.has("gamePort") ? pong.get("gamePort").getAsInt() : 25565;
				String hostMcVersion = pong.has("minecraftVersion") ? pong.get("minecraftVersion").getAsString() : minecraftVersion;
				String hostModVersion = pong.has("modVersion") ? pong.get("modVersion").getAsString() : modVersion;

				// Both tickets are bound to this room and guest token; the host's copy travels in
				// guest_joined only when it is non-blank.
				String guestRelayUrl = RelayTicketSigner.createTicket(formatted, token, "guest");
				String hostRelayUrl = RelayTicketSigner.createTicket(formatted, token, "host");

				JsonObject joinMsg = new JsonObject();
				joinMsg.addProperty("kind", "guest_joined");
				joinMsg.addProperty("guestId", token);
				if (!hostRelayUrl.isBlank()) {
					joinMsg.addProperty("relayUrl", hostRelayUrl);
				}
				try {
					// The host files guest_joined in its lobby queue, where its lobby poll picks
					// it up.
					session.sendSignal(null, joinMsg);
				} catch (Throwable e) {
					ZensaNexMod.LOGGER.debug("Could not announce guest_joined", e);
				}

				return new SignalingClient.RoomInfo(
					formatted,
					token,
					gamePort,
					hostMcVersion,
					hostModVersion,
					SignalingClient.defaultIceServers(),
					guestRelayUrl
				);
			} catch (IOException e) {
				// Each failure path closes the half-built session first, so its MQTT or Nostr
				// connection is not left open.
				if (session != null) {
					try {
						session.close();
					} catch (Throwable ignored) {
					}
				}
				throw new CompletionException(e);
			} catch (ExecutionException e) {
				if (session != null) {
					try {
						session.close();
					} catch (Throwable ignored) {
					}
				}
				// Unwraps the ExecutionException so the caller sees the underlying cause directly.
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				throw new CompletionException(cause);
			} catch (Throwable e) {
				if (session != null) {
					try {
						session.close();
					} catch (Throwable ignored) {
					}
				}
				// Any other failure is reported as an IOException naming the room.
				throw new CompletionException(new IOException("Failed to verify room " + formatted, e));
			}
		}, P2PThreads.executor());
	}

	/**
	 * Routing order: the host with this code and a matching token (a null token matches any), then
	 * the guest session with a matching token, then the host by code alone, then any guest for the
	 * code; with none, the IOException is rethrown as IllegalStateException.
	 */
	public static CompletableFuture<Void> sendSignal(String code, String token, String guestId, JsonObject message) {
		return CompletableFuture.runAsync(() -> {
			try {
				String formatted = RoomCode.format(code);
				HostSession host = activeHostSession;
				if (host != null && host.code.equals(formatted) && (token == null || token.equals(host.token))) {
					host.sendSignal(guestId, message);
					return;
				}
				GuestSession guest = activeGuestSessions.get(formatted);
				if (guest != null && (token == null || token.equals(guest.token))) {
					guest.sendSignal(guestId, message);
					return;
				}
				if (host != null && host.code.equals(formatted)) {
					host.sendSignal(guestId, message);
					return;
				}
				if (guest != null) {
					guest.sendSignal(guestId, message);
					return;
				}
				throw new IOException("No active decentralized session found for room " + formatted);
			} catch (Exception e) {
				throw new IllegalStateException("Failed to send decentralized signal", e);
			}
		}, P2PThreads.executor());
	}

	/**
	 * Runs synchronously and never blocks: the future is already complete and holds null when
	 * nothing is queued or no session matches.
	 */
	public static CompletableFuture<JsonObject> pollSignal(String code, String token, String guestId) {
		String formatted = RoomCode.format(code);
		HostSession host = activeHostSession;
		if (host != null && host.code.equals(formatted) && (token == null || token.equals(host.token))) {
			// A null guestId reads the host's lobby queue; otherwise the queue of that guest,
			// which exists only after a message carrying its id arrived.
			if (guestId == null) {
				return CompletableFuture.completedFuture(host.lobbyMessages.poll());
			}
			ConcurrentLinkedQueue<JsonObject> queue = host.guestQueues.get(guestId);
			// A guest's session takes only its own queue: the lobby's guest_joined events belong to the lobby poll
			JsonObject msg = queue != null ? queue.poll() : null;
			return CompletableFuture.completedFuture(msg);
		}

		GuestSession guest = activeGuestSessions.get(formatted);
		if (guest != null && (token == null || token.equals(guest.token))) {
			// A guest gets every non-pong message in arrival order from one queue.
			return CompletableFuture.completedFuture(guest.incomingMessages.poll());
		}

		return CompletableFuture.completedFuture(null);
	}

	/**
	 * The guest session is removed and closed only when the token matches or is null.
	 */
	public static CompletableFuture<Void> leaveRoom(String code, String token, String guestId) {
		return CompletableFuture.runAsync(() -> {
			String formatted = RoomCode.format(code);
			GuestSession guest = activeGuestSessions.get(formatted);
			if (guest != null && (token == null || token.equals(guest.token))) {
				activeGuestSessions.remove(formatted);
				guest.close();
			}
		}, P2PThreads.executor());
	}

	public static CompletableFuture<Void> closeRoom(String code, String token) {
		return CompletableFuture.runAsync(() -> {
			String formatted = RoomCode.format(code);
			HostSession host = activeHostSession;
			// The host session is closed only when its code matches the given one.
			if (host != null && host.code.equals(formatted)) {
				closeActiveHostSession();
			}
		}, P2PThreads.executor());
	}

	public static CompletableFuture<SignalingClient.HostStatus> updateHostStatus(String code, String token, int onlinePlayers) {
		HostSession host = activeHostSession;
		if (host != null) {
			host.onlinePlayers = onlinePlayers;
		}
		// Free slots are MAX_PLAYERS minus onlinePlayers, floored at 0; the stored count goes out
		// in later pongs.
		return CompletableFuture.completedFuture(new SignalingClient.HostStatus(onlinePlayers, Math.max(0, HostWebRtcSession.MAX_PLAYERS - onlinePlayers)));
	}

	/**
	 * Synchronized so concurrent callers don't close the same session twice; errors from close are
	 * swallowed and the field is cleared regardless.
	 */
	private static synchronized void closeActiveHostSession() {
		if (activeHostSession != null) {
			try {
				activeHostSession.close();
			} catch (Throwable ignored) {
			}
			activeHostSession = null;
		}
	}

	/**
	 * Host side of one room: it listens on the room's host topic, answers pings, and sorts
	 * incoming messages into the lobby queue or per-guest queues that pollSignal drains.
	 */
	private static final class HostSession implements AutoCloseable {
		final String code;
		final String token;
		final SecretKey key;
		final String topicHash;
		final int gamePort;
		volatile int onlinePlayers;
		final ConcurrentLinkedQueue<JsonObject> lobbyMessages = new ConcurrentLinkedQueue<>();
		/**
		 * Created on demand the first time a message carries a given guestId.
		 */
		final Map<String, ConcurrentLinkedQueue<JsonObject>> guestQueues = new ConcurrentHashMap<>();
		private MqttSignalingProvider mqttProvider;
		private NostrSignalingProvider nostrProvider;
		/**
		 * Once a publish fails this becomes false, and every later send from this session goes
		 * through Nostr.
		 */
		private boolean useMqtt = true;

		HostSession(String code, String token, SecretKey key, String topicHash, int gamePort, int onlinePlayers) {
			this.code = code;
			this.token = token;
			this.key = key;
			this.topicHash = topicHash;
			this.gamePort = gamePort;
			this.onlinePlayers = onlinePlayers;
		}

		void start() {
			// Guests publish to this topic, so the host subscribes to it alone.
			String hostTopic = "peerless/v1/" + topicHash + "/host";

			try {
				mqttProvider = new MqttSignalingProvider(msg -> {
					if (hostTopic.equals(msg.topic())) {
						onEncryptedPayload(msg.payload());
					}
				});
				mqttProvider.start();
				mqttProvider.subscribe(hostTopic);
				useMqtt = true;
			} catch (Throwable mqttErr) {
				mqttProvider.close();
				try {
					nostrProvider = new NostrSignalingProvider(msg -> {
						// Accepts Nostr events for this room that target the host or carry no
						// target.
						if (topicHash.equals(msg.topicHash())
							&& ("host".equals(msg.target()) || msg.target().isEmpty())) {
							onEncryptedPayload(msg.payload());
						}
					});
					nostrProvider.start();
					nostrProvider.subscribe(topicHash);
					useMqtt = false;
				} catch (Throwable nostrErr) {
					// With neither transport up, the session closes itself and the error reaches
					// createRoom.
					close();
					throw new IllegalStateException("Failed to connect to both MQTT and Nostr signaling providers", nostrErr);
				}
			}
		}

		/**
		 * Encrypts once, then delivers in memory, over MQTT, or over Nostr, in that order of
		 * preference.
		 */
		void sendSignal(String guestId, JsonObject message) throws Exception {
			String encrypted = SignalingCrypto.encrypt(key, message.toString());
			// A guest session for the same room in this process gets the message directly
			GuestSession localGuest = activeGuestSessions.get(code);
			if (localGuest != null) {
				localGuest.onEncryptedPayload(encrypted);
				return;
			}

			boolean sent = false;
			if (useMqtt && mqttProvider != null) {
				try {
					// A null guestId addresses the shared "all" topic that every guest subscribes
					// to.
					String targetTopic = "peerless/v1/" + topicHash + "/guest/" + (guestId != null ? guestId : "all");
					mqttProvider.publish(targetTopic, encrypted);
					sent = true;
				} catch (Throwable e) {
					ZensaNexMod.LOGGER.debug("MQTT publish failed on host; falling back to Nostr", e);
					useMqtt = false;
					ensureNostr();
				}
			}

			if (!sent) {
				ensureNostr();
				if (nostrProvider != null) {
					nostrProvider.publish(topicHash, guestId, encrypted);
				}
			}
		}

		/**
		 * Synchronized so concurrent failing sends start a single Nostr provider; a failure here
		 * is only logged.
		 */
		private synchronized void ensureNostr() {
			if (nostrProvider == null) {
				try {
					nostrProvider = new NostrSignalingProvider(msg -> {
						if (topicHash.equals(msg.topicHash())
							&& ("host".equals(msg.target()) || msg.target().isEmpty())) {
							onEncryptedPayload(msg.payload());
						}
					});
					nostrProvider.start();
					nostrProvider.subscribe(topicHash);
				} catch (Throwable t) {
					ZensaNexMod.LOGGER.debug("Failed to start fallback Nostr on host", t);
				}
			}
		}

		/**
		 * Payloads that fail to decrypt or parse, such as ones sealed with another room's key, are
		 * silently dropped by the catch.
		 */
		private void onEncryptedPayload(String base64Ciphertext) {
			try {
				String decrypted = SignalingCrypto.decrypt(key, base64Ciphertext);
				JsonObject json = JsonParser.parseString(decrypted).getAsJsonObject();
				String kind = json.has("kind") ? json.get("kind").getAsString() : "";

				if ("room_ping".equals(kind)) {
					// A ping without guestId has no reply address, so it is ignored.
					String pingGuestId = json.has("guestId") ? json.get("guestId").getAsString() : null;
					if (pingGuestId != null) {
						JsonObject pong = new JsonObject();
						pong.addProperty("kind", "room_pong");
						pong.addProperty("guestId", pingGuestId);
						pong.addProperty("minecraftVersion", SignalingClient.currentMinecraftVersion());
						pong.addProperty("modVersion", SignalingClient.currentModVersion());
						pong.addProperty("gamePort", gamePort);
						pong.addProperty("onlinePlayers", onlinePlayers);
						try {
							sendSignal(pingGuestId, pong);
						} catch (Throwable e) {
							ZensaNexMod.LOGGER.debug("Failed to send room_pong to guest " + pingGuestId, e);
						}
					}
					return;
				}

				if ("guest_joined".equals(kind) || "guest_left".equals(kind)) {
					lobbyMessages.offer(json);
					return;
				}

				// Messages naming a guest go only to that guest's queue.
				String guestId = json.has("guestId") ? json.get("guestId").getAsString() : null;
				if (guestId != null) {
					guestQueues.computeIfAbsent(guestId, k -> new ConcurrentLinkedQueue<>()).offer(json);
				} else {
					// An unaddressed message is copied into the lobby and into every existing
					// guest queue; with two known guests it is queued three times.
					lobbyMessages.offer(json);
					for (ConcurrentLinkedQueue<JsonObject> q : guestQueues.values()) {
						q.offer(json);
					}
				}
			} catch (Throwable ignored) {
			}
		}

		@Override
		public void close() {
			if (mqttProvider != null) {
				try { mqttProvider.close(); } catch (Throwable ignored) {}
				mqttProvider = null;
			}
			if (nostrProvider != null) {
				try { nostrProvider.close(); } catch (Throwable ignored) {}
				nostrProvider = null;
			}
		}
	}

	/**
	 * Guest side of one room: it listens on its own topic and on the "all" topic, completes
	 * pongFuture on the first room_pong, and queues everything else for pollSignal.
	 */
	private static final class GuestSession implements AutoCloseable {
		final String code;
		final String token;
		final SecretKey key;
		final String topicHash;
		final ConcurrentLinkedQueue<JsonObject> incomingMessages = new ConcurrentLinkedQueue<>();
		/**
		 * Only the first room_pong completes it; later pongs have no effect.
		 */
		final CompletableFuture<JsonObject> pongFuture = new CompletableFuture<>();
		private MqttSignalingProvider mqttProvider;
		private NostrSignalingProvider nostrProvider;
		private boolean useMqtt = true;
		/**
		 * Remembers the last extra guest topic subscribed, so repeated sends to one id subscribe
		 * just once.
		 */
		private String subscribedGuestId;

		GuestSession(String code, String token, SecretKey key, String topicHash) {
			this.code = code;
			this.token = token;
			this.key = key;
			this.topicHash = topicHash;
		}

		void start() {
			// Host replies addressed to this guest's token arrive on this topic.
			String guestTopic = "peerless/v1/" + topicHash + "/guest/" + token;

			try {
				mqttProvider = new MqttSignalingProvider(msg -> {
					String prefix = "peerless/v1/" + topicHash + "/guest/";
					if (msg.topic().startsWith(prefix)) {
						onEncryptedPayload(msg.payload());
					}
				});
				mqttProvider.start();
				mqttProvider.subscribe(guestTopic);
				mqttProvider.subscribe("peerless/v1/" + topicHash + "/guest/all");
				useMqtt = true;
			} catch (Throwable mqttErr) {
				mqttProvider.close();
				try {
					nostrProvider = new NostrSignalingProvider(msg -> {
						if (topicHash.equals(msg.topicHash())
							&& (token.equals(msg.target()) || "all".equals(msg.target()) || msg.target().isEmpty())) {
							onEncryptedPayload(msg.payload());
						}
					});
					nostrProvider.start();
					nostrProvider.subscribe(topicHash);
					useMqtt = false;
				} catch (Throwable nostrErr) {
					// The session is not closed here; findRoom's catch closes it.
					throw new IllegalStateException("Failed to connect to both MQTT and Nostr signaling providers", nostrErr);
				}
			}
		}

		void sendSignal(String guestId, JsonObject message) throws Exception {
			// The caller's message is modified in place so the host can route it into this guest's
			// queue.
			if (!message.has("guestId")) {
				message.addProperty("guestId", token);
			}
			// A new target id also adds a subscription to that id's guest topic, so replies the
			// host sends to it reach this session.
			if (guestId != null && !guestId.equals(subscribedGuestId)) {
				subscribedGuestId = guestId;
				if (useMqtt && mqttProvider != null) {
					try {
						mqttProvider.subscribe("peerless/v1/" + topicHash + "/guest/" + guestId);
					} catch (Throwable ignored) {}
				}
			}

			String encrypted = SignalingCrypto.encrypt(key, message.toString());
			// A host session for the same room in this process gets the message directly
			HostSession localHost = activeHostSession;
			// A host for the same code in this process receives the message directly.
			if (localHost != null && localHost.code.equals(code)) {
				localHost.onEncryptedPayload(encrypted);
				return;
			}

			boolean sent = false;
			if (useMqtt && mqttProvider != null) {
				try {
					String hostTopic = "peerless/v1/" + topicHash + "/host";
					mqttProvider.publish(hostTopic, encrypted);
					sent = true;
				} catch (Throwable e) {
					ZensaNexMod.LOGGER.debug("MQTT publish failed on guest; falling back to Nostr", e);
					useMqtt = false;
					ensureNostr();
				}
			}

			if (!sent) {
				ensureNostr();
				if (nostrProvider != null) {
					// Nostr messages from a guest always target "host".
					nostrProvider.publish(topicHash, "host", encrypted);
				}
			}
		}

		private synchronized void ensureNostr() {
			if (nostrProvider == null) {
				try {
					nostrProvider = new NostrSignalingProvider(msg -> {
						if (topicHash.equals(msg.topicHash())
							&& (token.equals(msg.target()) || "all".equals(msg.target()) || msg.target().isEmpty())) {
							onEncryptedPayload(msg.payload());
						}
					});
					nostrProvider.start();
					nostrProvider.subscribe(topicHash);
				} catch (Throwable t) {
					ZensaNexMod.LOGGER.debug("Failed to start fallback Nostr on guest", t);
				}
			}
		}

		private void onEncryptedPayload(String base64Ciphertext) {
			try {
				String decrypted = SignalingCrypto.decrypt(key, base64Ciphertext);
				JsonObject json = JsonParser.parseString(decrypted).getAsJsonObject();
				String kind = json.has("kind") ? json.get("kind").getAsString() : "";

				// The pong goes only to the waiting findRoom, never to the poll queue.
				if ("room_pong".equals(kind)) {
					pongFuture.complete(json);
					return;
				}

				incomingMessages.offer(json);
			} catch (Throwable ignored) {
			}
		}

		@Override
		public void close() {
			// Cancelling makes a findRoom still waiting in get() stop with a
			// CancellationException.
			pongFuture.cancel(true);
			if (mqttProvider != null) {
				try { mqttProvider.close(); } catch (Throwable ignored) {}
				mqttProvider = null;
			}
			if (nostrProvider != null) {
				try { nostrProvider.close(); } catch (Throwable ignored) {}
				nostrProvider = null;
			}
		}
	}
}
