// Stand-in for Minecraft 26.2: the Multiplayer screen.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen parent;

    public JoinMultiplayerScreen(Screen parent) {
        super(Component.translatable("multiplayer.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Only Back exists here; Minecraft's screen also lists servers to join.
        addRenderableWidget(new Button(width / 2 - 75, height - 28, 150, 20, Component.translatable("gui.back"),
                button -> onClose(), Button.DEFAULT_NARRATION));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
