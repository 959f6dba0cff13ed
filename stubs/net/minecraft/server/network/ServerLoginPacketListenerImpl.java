// Stand-in for Minecraft 26.2's server login handling: only the decision taken
// when a joining player's session check fails.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;

public class ServerLoginPacketListenerImpl {
    private final MinecraftServer server;

    public ServerLoginPacketListenerImpl(MinecraftServer server) {
        this.server = server;
    }

    /** The session check failed: the game lets the player in with an offline profile only on a singleplayer server. */
    public boolean acceptsUnverifiedProfile() {
        return server.isSingleplayer();
    }
}
