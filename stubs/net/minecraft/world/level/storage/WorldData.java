// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    boolean isAllowCommands();
}
