/*
 * Checks three things. configure sets the server's usesAuthentication from the mode and returns an
 * owner token. A reset with a stale token changes nothing, while reset() restores the original
 * setting. The login mixin hook allows offline fallback by mode, and by the game's singleplayer
 * rule once reset.
 */
package ru.zensanex.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

import ru.zensanex.mixin.ServerLoginPacketListenerImplMixin;

class PeerlessAuthenticationTest {
    @Test
    void configureSetsTheServersAuthenticationAndResetRestoresIt() {
        IntegratedServer server = new IntegratedServer(new Commands());
        server.setUsesAuthentication(false);
        // Keeps the first owner token, which the second configure makes stale.
        long owner = PeerlessAuthentication.configure(server, AuthenticationMode.ONLINE);
        assertTrue(server.usesAuthentication());
        PeerlessAuthentication.configure(server, AuthenticationMode.OFFLINE);
        assertFalse(server.usesAuthentication());
        PeerlessAuthentication.reset(server, owner);
        assertFalse(PeerlessAuthentication.isCurrent(server, owner), "a stale owner resets nothing");
        // The setting before any configure was false, so false must come back.
        PeerlessAuthentication.reset();
        assertFalse(server.usesAuthentication(), "the original setting is back");
    }

    @Test
    void theLoginHookFollowsTheHostsAuthMode() throws Exception {
        // The hook is private, so it is called by reflection on an anonymous subclass of the
        // abstract mixin.
        Method hook = ServerLoginPacketListenerImplMixin.class.getDeclaredMethod("peerless$allowOfflineFallback", MinecraftServer.class);
        hook.setAccessible(true);
        ServerLoginPacketListenerImplMixin mixin = new ServerLoginPacketListenerImplMixin() {
        };
        IntegratedServer server = new IntegratedServer(new Commands());
        try {
            PeerlessAuthentication.configure(server, AuthenticationMode.ONLINE);
            // ONLINE refuses the offline fallback and OFFLINE_UUID_FIXER allows it.
            assertFalse((boolean) hook.invoke(mixin, server));
            PeerlessAuthentication.configure(server, AuthenticationMode.OFFLINE_UUID_FIXER);
            assertTrue((boolean) hook.invoke(mixin, server));
        } finally {
            PeerlessAuthentication.reset();
        }
        // After reset, the hook falls back to isSingleplayer, which holds for this integrated
        // server.
        assertTrue((boolean) hook.invoke(mixin, server), "the game's own rule: singleplayer lets them in");
    }
}
