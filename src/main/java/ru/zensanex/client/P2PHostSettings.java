/*
 * Holds the host options for opening a singleplayer world as a peer-to-peer room: game mode,
 * commands, whitelist and authentication mode, all as static state behind the class lock. The
 * authentication mode alone is stored on disk, in a small config file that is read when the class
 * loads and rewritten by each setter call. sync copies the other values from a server, and the
 * screens then read or change them. applyAuthenticationBeforePublish passes the chosen mode to
 * PeerlessAuthentication before the world is published, and applyLive pushes commands and
 * whitelist onto the running server.
 */
package ru.zensanex.client;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.world.level.GameType;

import ru.zensanex.auth.AuthenticationMode;
import ru.zensanex.auth.PeerlessAuthentication;

final class P2PHostSettings {
    /**
     * The server whose values were last loaded by sync, compared by identity to tell a new world
     * from the same one.
     */
    private static IntegratedServer boundServer;
    private static GameType gameMode = GameType.SURVIVAL;
    private static boolean commands;
    private static boolean whitelist;
    /**
     * Loaded when the class is first used, so a mode saved in an earlier session applies before
     * any sync call.
     */
    private static AuthenticationMode authenticationMode = loadAuthMode();

    /**
     * Builds the path under the game directory's config folder and creates that folder if needed.
     * If getting the game instance or creating the folder throws, it falls back to a config path
     * relative to the working directory.
     */
    private static Path authConfigPath() {
        try {
            Minecraft mc = Minecraft.getInstance();
            Path dir = mc.gameDirectory.toPath().resolve("config");
            Files.createDirectories(dir);
            return dir.resolve("peerless.json");
        } catch (Throwable first) {
            return Path.of("config", "peerless.json");
        }
    }

    /**
     * A missing file, an unreadable file or unrecognised content all give ONLINE. The longer token
     * is checked first because a file written as "mode=OFFLINE_UUID_FIXER" also contains "OFFLINE"
     * and would otherwise load as OFFLINE.
     */
    private static AuthenticationMode loadAuthMode() {
        try {
            Path path = authConfigPath();
            if (!Files.exists(path)) {
                return AuthenticationMode.ONLINE;
            }
            String content = Files.readString(path);
            if (content.contains("OFFLINE_UUID_FIXER")) {
                return AuthenticationMode.OFFLINE_UUID_FIXER;
            }
            if (content.contains("OFFLINE")) {
                return AuthenticationMode.OFFLINE;
            }
        } catch (Throwable ignored) {
        }
        return AuthenticationMode.ONLINE;
    }

    /**
     * Writes "mode=" plus the enum name, which loadAuthMode matches by substring. Write errors are
     * swallowed, so the in-memory mode can differ from the file.
     */
    private static void saveAuthMode(AuthenticationMode mode) {
        try {
            Path path = authConfigPath();
            Files.writeString(path, "mode=" + mode.name());
        } catch (Throwable ignored) {
        }
    }

    private P2PHostSettings() {
    }

    /**
     * For a different server, every value is reloaded from it and from the file. For the same,
     * already published server, only commands and whitelist are refreshed from its live player
     * list, so a game mode picked by the user stays. For the same server before publishing,
     * nothing changes.
     */
    static synchronized void sync(IntegratedServer server) {
        if (boundServer != server) {
            boundServer = server;
            gameMode = server.getDefaultGameType();
            commands = server.isPublished()
                    ? server.getPlayerList().isAllowCommandsForAllPlayers()
                    : server.getWorldData().isAllowCommands();
            whitelist = server.getPlayerList().isUsingWhitelist();
            authenticationMode = loadAuthMode();
        } else if (server.isPublished()) {
            commands = server.getPlayerList().isAllowCommandsForAllPlayers();
            whitelist = server.getPlayerList().isUsingWhitelist();
        }
    }

    static synchronized GameType gameMode(IntegratedServer server) {
        return gameMode;
    }

    static synchronized void setGameMode(GameType value) {
        gameMode = value;
    }

    static synchronized boolean commands(IntegratedServer server) {
        return commands;
    }

    static synchronized void setCommands(boolean value) {
        commands = value;
    }

    static synchronized boolean whitelist(IntegratedServer server) {
        return whitelist;
    }

    static synchronized void setWhitelist(boolean value) {
        whitelist = value;
    }

    static synchronized AuthenticationMode authenticationMode(IntegratedServer server) {
        return authenticationMode;
    }

    static synchronized void setAuthenticationMode(AuthenticationMode value) {
        authenticationMode = value;
        saveAuthMode(value);
    }

    /**
     * Reads the mode under the lock but calls configure outside it, and returns configure's result
     * unchanged.
     */
    static long applyAuthenticationBeforePublish(IntegratedServer server) {
        AuthenticationMode mode;
        synchronized (P2PHostSettings.class) {
            mode = authenticationMode;
        }
        return PeerlessAuthentication.configure(server, mode);
    }

    /**
     * Takes a snapshot under the lock, then does the work on the server thread through execute.
     * With the whitelist on, every player already online is added to the list before the whitelist
     * is switched on. Permission levels and the command tree are then sent to each player so their
     * clients match the new command setting.
     */
    static void applyLive(IntegratedServer server) {
        final boolean allowCommands;
        final boolean useWhitelist;
        synchronized (P2PHostSettings.class) {
            allowCommands = commands;
            useWhitelist = whitelist;
        }
        server.execute(() -> {
            PlayerList players = server.getPlayerList();
            players.setAllowCommandsForAllPlayers(allowCommands);
            if (useWhitelist) {
                UserWhiteList list = players.getWhiteList();
                for (ServerPlayer player : players.getPlayers()) {
                    if (!list.isWhiteListed(player.nameAndId())) {
                        list.add(new UserWhiteListEntry(player.nameAndId()));
                    }
                }
            }
            server.setUsingWhitelist(useWhitelist);
            for (ServerPlayer player : players.getPlayers()) {
                players.sendPlayerPermissionLevel(player);
                server.getCommands().sendCommands(player);
            }
        });
    }
}
