/*
 * Applies an AuthenticationMode to one server at a time and restores that server's own
 * authentication setting afterwards. All state is static and guarded by the class lock. configure
 * returns an ownership token, and the token-taking reset undoes the setup only if no later
 * configure or reset has bumped the counter since.
 */
package ru.zensanex.auth;

import net.minecraft.server.MinecraftServer;

import ru.zensanex.ZensaNexMod;

public final class PeerlessAuthentication {
    private static MinecraftServer managedServer;
    private static AuthenticationMode mode = AuthenticationMode.ONLINE;
    private static boolean originalAuthentication;
    private static long ownership;

    private PeerlessAuthentication() {
    }

    public static synchronized long configure(MinecraftServer server, AuthenticationMode authenticationMode) {
        if (server == null || authenticationMode == null) {
            throw new IllegalArgumentException("Missing host authentication policy");
        }
        // Switching to a different server first restores the previous one, then records the new
        // server's flag before it is overwritten. Reconfiguring the same server keeps the flag
        // recorded the first time.
        if (managedServer != server) {
            reset();
            originalAuthentication = server.usesAuthentication();
            managedServer = server;
        }
        mode = authenticationMode;
        server.setUsesAuthentication(mode.authenticationRequired());
        ownership++;
        ZensaNexMod.LOGGER.info("Peerless authentication mode is {}", authenticationMode);
        return ownership;
    }

    public static synchronized boolean isCurrent(MinecraftServer server, long owner) {
        return managedServer == server && server != null && ownership == owner;
    }

    public static synchronized boolean allowOfflineFallback(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        // A server this class does not manage allows fallback only when it is single-player.
        return managedServer == server ? mode.offlineFallbackAllowed() : server.isSingleplayer();
    }

    public static synchronized void reset(MinecraftServer server, long owner) {
        if (isCurrent(server, owner)) {
            reset();
        }
    }

    public static synchronized void reset() {
        MinecraftServer previous = managedServer;
        managedServer = null;
        mode = AuthenticationMode.ONLINE;
        ownership++;
        if (previous != null) {
            previous.setUsesAuthentication(originalAuthentication);
        }
    }
}
