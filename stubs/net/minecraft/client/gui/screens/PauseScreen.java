// Stand-in for Minecraft 26.2: the pause menu, with its "Open to LAN" button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 102, height / 4 + 32, 204, 20, Component.translatable("menu.returnToGame"),
                button -> onClose(), Button.DEFAULT_NARRATION));
        // In Minecraft this opens the LAN screen; here it does nothing.
        addRenderableWidget(new Button(width / 2 + 4, height / 4 + 80, 98, 20, Component.translatable("menu.shareToLan"),
                button -> {
                }, Button.DEFAULT_NARRATION));
    }
}
