/*
 * Client-side event hooks that add Peerless entry buttons to the pause and multiplayer screens.
 * They keep P2PManager's guest and host sessions in step with login, logout and menu navigation,
 * and refresh the rich presence status. Presence starts lazily on the first screen init or the
 * first 20-tick refresh. A guest session is left alone while P2PManager reports that negotiation
 * is in progress.
 */
package ru.zensanex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import ru.zensanex.ZensaNexMod;
import ru.zensanex.client.discord.DiscordRpcClient;
import ru.zensanex.network.P2PManager;

@EventBusSubscriber(modid = ZensaNexMod.MOD_ID, value = Dist.CLIENT)
public final class ZensaNexClient {
    private static int playerCountTick;
    private static boolean rpcStarted;

    private ZensaNexClient() {
    }

    /**
     * The flag is set before starting, so a failed start is swallowed and never retried.
     */
    private static void ensureRpcStarted() {
        if (!rpcStarted) {
            rpcStarted = true;
            try {
                DiscordRpcClient.getInstance().start();
                DiscordRpcClient.getInstance().updatePresence("In Main Menu", "Peerless P2P Mod", false);
            } catch (Exception ignored) {
            }
        }
    }

    @SubscribeEvent
    public static void customizeScreens(ScreenEvent.Init.Post event) {
        ensureRpcStarted();
        if (event.getScreen() instanceof PauseScreen) {
            replaceOpenToLanButton(event);
        } else if (event.getScreen() instanceof JoinMultiplayerScreen) {
            addJoinByCodeButton(event);
            // Returning to the multiplayer list releases the guest session only when it has
            // neither connected nor is still negotiating.
            if (!P2PManager.isGuestConnected() && !P2PManager.isNegotiating()) {
                P2PManager.releaseGuest();
            }
        } else if (event.getScreen() instanceof TitleScreen) {
            DiscordRpcClient.getInstance().updatePresence("In Main Menu", "Peerless P2P Mod", false);
            if (!P2PManager.isGuestConnected() && !P2PManager.isNegotiating()) {
                P2PManager.releaseGuest();
            }
        }
    }

    @SubscribeEvent
    public static void closeP2POnLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // A logout during negotiation returns early, so neither the host nor the guest session is
        // torn down while the new connection is being built.
        if (P2PManager.isNegotiating()) {
            ZensaNexMod.LOGGER.info("P2P ignoring logout while guest connection is being established");
            return;
        }
        P2PManager.closeHost();
        P2PManager.releaseConnectedGuest();
        try {
            DiscordRpcClient.getInstance().updatePresence("In Main Menu", "Peerless P2P Mod", false);
        } catch (Exception ignored) {
        }
    }

    @SubscribeEvent
    public static void confirmP2PGuestJoined(ClientPlayerNetworkEvent.LoggingIn event) {
        // This runs on every client login, whether or not the connection is a P2P one.
        P2PManager.markGuestMinecraftConnected();
        try {
            DiscordRpcClient.getInstance().updatePresence("Playing with Friends", "Peerless World", true);
        } catch (Exception ignored) {
        }
    }

    @SubscribeEvent
    public static void updateHostPlayerCount(ClientTickEvent.Post event) {
        // Refresh once every 20 client ticks
        if (++playerCountTick < 20) {
            return;
        }
        // The counter resets only after reaching 20, so the rest of this method runs on every
        // twentieth post-tick.
        playerCountTick = 0;
        ensureRpcStarted();
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // An integrated server means this client hosts the world. Its player count is pushed to
        // P2PManager, and presence shows the room while a room code exists.
        if (server != null) {
            int count = server.getPlayerList().getPlayerCount();
            P2PManager.updateHostPlayerCount(count);
            String roomCode = P2PManager.hostRoomCode();
            if (roomCode != null) {
                // The room size of 8 is fixed here in both the text and the party maximum. It is
                // not read from P2PManager.
                DiscordRpcClient.getInstance().updatePresence("Hosting Room (" + count + "/8)", "Peerless P2P World", count, 8, true);
            } else {
                DiscordRpcClient.getInstance().updatePresence("Singleplayer", "Exploring world", true);
            }
        } else if (mc.level != null && mc.player != null) {
            if (P2PManager.isGuestConnected()) {
                DiscordRpcClient.getInstance().updatePresence("Playing with Friends", "Peerless World", true);
            } else {
                ServerData currentServer = mc.getCurrentServer();
                // Falls back to a generic line when there is no server entry or its name is null
                // or blank.
                String serverDetails = (currentServer != null && currentServer.name != null && !currentServer.name.isBlank())
                        ? currentServer.name
                        : "Exploring online";
                DiscordRpcClient.getInstance().updatePresence("Multiplayer", serverDetails, true);
            }
        }
    }

    private static void addJoinByCodeButton(ScreenEvent.Init.Post event) {
        // Init can fire more than once for the same screen, so an existing button whose label
        // contains "Peerless" means the button is already present.
        for (GuiEventListener existing : event.getListenersList()) {
            if (existing instanceof Button btn && btn.getMessage().getString().contains("Peerless")) {
                return;
            }
        }

        int buttonWidth = 88;
        int buttonHeight = 20;
        // Places the 88×20 button 6 pixels from the top and right edges. For example, on a
        // 427-wide screen x = 427 − 88 − 6 = 333.
        int x = event.getScreen().width - buttonWidth - 6;
        int y = 6;
        event.addListener(PeerlessTheme.createTopRightButton(x, y, buttonWidth, buttonHeight, clicked ->
                Minecraft.getInstance().gui.setScreen(new ZensaNexScreen(event.getScreen(), false))));
    }

    private static void replaceOpenToLanButton(ScreenEvent.Init.Post event) {
        // Whether the client is hosting a world decides which vanilla buttons may be replaced.
        boolean singleplayer = Minecraft.getInstance().getSingleplayerServer() != null;
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof Button button && isP2PButtonTarget(button, singleplayer)) {
                event.removeListener(button);
                event.addListener(PeerlessTheme.button(
                        ZensaNexScreen.OPEN_BUTTON,
                        button.getX(),
                        button.getY(),
                        button.getWidth(),
                        button.getHeight(),
                        clicked -> Minecraft.getInstance().gui.setScreen(new ZensaNexScreen(event.getScreen()))
                ));
                // Stops after the first match, so at most one button is replaced per init.
                return;
            }
        }
    }

    /**
     * A button already carrying the Peerless key always matches. Vanilla share or open-to-LAN
     * buttons match only when hosting, either by exact key or by a lowercase substring that
     * excludes reporting, social and friends keys.
     */
    private static boolean isP2PButtonTarget(Button button, boolean singleplayer) {
        if (hasTranslationKey(button, "zensanex.open")) return true;
        if (singleplayer) {
            if (hasTranslationKey(button, "menu.multiplayerOptions.button") || hasTranslationKey(button, "menu.shareToLan")) {
                return true;
            }
            String key = getTranslationKey(button);
            if (key != null) {
                String lower = key.toLowerCase();
                if ((lower.contains("sharetolan") || lower.contains("multiplayeroptions.button") || lower.contains("opentolan")) &&
                        !lower.contains("reporting") && !lower.contains("social") && !lower.contains("friends")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getTranslationKey(Button button) {
        if (button.getMessage().getContents() instanceof TranslatableContents translation) {
            return translation.getKey();
        }
        return null;
    }

    private static boolean hasTranslationKey(Button button, String key) {
        String actual = getTranslationKey(button);
        // equals is called on the expected key, so a button without translatable text yields null
        // and simply does not match.
        return key.equals(actual);
    }
}
