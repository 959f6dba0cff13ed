/*
 * Screen used either to host a room from the running singleplayer world or to join someone else's
 * room, chosen by canCreateRoom. Hosting publishes the integrated server with the P2PHostSettings
 * values, registers a room through SignalingClient and passes it to P2PManager.host, whose state
 * callbacks update the status line. Joining normalises the typed code, releases any earlier guest
 * session, looks up the room, checks the Minecraft and mod versions, records it in
 * PeerlessRoomHistory and calls P2PManager.join. Join then reports a local proxy port that the
 * game connects to. Async results are moved back to the client thread with execute, and
 * requestInFlight and joinAttempt keep requests from overlapping and drop results that have gone
 * stale.
 */
package ru.zensanex.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.HttpUtil;
import net.minecraft.util.Util;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

import ru.zensanex.ZensaNexMod;
import ru.zensanex.network.P2PManager;
import ru.zensanex.network.RoomCode;
import ru.zensanex.network.SignalingClient;

public final class ZensaNexScreen extends Screen {
    public static final Component OPEN_BUTTON = Component.translatable("zensanex.open");
    private static final long OPENING_CLICK_GUARD_MS = 300L;
    private static final int PANEL_WIDTH = 300;
    /**
     * Panel height without history rows; init adds historyOffset on top of it.
     */
    private static final int PANEL_HEIGHT_BASE = 214;

    /**
     * Each state carries the colour given to drawStatus; WORKING also turns on the status box's
     * in-progress flag.
     */
    private enum UiState {
        IDLE(0xFF9A745B),
        WORKING(PeerlessTheme.PEAR_ORANGE_BRIGHT),
        SUCCESS(PeerlessTheme.PEAR_GREEN),
        ERROR(0xFFFF6B6B);

        private final int color;

        UiState(int color) {
            this.color = color;
        }
    }

    private final Screen parent;
    private final boolean canCreateRoom;
    /**
     * Mouse clicks before this moment are dropped in mouseClicked, a window of 300 ms from
     * construction.
     */
    private final long mouseInputEnabledAt = Util.getMillis() + OPENING_CLICK_GUARD_MS;

    private EditBox roomCode;
    private Component status = Component.empty();
    private UiState uiState = UiState.IDLE;
    private Button createButton;
    private Button joinButton;
    private Button cancelButton;
    private Button settingsButton;
    private final List<Button> historyButtons = new ArrayList<>();
    /**
     * True while a signaling request is pending. createRoom and joinRoom return early while it is
     * set, and setRequestInFlight enables or disables buttons to match.
     */
    private boolean requestInFlight;
    /**
     * Counter bumped by each join and by cancel; a lookup callback whose captured value no longer
     * matches is ignored.
     */
    private long joinAttempt;
    /**
     * Session id returned by P2PManager.join, with -1 meaning this screen holds none.
     */
    private long myGuestSession = -1L;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Extra height for history rows; it moves the back button, status box and note down.
     */
    private int historyOffset;

    public ZensaNexScreen(Screen parent) {
        this(parent, true);
    }

    public ZensaNexScreen(Screen parent, boolean canCreateRoom) {
        super(Component.translatable(canCreateRoom ? "zensanex.title" : "zensanex.join_title"));
        this.parent = parent;
        this.canCreateRoom = canCreateRoom;
    }

    @Override
    protected void init() {
        PeerlessTheme.beginEntrance();

        // Compute history visual rows count upfront so panel size is correct from the start
        int histCount = canCreateRoom ? 0 : Math.min(2, PeerlessRoomHistory.getRooms().size());
        // Each history row takes 22 px, plus a 6 px gap. With two saved rooms this is 2*22+6 = 50,
        // making the panel 264 tall; with one it is 28. In host mode it is always 0.
        historyOffset = histCount > 0 ? (histCount * 22 + 6) : 0;
        panelHeight = PANEL_HEIGHT_BASE + historyOffset;

        // The panel is 300 wide on wide windows and shrinks to the window width minus 24, but
        // never below 180; for example, a width of 250 gives 226. The top edge stays at least 10
        // px down.
        panelWidth = Math.max(180, Math.min(PANEL_WIDTH, width - 24));
        panelX = (width - panelWidth) / 2;
        panelY = Math.max(10, (height - panelHeight) / 2);
        int fieldX = panelX + 16;
        int fullWidth = panelWidth - 32;

        // init runs again on rebuildWidgets and on resize, so old history buttons must be dropped
        // or setRequestInFlight would keep toggling widgets that are gone.
        historyButtons.clear();
        roomCode = addRenderableWidget(new PeerlessTheme.ThemedEditBox(font, fieldX, panelY + 75, fullWidth, 22, Component.translatable("zensanex.room_code")));
        roomCode.setMaxLength(RoomCode.FORMATTED_LENGTH);
        roomCode.setHint(Component.translatable("zensanex.code_hint"));
        roomCode.setTextColor(PeerlessTheme.TEXT_PRIMARY);
        // Editing the code clears an error message; working and success messages stay.
        roomCode.setResponder(value -> {
            if (uiState == UiState.ERROR) {
                uiState = UiState.IDLE;
                status = Component.empty();
            }
        });
        // A host reopening the screen while a room is active sees its code and slot count right
        // away.
        if (canCreateRoom && P2PManager.hostRoomCode() != null) {
            roomCode.setValue(P2PManager.hostRoomCode());
            status = hostRoomStatus(P2PManager.hostRoomCode());
            uiState = UiState.SUCCESS;
        } else if (!canCreateRoom) {
            // In join mode, a room code found in the clipboard fills the empty field; any failure
            // reading the clipboard is ignored.
            try {
                String clipboard = minecraft != null && minecraft.keyboardHandler != null ? minecraft.keyboardHandler.getClipboard() : null;
                String detectedCode = RoomCode.extract(clipboard);
                if (detectedCode != null && roomCode.getValue().isBlank()) {
                    roomCode.setValue(detectedCode);
                }
            } catch (Throwable ignored) {
            }
        }

        setInitialFocus(roomCode);
        if (canCreateRoom) {
            // Create and settings share the row with a 6 px gap; for example, a fullWidth of 268
            // gives 131 px each.
            int buttonWidth = (fullWidth - 6) / 2;
            createButton = addRenderableWidget(PeerlessTheme.button(Component.translatable("zensanex.create_room"), fieldX, panelY + 106, buttonWidth, 22, button -> createRoom()));
            settingsButton = addRenderableWidget(PeerlessTheme.button(Component.translatable("zensanex.host_settings"), fieldX + buttonWidth + 6, panelY + 106, fullWidth - buttonWidth - 6, 22, button -> minecraft.gui.setScreen(new P2PHostSettingsScreen(this))));
        } else {
            joinButton = addRenderableWidget(PeerlessTheme.button(Component.translatable("zensanex.join_room"), fieldX, panelY + 106, fullWidth, 22, button -> joinRoom()));
            // Join and cancel sit in the same spot; setRequestInFlight shows one or the other.
            cancelButton = addRenderableWidget(PeerlessTheme.button(Component.translatable("zensanex.cancel"), fieldX, panelY + 106, fullWidth, 22, button -> cancelConnection()));
            cancelButton.visible = false;

            // Draw up to 2 recent rooms
            List<PeerlessRoomHistory.RoomEntry> rooms = PeerlessRoomHistory.getRooms();
            int startBtnY = panelY + 132;
            int drawCount = Math.min(2, rooms.size());
            for (int i = 0; i < drawCount; i++) {
                PeerlessRoomHistory.RoomEntry entry = rooms.get(i);
                final String rc = entry.code();
                int rowY = startBtnY + (i * 22);

                // Favorite toggle star
                String starSymbol = entry.favorite() ? "★" : "☆";
                // After toggling the favourite, the widgets are rebuilt so the rows are read again
                // from PeerlessRoomHistory.
                Button starBtn = addRenderableWidget(PeerlessTheme.button(Component.literal(starSymbol), fieldX, rowY, 20, 20, btn -> {
                    PeerlessRoomHistory.toggleFavorite(rc);
                    this.rebuildWidgets();
                }));
                starBtn.setTooltip(Tooltip.create(Component.translatable("zensanex.favorite_tooltip")));
                historyButtons.add(starBtn);

                // Middle code button for filling up the code and immediate connection
                int codeButtonWidth = fullWidth - 44;
                // Fills the field and joins at once; joinRoom does nothing if a request is already
                // pending.
                Button mainBtn = addRenderableWidget(PeerlessTheme.button(Component.literal(rc), fieldX + 22, rowY, codeButtonWidth, 20, btn -> {
                    roomCode.setValue(rc);
                    joinRoom();
                }));
                mainBtn.setTooltip(Tooltip.create(Component.translatable("zensanex.quick_join")));
                historyButtons.add(mainBtn);

                // Delete button
                Button delBtn = addRenderableWidget(PeerlessTheme.button(Component.literal("✖"), fieldX + fullWidth - 20, rowY, 20, 20, btn -> {
                    PeerlessRoomHistory.removeRoom(rc);
                    this.rebuildWidgets();
                }));
                delBtn.setTooltip(Tooltip.create(Component.translatable("zensanex.remove_tooltip")));
                historyButtons.add(delBtn);
            }
        }

        // In host mode this is 134 px below the panel top; in join mode it moves down by
        // historyOffset to clear the history rows.
        int backY = panelY + 134 + historyOffset;
        addRenderableWidget(PeerlessTheme.button(Component.translatable("zensanex.back"), fieldX, backY, fullWidth, 20, button -> onClose()));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Enter runs the screen's main action; both actions return early while a request is
        // pending.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (canCreateRoom) {
                createRoom();
            } else {
                joinRoom();
            }
            return true;
        }

        // Goes through onClose rather than closing directly, so a negotiating guest session is
        // released.
        if (key == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }

        return super.keyPressed(event);
    }

    /**
     * Needs a running integrated server. It publishes the server if that has not happened yet,
     * applies live settings, then registers a signaling room and starts hosting on the client
     * thread once registration completes.
     */
    private void createRoom() {
        if (requestInFlight) {
            return;
        }

        final Minecraft client = Minecraft.getInstance();
        final IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            status = Component.translatable("zensanex.singleplayer_required");
            uiState = UiState.ERROR;
            return;
        }

        // An already published server keeps its port; otherwise a free port is picked.
        int localPort = server.isPublished() ? server.getPort() : HttpUtil.getAvailablePort();
        // Runs before the settings are read so they reflect this server and not a world opened
        // earlier.
        P2PHostSettings.sync(server);
        if (!server.isPublished()) {
            // Authentication is configured only before the first publish; the returned value is
            // not used here.
            P2PHostSettings.applyAuthenticationBeforePublish(server);
        }
        if (!server.isPublished() && !server.publishServer(
                MinecraftServer.MultiplayerScope.LAN,
                P2PHostSettings.gameMode(server),
                P2PHostSettings.commands(server),
                localPort)) {
            status = Component.translatable("zensanex.server_open_failed");
            uiState = UiState.ERROR;
            return;
        }
        // Runs even when the server was already published, so changes made in the settings screen
        // take effect.
        P2PHostSettings.applyLive(server);

        setRequestInFlight(true);
        status = Component.translatable("zensanex.registering");
        uiState = UiState.WORKING;
        // Counts at least one player, the host, even if the player list reports zero.
        final int onlinePlayers = Math.max(1, server.getPlayerList().getPlayerCount());
        // The future can complete on another thread, so everything that touches widgets runs
        // inside client.execute.
        SignalingClient.createRoom(server.getPort(), onlinePlayers).whenComplete((room, throwable) -> client.execute(() -> {
            setRequestInFlight(false);
            if (throwable != null) {
                ZensaNexMod.LOGGER.warn("Could not create signaling room", throwable);
                status = signalingError(throwable);
                uiState = UiState.ERROR;
                return;
            }

        roomCode.setValue(room.code());
        try {
            // The state listener finds whatever screen is open at the time instead of capturing
            // this one. Updates therefore reach a reopened ZensaNexScreen, and are dropped when
            // another screen is showing.
            P2PManager.host(room, server.getPort(), onlinePlayers, state -> {
                Minecraft mc = Minecraft.getInstance();
                mc.execute(() -> {
                    Screen current = mc.gui.screen();
                    if (current instanceof ZensaNexScreen screen) {
                        screen.updateP2PStatus(state, P2PManager.hostRoomCode());
                    }
                });
            });
        } catch (Throwable error) {
                ZensaNexMod.LOGGER.error("Could not start P2P host", error);
                status = Component.translatable("zensanex.p2p_failed");
                uiState = UiState.ERROR;
            }
        }));
    }

    /**
     * The code is checked locally before any network call, and the lookup result is used only if
     * this is still the latest attempt and this screen is still the one shown.
     */
    private void joinRoom() {
        if (requestInFlight) {
            return;
        }

        long attempt = ++joinAttempt;
        // Normalised before validation so that input differing only in format is accepted; an
        // invalid code stops here with an error.
        String normalized = RoomCode.normalize(roomCode.getValue());
        if (!RoomCode.isValid(normalized)) {
            status = Component.translatable("zensanex.code_invalid");
            uiState = UiState.ERROR;
            return;
        }

        String displayCode = RoomCode.format(normalized);
        roomCode.setValue(displayCode);
        setRequestInFlight(true);
        status = Component.translatable("zensanex.registering");
        uiState = UiState.WORKING;

        final Minecraft client = Minecraft.getInstance();
        // The previous guest session is released first, and the room lookup starts only when that
        // future completes.
        P2PManager.releaseGuest().thenCompose(ignored -> SignalingClient.findRoom(displayCode))
                .whenComplete((room, throwable) -> client.execute(() -> {
            // A cancel or a newer join changed joinAttempt, so this result is stale; only the
            // pending flag is cleared.
            if (attempt != joinAttempt) {
                setRequestInFlight(false);
                return;
            }
            // The user left this screen while waiting, so the result is dropped.
            if (minecraft == null || minecraft.gui.screen() != this) {
                setRequestInFlight(false);
                return;
            }

            setRequestInFlight(false);
                if (throwable != null) {
                    ZensaNexMod.LOGGER.warn("Could not find signaling room", throwable);
                    status = signalingError(throwable);
                    uiState = UiState.ERROR;
                    return;
                }
                // The room's reported Minecraft version must equal this fixed string exactly; on a
                // mismatch the status shows the version the room reported.
                if (!"26.2".equals(room.minecraftVersion())) {
                    status = Component.translatable("zensanex.minecraft_version_mismatch", room.minecraftVersion());
                    uiState = UiState.ERROR;
                    return;
                }
                // The mod version must also match exactly, with the room's version shown on a
                // mismatch.
                if (!SignalingClient.currentModVersion().equals(room.modVersion())) {
                    status = Component.translatable("zensanex.mod_version_mismatch", room.modVersion());
                    uiState = UiState.ERROR;
                    return;
    }

                try {
                    // The room is recorded before join starts, so it stays in history even if join
                    // throws.
                    PeerlessRoomHistory.recordRoom(displayCode, "Peerless Room");
                    // Join returns a session id kept for later release. The port callback connects
                    // the game to the local proxy, and the state callback updates the status, both
                    // on the client thread.
                    myGuestSession = P2PManager.join(room,
                            port -> client.execute(() -> connectToLocalProxy(port, room.code())),
                            state -> client.execute(() -> updateP2PStatus(state, room.code())));
                } catch (Throwable error) {
                    ZensaNexMod.LOGGER.error("Could not start P2P guest", error);
                    setRequestInFlight(false);
                    status = Component.translatable("zensanex.p2p_failed");
                    uiState = UiState.ERROR;
                }
            }));
    }

    private void cancelConnection() {
        // Invalidate any pending room lookup so its callback does not start joining
        joinAttempt++;
        P2PManager.releaseGuest(myGuestSession);
        myGuestSession = -1L;
        setRequestInFlight(false);
        status = Component.translatable("zensanex.cancelled");
        uiState = UiState.IDLE;
    }

    /**
     * The null checks are needed because host mode never creates join or cancel, and join mode
     * never creates create or settings. Cancel shows only in join mode while a request is pending.
     */
    private void setRequestInFlight(boolean requestInFlight) {
        this.requestInFlight = requestInFlight;
        if (createButton != null) {
            createButton.active = !requestInFlight;
        }
        if (joinButton != null) {
            joinButton.visible = !requestInFlight;
        }
        if (cancelButton != null) {
            cancelButton.visible = requestInFlight && !canCreateRoom;
            cancelButton.active = true;
        }
        if (settingsButton != null) {
            settingsButton.active = !requestInFlight;
        }
        for (Button button : historyButtons) {
            button.active = !requestInFlight;
        }
    }

    /**
     * Maps known signaling error codes to their messages; any other code gets the generic
     * signaling failure.
     */
    private static Component signalingError(Throwable throwable) {
        return switch (SignalingClient.errorCode(throwable)) {
            case "room_not_found" -> Component.translatable("zensanex.room_not_found");
            case "room_full" -> Component.translatable("zensanex.room_full");
            case "room_capacity_reached" -> Component.translatable("zensanex.room_capacity");
            default -> Component.translatable("zensanex.signaling_failed");
        };
    }

    /**
     * In host mode, the field is set to the reported code when that code is non-blank and
     * different. The state string picks both the message and the colour. For example, "retrying"
     * gives the relay-fallback message with WORKING, while "room_closed" gives room-not-found and
     * falls to ERROR. Any unknown state gives the failure message with ERROR.
     */
    private void updateP2PStatus(String state, String reportedCode) {
        boolean hostMode = canCreateRoom;
        if (hostMode && roomCode != null && reportedCode != null && !reportedCode.isBlank()
                && !reportedCode.equals(roomCode.getValue())) {
            roomCode.setValue(reportedCode);
        }

        status = switch (state) {
            case "waiting", "capacity" -> hostMode ? hostRoomStatus(reportedCode) : Component.translatable("zensanex.waiting_for_friend", reportedCode);
            case "negotiating" -> Component.translatable("zensanex.p2p_connecting");
            case "degraded" -> Component.translatable("zensanex.p2p_degraded");
            case "retrying" -> Component.translatable("zensanex.p2p_relay_fallback");
            case "room_closed" -> Component.translatable("zensanex.room_not_found");
            case "recovered" -> hostRoomStatus(reportedCode);
            case "connected" -> hostMode ? hostRoomStatus(reportedCode) : Component.translatable("zensanex.p2p_connected");
            case "connected_relay" -> hostMode ? hostRoomStatus(reportedCode) : Component.translatable("zensanex.p2p_connected_relay");
            default -> Component.translatable("zensanex.p2p_failed");
        };
        uiState = switch (state) {
            case "waiting", "negotiating", "retrying", "degraded" -> UiState.WORKING;
            case "connected", "connected_relay", "capacity", "recovered" -> UiState.SUCCESS;
            default -> UiState.ERROR;
        };
    }

    /**
     * Shows the room code and P2PManager's count of remaining guest slots.
     */
    private static Component hostRoomStatus(String reportedCode) {
        return Component.translatable(
                "zensanex.room_active_slots",
                reportedCode,
                P2PManager.hostRemainingGuestSlots());
    }

    /**
     * Connects the game to the proxy on the loopback address as a LAN-type server named after the
     * room. Leaving that connection returns to this screen's parent.
     */
    private void connectToLocalProxy(int proxyPort, String reportedCode) {
        ZensaNexMod.LOGGER.info("P2P is connecting Minecraft to local proxy 127.0.0.1:{}", proxyPort);
        ServerAddress address = new ServerAddress("127.0.0.1", proxyPort);
        ServerData data = new ServerData("P2P " + reportedCode, address.toString(), ServerData.Type.LAN);
        ConnectScreen.startConnecting(parent, Minecraft.getInstance(), address, data, false, null);
    }

    @Override
    public void onClose() {
        // Releases only a guest session that is still negotiating; a hosted room and sessions in
        // other states stay as they are.
        if (P2PManager.isNegotiating() && !canCreateRoom && myGuestSession != -1L) {
            // Release the pending guest session before leaving the screen
            P2PManager.releaseGuest(myGuestSession);
            myGuestSession = -1L;
        }
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Returning false drops the click without passing it to any widget.
        if (Util.getMillis() < mouseInputEnabledAt) {
            return false;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractBackground(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        // Inside a world only the overlay is drawn; on the menus the panorama is drawn under it.
        if (minecraft != null && minecraft.level != null) {
            graphics.fill(0, 0, width, height, 0xC0000000);
        } else {
            extractPanorama(graphics, tickProgress);
            graphics.fill(0, 0, width, height, 0xC0000000);
        }
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        int centerX = width / 2;
        // The card and the main button's focus frame are drawn before super so the widgets appear
        // on top of them.
        PeerlessTheme.drawCard(graphics, panelX, panelY, panelWidth, panelHeight);
        if (canCreateRoom && createButton != null) {
            PeerlessTheme.drawButtonFocus(graphics, createButton.getX(), createButton.getY(), createButton.getWidth(), createButton.getHeight());
        } else if (joinButton != null) {
            PeerlessTheme.drawButtonFocus(graphics, joinButton.getX(), joinButton.getY(), joinButton.getWidth(), joinButton.getHeight());
        }
        super.extractRenderState(graphics, mouseX, mouseY, tickProgress);

        Component subtitle = Component.translatable(canCreateRoom ? "zensanex.host_subtitle" : "zensanex.join_subtitle");
        PeerlessTheme.drawHeader(graphics, font, title, subtitle, centerX, panelX, panelY, panelWidth);

        graphics.text(font, Component.translatable("zensanex.room_code"), panelX + 16, panelY + 62, PeerlessTheme.fade(PeerlessTheme.TEXT_MUTED), false);
        // An empty status shows the idle hint for the current mode instead.
        Component visibleStatus = status.getString().isEmpty()
                ? Component.translatable(canCreateRoom ? "zensanex.host_idle" : "zensanex.join_idle")
                : status;
        int statusX = panelX + 16;
        // Starts 163 px below the panel top, plus historyOffset; with two history rows that is
        // 213.
        int statusY = panelY + 163 + historyOffset;
        int statusWidth = panelWidth - 32;
        PeerlessTheme.drawStatus(graphics, font, visibleStatus, statusX, statusY, statusWidth, 31,
                uiState.color, uiState == UiState.WORKING);
        // The note sits under the 31 px status box, moving down with it by historyOffset.
        int noteY = panelY + 201 + historyOffset;
        graphics.centeredText(font, Component.translatable("zensanex.direct_note"), centerX, noteY, PeerlessTheme.fade(PeerlessTheme.TEXT_FAINT));
    }
}
