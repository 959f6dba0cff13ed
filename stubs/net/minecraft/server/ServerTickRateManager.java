// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.server;

public class ServerTickRateManager {
    public float tickrate() {
        return 20.0F;
    }
}
