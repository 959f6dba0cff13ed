// Stand-in for Minecraft 26.2: a player with an offline identity and, for a guest, its connection.
package net.minecraft.server.level;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.players.NameAndId;

/**
 * Unlike Minecraft's ServerPlayer, which sends messages as Component packets, this stub writes raw
 * text lines to a PrintWriter.
 */
public class ServerPlayer {
    private final NameAndId nameAndId;
    private final PrintWriter connection;

    public ServerPlayer(String name, PrintWriter connection) {
        this.nameAndId = new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.connection = connection;
    }

    public NameAndId nameAndId() {
        return nameAndId;
    }

    public void send(String line) {
        if (connection != null) {
            connection.println(line);
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.close();
        }
    }
}
