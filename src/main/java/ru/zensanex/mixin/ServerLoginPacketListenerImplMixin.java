package ru.zensanex.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ru.zensanex.auth.PeerlessAuthentication;

@Mixin(targets = "net.minecraft.server.network.ServerLoginPacketListenerImpl$1")
public abstract class ServerLoginPacketListenerImplMixin {

    /**
     * When a joining player's session check finds no profile, or the authentication servers
     * are down, the game falls back to an offline profile on any singleplayer server;
     * the host's auth mode decides instead.
     */
    @Redirect(method = "run",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;isSingleplayer()Z"))
    private boolean peerless$allowOfflineFallback(MinecraftServer server) {
        return PeerlessAuthentication.allowOfflineFallback(server);
    }
}
