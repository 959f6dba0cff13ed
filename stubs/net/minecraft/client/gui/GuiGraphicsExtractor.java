// Stand-in for Minecraft 26.2: no renderer; it keeps the texts drawn, and a blit
// looks its texture up on the classpath, failing loudly when it is missing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public List<String> texts() {
        return texts;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        texts.add(text.text());
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public void blit(Identifier texture, int minX, int minY, int maxX, int maxY, float u0, float u1, float v0, float v1) {
        texture.resource();
    }
}
