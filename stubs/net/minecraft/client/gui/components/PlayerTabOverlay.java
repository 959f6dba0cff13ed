// Stand-in for Minecraft 26.2: the tab list, target of PlayerTabOverlayMixin.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;

public class PlayerTabOverlay {
    protected void extractPingIcon(GuiGraphicsExtractor graphics, int width, int x, int y, PlayerInfo playerInfo) {
    }
}
