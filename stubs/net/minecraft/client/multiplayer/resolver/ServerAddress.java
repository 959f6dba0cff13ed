// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    @Override
    public String toString() {
        return host + ":" + port;
    }
}
