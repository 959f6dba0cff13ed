// Stand-in for Minecraft 26.2: the title screen, with its Multiplayer button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft 26.2"));
    }

    @Override
    protected void init() {
        // Only this button exists here; Minecraft's title screen has several.
        addRenderableWidget(new Button(width / 2 - 100, height / 4 + 72, 200, 20, Component.translatable("menu.multiplayer"),
                button -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this)), Button.DEFAULT_NARRATION));
    }
}
