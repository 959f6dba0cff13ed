package ru.zensanex.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {

    /**
     * Перехватываем метод отрисовки иконки пинга.
     * Вместо иконки рисуем цветной текст с задержкой.
     */
    @Inject(method = "extractPingIcon", at = @At("HEAD"), cancellable = true)
    private void peerless$renderCustomPing(GuiGraphicsExtractor graphics, int width, int x, int y, PlayerInfo playerInfo, CallbackInfo ci) {
        // Returning without cancelling leaves the vanilla icon in place.
        if (playerInfo == null) return;

        int latency = playerInfo.getLatency();
        String text;
        // Thresholds are inclusive, so 50 ms is green and 51 ms is yellow.
        int color;

        // Определяем цвет и текст на основе пинга
        if (latency < 0) {
            text = "?ms";
            color = 0xFFAAAAAA; // Серый
        } else if (latency <= 50) {
            text = latency + "ms";
            color = 0xFF55FF55; // Светло-зеленый (отличный пинг)
        } else if (latency <= 120) {
            text = latency + "ms";
            color = 0xFFFFFF55; // Желтый (нормальный пинг)
        } else if (latency <= 250) {
            text = latency + "ms";
            color = 0xFFFFAA00; // Оранжевый (высокий пинг)
        } else {
            text = latency + "ms";
            color = 0xFFFF5555; // Красный (лагает)
        }

        // Берем используемый игрой шрифт
        Font font = Minecraft.getInstance().font;
        // If the font is missing, the callback is not cancelled, so the vanilla ping bars still
        // draw.
        if (font != null) {
            // The text is right-aligned with a 2px margin and clamped to x. With width 13 and a
            // 24px "42ms", x+13-24-2 = x-13, so drawing starts at x and runs past the column.
            int textWidth = font.width(text);
            
            // Позиция начала отрисовки (правый край)
            int textX = Math.max(x, x + width - textWidth - 2);

            // Отрисовываем текст с тенью (shadow = true)
            graphics.text(font, Component.literal(text), textX, y, color, true);

            // Отменяем отрисовку стандартной полоски пинга
            ci.cancel();
        }
    }
}
