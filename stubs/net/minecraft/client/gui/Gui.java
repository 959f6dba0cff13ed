// Stand-in for Minecraft 26.2: holds the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            // Uses the fixed WIDTH and HEIGHT, not the window's scaled size.
            next.init(minecraft, WIDTH, HEIGHT);
        }
    }
}
