// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    @Override
    public String resolve() {
        return text;
    }
}
