/*
 * Registers a "p2ptps" command that tells whoever runs it the server's TPS against its target, the
 * average and 95th-percentile tick time, and the P2P bridge buffer size and active bridge count.
 */
package ru.zensanex;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import ru.zensanex.network.P2PDiagnostics;

final class P2PCommands {
    private P2PCommands() {
    }

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("p2ptps")
                .executes(context -> showStatus(context.getSource().getServer(), context.getSource())));
    }

    private static int showStatus(MinecraftServer server, CommandSourceStack source) {
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        double targetTps = server.tickRateManager().tickrate();
        // TPS comes from the average tick time and is capped at the target. For example, 25 ms
        // gives 40, which is clamped to a target of 20. A zero average uses the target instead of
        // dividing by zero.
        double tps = mspt <= 0.0 ? targetTps : Math.min(targetTps, 1000.0 / mspt);
        long[] samples = Arrays.copyOf(server.getTickTimesNanos(), server.getTickTimesNanos().length);
        Arrays.sort(samples);
        // The sorted copy is indexed at floor((n − 1) × 0.95), so 100 samples pick index floor(99
        // × 0.95) = 94.
        double p95Mspt = samples[(int) Math.floor((samples.length - 1) * 0.95)] / 1_000_000.0;
        P2PDiagnostics.Snapshot p2p = P2PDiagnostics.snapshot();

        String message = String.format(
                Locale.ROOT,
                "TPS: %.1f / %.1f | MSPT: %.1f (P95 %.1f) | P2P buffer: %.2f MiB | bridges: %d",
                tps,
                targetTps,
                mspt,
                p95Mspt,
                p2p.bufferedBytes() / 1_048_576.0,
                p2p.activeBridges());
        source.sendSuccess(() -> Component.literal(message), false);
        return (int) Math.round(tps);
    }
}
