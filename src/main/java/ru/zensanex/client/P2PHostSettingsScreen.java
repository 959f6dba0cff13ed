/*
 * Shows a centred card of cycle buttons for the host's game mode, commands, whitelist and
 * authentication mode. Each button gets its current value from a P2PHostSettings getter and gets
 * the matching setter. init first syncs P2PHostSettings from the integrated server, when one is
 * running, and then lays out the panel. Closing applies the settings to the server only when the
 * world is already published, then returns to the parent screen. Each frame also draws a note for
 * the authentication mode the getter returns.
 */
package ru.zensanex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.NotNull;

import ru.zensanex.auth.AuthenticationMode;

/**
 * Host settings: game mode, commands, whitelist and authentication mode. A
 * world that is already open to friends gets them when the screen closes.
 */
final class P2PHostSettingsScreen extends Screen {
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 236;

    private final Screen parent;
    /**
     * Panel geometry is recomputed by every init, so the widgets and extractRenderState share one
     * layout after a resize.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;

    P2PHostSettingsScreen(Screen parent) {
        super(Component.translatable("zensanex.host_settings_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        PeerlessTheme.beginEntrance();
        // The sync runs before any widget is built, so each one starts from the server's values.
        // With no integrated server, the getters are called with null.
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server != null) {
            P2PHostSettings.sync(server);
        }
        // The width is clamped between 180 and 300, with 12 pixels of margin on each side. A
        // 200-wide screen gives max(180, min(300, 176)) = 180 and panelX = 10, so below 204 the
        // margin shrinks and the panel stays the same size.
        panelWidth = Math.max(180, Math.min(PANEL_WIDTH, width - 24));
        panelX = (width - panelWidth) / 2;
        // The top never rises above 10. A 200-high screen gives (200 - 236) / 2 = -18, which is
        // raised to 10, so the bottom of the panel runs past the screen instead of the header
        // leaving it.
        panelY = Math.max(10, (height - PANEL_HEIGHT) / 2);
        int fieldX = panelX + 16;
        int fullWidth = panelWidth - 32;

        // Rows are 20 high and 24 apart, at panel offsets 60, 84, 108 and 132. The status note
        // starts at 160 and the back button at 206.
        addRenderableWidget(PeerlessTheme.cycle(Component.translatable("zensanex.game_mode"), List.of(GameType.values()),
                P2PHostSettings.gameMode(server), GameType::getShortDisplayName, P2PHostSettings::setGameMode,
                fieldX, panelY + 60, fullWidth, 20));
        // Both boolean cycles list true first and label it with the game's own On/Off keys through
        // onOff.
        addRenderableWidget(PeerlessTheme.cycle(Component.translatable("zensanex.commands"), List.of(true, false),
                P2PHostSettings.commands(server), P2PHostSettingsScreen::onOff, P2PHostSettings::setCommands,
                fieldX, panelY + 84, fullWidth, 20));
        addRenderableWidget(PeerlessTheme.cycle(Component.translatable("zensanex.whitelist"), List.of(true, false),
                P2PHostSettings.whitelist(server), P2PHostSettingsScreen::onOff, P2PHostSettings::setWhitelist,
                fieldX, panelY + 108, fullWidth, 20));
        addRenderableWidget(PeerlessTheme.cycle(Component.translatable("zensanex.auth_mode"), List.of(AuthenticationMode.values()),
                P2PHostSettings.authenticationMode(server), AuthenticationMode::displayName, P2PHostSettings::setAuthenticationMode,
                fieldX, panelY + 132, fullWidth, 20));
        // Back goes through onClose, so the button and the Escape key apply the settings in the
        // same way.
        addRenderableWidget(PeerlessTheme.button(Component.translatable("zensanex.back"), fieldX, panelY + 206, fullWidth, 20,
                button -> onClose()));
    }

    private static Component onOff(boolean value) {
        return Component.translatable(value ? "options.on" : "options.off");
    }

    @Override
    public void onClose() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        // When the world is not published, nothing is pushed to the server here.
        if (server != null && server.isPublished()) {
            P2PHostSettings.applyLive(server);
        }
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        // The card is drawn first so the widgets drawn by super sit on top of it. The header and
        // the note come after them.
        PeerlessTheme.drawCard(graphics, panelX, panelY, panelWidth, PANEL_HEIGHT);
        super.extractRenderState(graphics, mouseX, mouseY, tickProgress);
        PeerlessTheme.drawHeader(graphics, font, title, Component.translatable("zensanex.host_settings_subtitle"),
                width / 2, panelX, panelY, panelWidth);
        // This is read every frame rather than once in init, so the note follows whatever
        // authenticationMode returns at draw time. The server may be null here as well.
        AuthenticationMode mode = P2PHostSettings.authenticationMode(minecraft.getSingleplayerServer());
        // The note box is 38 high, running from offset 160 to 198, just above the back button at
        // 206.
        PeerlessTheme.drawStatus(graphics, font, Component.translatable(mode.noteTranslationKey()),
                panelX + 16, panelY + 160, panelWidth - 32, 38, PeerlessTheme.PEAR_GREEN);
    }
}
