package ru.zensanex.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ru.zensanex.auth.PeerlessAuthentication;

@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginPacketListenerImplMixin {

    /**
     * When a joining player's session check fails, the game falls back to an
     * offline profile on any singleplayer server; the host's auth mode decides instead.
     */
    @Redirect(method = "acceptsUnverifiedProfile",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;isSingleplayer()Z"))
    private boolean peerless$allowOfflineFallback(MinecraftServer server) {
        return PeerlessAuthentication.allowOfflineFallback(server);
    }
}
