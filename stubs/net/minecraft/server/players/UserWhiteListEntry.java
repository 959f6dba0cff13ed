// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.server.players;

public record UserWhiteListEntry(NameAndId user) {
}
