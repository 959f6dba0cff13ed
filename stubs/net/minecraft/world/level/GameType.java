// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.world.level;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public Component getShortDisplayName() {
        return Component.translatable("selectWorld.gameMode." + name().toLowerCase(Locale.ROOT));
    }
}
