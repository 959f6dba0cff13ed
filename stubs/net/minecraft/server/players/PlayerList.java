// Stand-in for Minecraft 26.2: only what Peerless calls, and the joins the stand-in server makes.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final UserWhiteList whiteList = new UserWhiteList();
    private volatile boolean allowCommandsForAllPlayers;
    private volatile boolean usingWhiteList;

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public boolean isAllowCommandsForAllPlayers() {
        return allowCommandsForAllPlayers;
    }

    public void setAllowCommandsForAllPlayers(boolean allow) {
        allowCommandsForAllPlayers = allow;
        MinecraftServer.log("commands for all players: " + allow);
    }

    public boolean isUsingWhitelist() {
        return usingWhiteList;
    }

    public void setUsingWhiteList(boolean using) {
        usingWhiteList = using;
    }

    public UserWhiteList getWhiteList() {
        return whiteList;
    }

    /**
     * Operators are not let in past the whitelist here, unlike Minecraft, which admits them.
     */
    public boolean isWhiteListed(NameAndId player) {
        return !usingWhiteList || whiteList.isWhiteListed(player);
    }

    /**
     * Empty here; Minecraft sends the player its updated permission level.
     */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
    }

    public void broadcast(String message) {
        MinecraftServer.log(message);
        players.forEach(player -> player.send(message));
    }
}
