package ru.zensanex.network;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import ru.zensanex.ZensaNexMod;

final class DataChannelTcpBridge implements AutoCloseable {
	/**
	 * True once publishTcpSocket has stored a socket; the field is never cleared, so this stays
	 * true after close.
	 */
	boolean hasTcpConnection() {
		return this.tcpSocket != null;
	}
	/**
	 * Each TCP read becomes at most one 16 KiB channel message.
	 */
	private static final int CHUNK_SIZE = 16 * 1024;
	private static final int TCP_BUFFER_BYTES = 1024 * 1024;
	private static final long MAX_BUFFERED_BYTES = 4L * 1024 * 1024;
	/**
	 * Counts messages, not bytes; offer is used so the observer callback never blocks, and a full
	 * queue closes the bridge instead.
	 */
	private static final int MAX_PENDING_TCP_WRITES = 8192;
	/**
	 * Measured from the last time the buffered amount fell, not from when waiting began.
	 */
	private static final long STALL_TIMEOUT_NANOS = Duration.ofSeconds(60).toNanos();
	/**
	 * Used both for the deadline after the first EOF and for the final buffer drain.
	 */
	private static final long EOF_GRACE_SECONDS = 30;
	// Marker entries for the write queue, compared by identity; an empty channel message means the peer's TCP ended.
	private static final byte[] END_OF_TCP = new byte[0];
	/**
	 * A separate array from END_OF_TCP, so the identity checks in tcpWriteLoop can tell the two
	 * markers apart.
	 */
	private static final byte[] END_OF_CHANNEL = new byte[0];

	private final RTCDataChannel channel;
	private final AtomicBoolean started = new AtomicBoolean();
	private final AtomicBoolean closed = new AtomicBoolean();
	private final AtomicBoolean localTcpEnded = new AtomicBoolean();
	private final AtomicBoolean remoteTcpEnded = new AtomicBoolean();
	private final AtomicBoolean eofReceived = new AtomicBoolean();
	private final AtomicBoolean eofDeadlineStarted = new AtomicBoolean();
	/**
	 * Set once the channel reports CLOSED; the reader threads then neither log nor close on their
	 * own failures.
	 */
	private final AtomicBoolean channelDraining = new AtomicBoolean();
	private final AtomicBoolean gracefulCloseStarted = new AtomicBoolean();
	/**
	 * Released by publishTcpSocket, or by close so that waiters wake up and see the closed flag.
	 */
	private final CountDownLatch tcpReadyLatch = new CountDownLatch(1);
	/**
	 * Orders socket publication against close: a socket accepted after close is closed instead of
	 * stored.
	 */
	private final Object lifecycleLock = new Object();
	private final BlockingQueue<byte[]> pendingTcpWrites =
			new ArrayBlockingQueue<>(MAX_PENDING_TCP_WRITES);
	private final Thread tcpWriter;
	private final ServerSocket localServer;
	private final int hostGamePort;
	private final IntConsumer guestReady;
	private final Runnable onClose;
	private volatile Socket tcpSocket;
	private volatile OutputStream tcpOutput;

	static DataChannelTcpBridge forHost(RTCDataChannel channel, int gamePort) {
		return forHost(channel, gamePort, () -> { });
	}

	static DataChannelTcpBridge forHost(
			RTCDataChannel channel,
			int gamePort,
			Runnable onClose
	) {
		return new DataChannelTcpBridge(channel, null, gamePort, port -> { }, onClose);
	}

	static DataChannelTcpBridge forGuest(
			RTCDataChannel channel,
			IntConsumer guestReady
	) throws IOException {
		return forGuest(channel, guestReady, () -> { });
	}

	static DataChannelTcpBridge forGuest(
			RTCDataChannel channel,
			IntConsumer guestReady,
			Runnable onClose
	) throws IOException {
		// Port 0 lets the OS pick a free port; the backlog of 1 suits a single connection.
		ServerSocket localServer = new ServerSocket();
		localServer.setReceiveBufferSize(TCP_BUFFER_BYTES);
		localServer.bind(new InetSocketAddress("127.0.0.1", 0), 1);
		return new DataChannelTcpBridge(channel, localServer, -1, guestReady, onClose);
	}

	private DataChannelTcpBridge(
			RTCDataChannel channel,
			ServerSocket localServer,
			int hostGamePort,
			IntConsumer guestReady,
			Runnable onClose
	) {
		this.channel = channel;
		this.localServer = localServer;
		this.hostGamePort = hostGamePort;
		this.guestReady = guestReady;
		this.onClose = onClose != null ? onClose : () -> { };
		P2PDiagnostics.bridgeOpened();
		// The writer thread is started before the observer is registered, so queued messages
		// always have a consumer.
		this.tcpWriter = P2PThreads.start("zensanex-tcp-write", this::tcpWriteLoop);
		this.channel.registerObserver(new RTCDataChannelObserver() {
			@Override
			public void onBufferedAmountChange(long previousAmount) {
			}

			@Override
			public void onStateChange() {
				RTCDataChannelState state = DataChannelTcpBridge.this.channel.getState();
				ZensaNexMod.LOGGER.info("P2P data channel state: {}", state);
				// OPEN can be seen here and again in the constructor's own check; the started flag
				// in startTcpSide keeps the guest to one accept thread.
				if (state == RTCDataChannelState.OPEN) {
					startTcpSide();
				} else if (state == RTCDataChannelState.CLOSED
						&& !closed.get()
						&& channelDraining.compareAndSet(false, true)) {
					// The marker goes behind data already queued, so those bytes still reach TCP
					// before the writer closes the bridge.
					enqueueWrite(END_OF_CHANNEL);
				}
			}

			@Override
			public void onMessage(RTCDataChannelBuffer buffer) {
				if (closed.get()) {
					return;
				}
				// duplicate() reads without moving the position of the buffer owned by the
				// library.
				ByteBuffer source = buffer.data.duplicate();
				if (source.remaining() == 0) {
					// Only the first empty message is queued as the EOF marker.
					if (eofReceived.compareAndSet(false, true)) {
						enqueueWrite(END_OF_TCP);
					}
					return;
				}
				// Data after the peer's EOF breaks the protocol; close() runs on a new thread
				// rather than inside this callback.
				if (eofReceived.get()) {
					P2PThreads.start("zensanex-invalid-eof-close", DataChannelTcpBridge.this::close);
					return;
				}

				byte[] bytes = new byte[source.remaining()];
				source.get(bytes);
				// Checked again because close may have run on another thread during the copy.
				if (closed.get()) {
					return;
				}
				P2PDiagnostics.received(bytes.length);
				enqueueWrite(bytes);
			}
		});

		if (this.channel.getState() == RTCDataChannelState.OPEN) {
			startTcpSide();
		}
	}

	private void enqueueWrite(byte[] bytes) {
		if (closed.get()) return;
		if (!pendingTcpWrites.offer(bytes)) {
			ZensaNexMod.LOGGER.error("P2P TCP write queue overflowed; closing stalled bridge");
			P2PThreads.start("zensanex-overflow-close", this::close);
		}
	}

	private void startTcpSide() {
		// The host has no listener; its TCP side starts lazily from awaitTcpReady.
		if (localServer == null) {
			ZensaNexMod.LOGGER.info("P2P host bridge is waiting for Minecraft client data");
			return;
		}
		if (!started.compareAndSet(false, true)) return;
		P2PThreads.start("zensanex-tcp-bridge", () -> {
			Socket accepted = null;
			try {
				accepted = localServer.accept();
				accepted.setTcpNoDelay(true);
				accepted.setKeepAlive(true);
				accepted.setReceiveBufferSize(TCP_BUFFER_BYTES);
				accepted.setSendBufferSize(TCP_BUFFER_BYTES);
				// False means the bridge closed meanwhile, and publishTcpSocket has already closed
				// the socket.
				if (!publishTcpSocket(accepted)) {
					return;
				}
				ZensaNexMod.LOGGER.info("Minecraft connected to the P2P proxy");
				pumpTcpToDataChannel(accepted);
			} catch (IOException | RuntimeException exception) {
				if (accepted != null) {
					try {
						accepted.close();
					} catch (IOException ignored) {
					}
				}
				// Failures after close or after the channel reported CLOSED are expected and are
				// not logged.
				if (!closed.get() && !channelDraining.get()) {
					ZensaNexMod.LOGGER.error("P2P guest bridge failed", exception);
					close();
				}
			}
		});
		// localServer is non-null here; the port is reported after the accept thread starts, so a
		// connection attempt finds a listener.
		if (localServer != null) {
			ZensaNexMod.LOGGER.info("P2P local proxy is listening on 127.0.0.1:{}", localServer.getLocalPort());
			guestReady.accept(localServer.getLocalPort());
		}
	}

	private void pumpTcpToDataChannel(Socket socket) throws IOException {
		byte[] buffer = new byte[CHUNK_SIZE];
		int count;
		// Ends on read returning -1 (TCP EOF) or when the bridge closes.
		while (!closed.get() && (count = socket.getInputStream().read(buffer)) >= 0) {
			// Waiting before each send caps the buffer at about 4 MiB plus one 16 KiB chunk.
			waitForDataChannelCapacity();
			// Copied because the next read reuses the buffer.
			byte[] packet = new byte[count];
			System.arraycopy(buffer, 0, packet, 0, count);
			try {
				channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(packet), true));
				P2PDiagnostics.sent(count, channel.getBufferedAmount());
			} catch (Exception exception) {
				throw new IOException("Could not send WebRTC data", exception);
			}
		}

		if (closed.get() || channelDraining.get()) {
			return;
		}
		// Sends the empty EOF message, starts the 30 s deadline, and finishes at once if the
		// peer's EOF already arrived.
		localTcpEnded.set(true);
		try {
			channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(END_OF_TCP), true));
		} catch (Exception exception) {
			throw new IOException("Could not signal P2P TCP EOF", exception);
		}
		startEofDeadline();
		finishIfBothEnded();
	}

	private void waitForDataChannelCapacity() throws IOException {
		// Example: the buffer sits at 5 MiB. The first sample is below Long.MAX_VALUE, which
		// resets the timer. If no later sample is lower for 60 s, it throws. Any drop resets the
		// timer, but a rise does not.
		long stalledSince = System.nanoTime();
		long previousAmount = Long.MAX_VALUE;
		long amount;
		while (!closed.get() && (amount = channel.getBufferedAmount()) > MAX_BUFFERED_BYTES) {
			P2PDiagnostics.buffered(amount);
			if (amount < previousAmount) {
				previousAmount = amount;
				stalledSince = System.nanoTime();
			} else if (System.nanoTime() - stalledSince >= STALL_TIMEOUT_NANOS) {
				throw new IOException("P2P data channel remained backpressured for 60 seconds");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for P2P data channel", exception);
			}
		}
	}

	private void tcpWriteLoop() {
		try {
			while (!closed.get()) {
				// take() blocks; the interrupt from close ends it through InterruptedException.
				byte[] bytes = pendingTcpWrites.take();
				if (bytes == END_OF_CHANNEL) {
					close();
					return;
				}
				if (bytes == END_OF_TCP) {
					// True when a TCP socket exists or is being opened: always on the guest, and
					// on the host only once connectHostTcp has run.
					if (localServer != null || started.get()) {
						if (!awaitTcpReady()) {
							return;
						}
						// A half-close, so Minecraft sees EOF but can still send data back over
						// the channel.
						tcpSocket.shutdownOutput();
					} else {
						// A host that never connected has nothing to shut down, so its local side
						// counts as ended too.
						localTcpEnded.set(true);
					}
					remoteTcpEnded.set(true);
					startEofDeadline();
					if (channelDraining.get()) {
						close();
						return;
					}
					finishIfBothEnded();
					// The writer exits after EOF; any later data message makes onMessage close the
					// bridge.
					return;
				}
				writeToTcp(bytes);
			}
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (IOException | RuntimeException failure) {
			if (!closed.get()) {
				ZensaNexMod.LOGGER.error("P2P TCP drain failed", failure);
			}
			close();
		}
	}

	private synchronized void writeToTcp(byte[] bytes) {
		if (closed.get()) return;
		try {
			// On the host, the first write opens the TCP connection here.
			if (!awaitTcpReady()) return;
			tcpOutput.write(bytes);
			tcpOutput.flush();
		} catch (IOException exception) {
			if (!closed.get()) {
				ZensaNexMod.LOGGER.error("Could not write P2P data to Minecraft TCP", exception);
			}
			close();
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			close();
		}
	}

	private boolean awaitTcpReady() throws IOException, InterruptedException {
		// A host without an output connects now; the guest only waits for its accept thread. After
		// close the latch is open, so this returns false.
		if (tcpOutput == null && localServer == null && !connectHostTcp()) {
			return false;
		}
		if (!tcpReadyLatch.await(30, TimeUnit.SECONDS)) {
			throw new IOException("Minecraft TCP did not become ready in 30 seconds");
		}
		return !closed.get();
	}

	private boolean publishTcpSocket(Socket socket) throws IOException {
		synchronized (lifecycleLock) {
			if (closed.get()) {
				socket.close();
				return false;
			}
			tcpSocket = socket;
			tcpOutput = socket.getOutputStream();
			// Counted down after both fields are set, so threads released by the latch see both of
			// them.
			tcpReadyLatch.countDown();
			return true;
		}
	}

	private void startEofDeadline() {
		// Only one timer runs; 30 s after the first EOF in either direction the bridge closes,
		// whether or not the other side ended.
		if (!eofDeadlineStarted.compareAndSet(false, true)) return;
		P2PThreads.start("zensanex-eof-timeout", () -> {
			try {
				Thread.sleep(TimeUnit.SECONDS.toMillis(EOF_GRACE_SECONDS));
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				return;
			}
			if (!closed.get()) {
				close();
			}
		});
	}

	/**
	 * Runs only after both directions have ended, and only once. It polls until the channel buffer
	 * is empty or 30 s pass, so the last bytes sent can leave before close() shuts the channel.
	 */
	private void finishIfBothEnded() {
		if (!localTcpEnded.get() || !remoteTcpEnded.get()) {
			return;
		}
		if (!gracefulCloseStarted.compareAndSet(false, true)) {
			return;
		}
		P2PThreads.start("zensanex-eof-drain", () -> {
			long deadline = System.nanoTime()
					+ TimeUnit.SECONDS.toNanos(EOF_GRACE_SECONDS);
			try {
				while (!closed.get()
						&& channel.getBufferedAmount() > 0
						&& System.nanoTime() < deadline) {
					Thread.sleep(5);
				}
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
			} catch (RuntimeException ignored) {
			} finally {
				close();
			}
		});
	}

	private boolean connectHostTcp() {
		// A later call only reports whether the earlier one produced an output stream.
		if (!started.compareAndSet(false, true)) {
			return tcpOutput != null;
		}
		IOException lastError = null;
		// Up to 3 connects with a 3 s timeout each, with sleeps of 1 s, 3 s and 3 s after
		// failures, about 16 s in the worst case.
		for (int attempt = 1; attempt <= 3 && !closed.get(); attempt++) {
			Socket socket = new Socket();
			try {
				socket.setReceiveBufferSize(TCP_BUFFER_BYTES);
				socket.setSendBufferSize(TCP_BUFFER_BYTES);
				socket.connect(new InetSocketAddress(
						"127.0.0.1",
						hostGamePort
				), 3000);
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				if (!publishTcpSocket(socket)) {
					return false;
				}
				ZensaNexMod.LOGGER.info("P2P host bridge connected to Minecraft on 127.0.0.1:{}", hostGamePort);
				// Carries the host's Minecraft-to-channel direction; the writer thread handles the
				// other direction.
				P2PThreads.start("zensanex-host-tcp-read", () -> {
					try {
						pumpTcpToDataChannel(socket);
					} catch (IOException | RuntimeException exception) {
						if (!closed.get() && !channelDraining.get()) {
							ZensaNexMod.LOGGER.error("P2P host TCP bridge failed", exception);
							close();
						}
					}
				});
				return true;
			} catch (IOException exception) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				lastError = exception;
				ZensaNexMod.LOGGER.warn("P2P host bridge connect attempt failed, retrying", exception);
				try {
					Thread.sleep(attempt == 1 ? 1000 : 3000);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		// Still null when every attempt failed, the sleep was interrupted, or the bridge closed.
		if (tcpOutput == null) {
			ZensaNexMod.LOGGER.error("Could not connect P2P host bridge to Minecraft on 127.0.0.1:{}", hostGamePort, lastError);
			close();
			return false;
		}
		return true;
	}

	@Override
	public void close() {
		// Only the first caller runs the teardown; every later call returns here.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		tcpReadyLatch.countDown();
		// Names the calling method for the log line.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		String caller = trace.length > 1 ? trace[1].getClassName() + "#" + trace[1].getMethodName() : "?";
		ZensaNexMod.LOGGER.info("P2P bridge closing (hadTcp={}, by={})", tcpOutput != null, caller);
		if (tcpWriter != null) {
			tcpWriter.interrupt();
		}
		if (channel != null) {
			try {
				channel.close();
			} catch (Exception ignored) {
			}
		}
		// Under the lock, publishTcpSocket sees closed already set and cannot store a new socket
		// after this point.
		synchronized (lifecycleLock) {
			if (localServer != null) {
				try {
					localServer.close();
				} catch (IOException ignored) {
				}
			}
			Socket socket = tcpSocket;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Queued data that was never written is dropped.
		pendingTcpWrites.clear();
		P2PDiagnostics.bridgeClosed();
		try {
			// Exceptions from the callback are logged, not passed on to the caller of close.
			onClose.run();
		} catch (Exception error) {
			ZensaNexMod.LOGGER.warn("Error running DataChannelTcpBridge onClose callback", error);
		}
	}
}
