/*
 * Calls the private tab-list ping handler by reflection. A player with latency 42 gets the text
 * "42ms" and the vanilla icon call cancelled. A null player leaves the callback untouched.
 */
package ru.zensanex.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;

class PlayerTabOverlayMixinTest {
    @Test
    void thePingIconIsReplacedByItsLatencyText() throws Exception {
        new Minecraft(new File("target/test-game"), "Player");
        Method handler = PlayerTabOverlayMixin.class.getDeclaredMethod("peerless$renderCustomPing",
                GuiGraphicsExtractor.class, int.class, int.class, int.class, PlayerInfo.class, CallbackInfo.class);
        handler.setAccessible(true);
        PlayerTabOverlayMixin mixin = new PlayerTabOverlayMixin() {
        };

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // Cancellable is true so that a cancel can be observed.
        CallbackInfo drawn = new CallbackInfo("extractPingIcon", true);
        // Arguments are the graphics sink, three ints (10, 0, 0), the player and the callback.
        handler.invoke(mixin, graphics, 10, 0, 0, new PlayerInfo(42), drawn);
        assertEquals(List.of("42ms"), graphics.texts());
        assertTrue(drawn.isCancelled());

        CallbackInfo unknown = new CallbackInfo("extractPingIcon", true);
        // With no player, nothing is drawn by the handler and the icon is left to the game.
        handler.invoke(mixin, new GuiGraphicsExtractor(), 10, 0, 0, null, unknown);
        assertFalse(unknown.isCancelled());
    }
}
