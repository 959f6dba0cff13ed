// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.server.players;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public class UserWhiteList {
    private final Set<UUID> listed = ConcurrentHashMap.newKeySet();

    public boolean isWhiteListed(NameAndId player) {
        return listed.contains(player.id());
    }

    public void add(UserWhiteListEntry entry) {
        // Kept in memory only; Minecraft also saves whitelist.json.
        listed.add(entry.user().id());
        MinecraftServer.log("whitelisted " + entry.user().name());
    }
}
