/*
 * Loads the mod into a test game and checks two things. First, it registers the "p2ptps" command
 * and adds a "Peerless" widget to the multiplayer screen. Second, /p2ptps prints a single line
 * built from the server's tick times and the P2P diagnostics snapshot.
 */
package ru.zensanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import ru.zensanex.network.P2PDiagnostics;

class ModLoadingTest {
    @Test
    void loadingTheModRegistersItsCommandAndClientListeners() throws Exception {
        // Creates the Minecraft instance that the later Minecraft.getInstance() calls return.
        new Minecraft(new File("target/test-game"), "Tester");
        ModLoader.loadMods();
        Commands commands = new Commands();
        // Posting the event lets the mod's listeners add their commands to this dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        assertTrue(commands.getDispatcher().has("p2ptps"));

        Minecraft.getInstance().gui.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
        assertTrue(Minecraft.getInstance().gui.screen().children().stream()
                .anyMatch(child -> child instanceof AbstractWidget widget && widget.getMessage().getString().equals("Peerless")));
    }

    @Test
    void p2ptpsPrintsTheServersTickFigures() throws Exception {
        ModLoader.loadMods();
        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        IntegratedServer server = new IntegratedServer(commands);
        // Each of the ten ticks gets a queued task that sleeps 20 ms, so the measured ticks are
        // slow.
        for (int tick = 0; tick < 10; tick++) {
            server.execute(() -> {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ignored) {
                }
            });
            server.tickServer();
        }
        List<String> feedback = new ArrayList<>();
        commands.performPrefixedCommand(new CommandSourceStack(server, message -> feedback.add(message.getString())), "/p2ptps");

        P2PDiagnostics.Snapshot p2p = P2PDiagnostics.snapshot();
        long[] ticks = server.getTickTimesNanos();
        // Sorted ascending, so ticks[94] is the 95th smallest time and is used as P95.
        Arrays.sort(ticks);
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        assertEquals(1, feedback.size());
        // TPS is fixed text, while MSPT is the average in ms. The buffer is shown in MiB, so
        // 2,097,152 bytes gives 2.00.
        assertEquals(String.format(Locale.ROOT, "TPS: 20.0 / 20.0 | MSPT: %.1f (P95 %.1f) | P2P buffer: %.2f MiB | bridges: %d",
                mspt, ticks[94] / 1_000_000.0, p2p.bufferedBytes() / 1_048_576.0, p2p.activeBridges()), feedback.get(0));
        // 20,000,000 ns is the 20 ms sleep.
        assertTrue(ticks[94] >= 20_000_000L, "the slow ticks were measured");
    }
}
