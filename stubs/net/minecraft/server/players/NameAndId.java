// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
