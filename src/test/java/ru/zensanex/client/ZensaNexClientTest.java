/*
 * Checks that in a loaded world the pause menu shows return-to-game and a "zensanex.open" button
 * that opens ZensaNexScreen. Also checks that re-running the multiplayer screen's init event
 * leaves exactly one "Peerless" button at the top right.
 */
package ru.zensanex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

class ZensaNexClientTest {
    @Test
    void thePauseMenusOpenToLanBecomesPeerlessAndOpensTheHostScreen() throws Exception {
        Minecraft minecraft = new Minecraft(new File("target/test-game"), "Host");
        ModLoader.loadMods();
        minecraft.loadWorld(new IntegratedServer(new Commands()));
        minecraft.gui.setScreen(new PauseScreen());
        // Reads each child's translation key, or an empty string for non-translated labels.
        List<String> keys = minecraft.gui.screen().children().stream()
                .map(child -> ((Button) child).getMessage().getContents())
                .map(contents -> contents instanceof TranslatableContents translatable ? translatable.getKey() : "")
                .toList();
        // Only these two buttons are expected, in this order.
        assertEquals(List.of("menu.returnToGame", "zensanex.open"), keys);

        Button peerless = (Button) minecraft.gui.screen().children().get(1);
        // Pressing the second button must switch the current screen to ZensaNexScreen.
        peerless.onPress(null);
        assertTrue(minecraft.gui.screen() instanceof ZensaNexScreen);
        minecraft.disconnect();
    }

    @Test
    void theMultiplayerScreenGetsItsPeerlessButtonOnce() throws Exception {
        Minecraft minecraft = new Minecraft(new File("target/test-game"), "Guest");
        ModLoader.loadMods();
        Screen multiplayer = new JoinMultiplayerScreen(new TitleScreen());
        minecraft.gui.setScreen(multiplayer);
        List<GuiEventListener> listeners = new ArrayList<>(multiplayer.children());
        // Posts Init.Post again with list-backed add and remove callbacks, simulating a second
        // init; a count of one shows the button is not added twice.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(multiplayer, listeners, listeners::add, listeners::remove));
        assertEquals(1, listeners.stream().filter(child -> ((Button) child).getMessage().getString().equals("Peerless")).count());
        Button peerless = (Button) listeners.get(1);
        // For a 320-wide screen this expects x = 320 - 88 - 6 = 226.
        assertEquals(multiplayer.width - 88 - 6, peerless.getX(), "top right");
    }
}
