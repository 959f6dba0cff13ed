// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    String resolve();
}
