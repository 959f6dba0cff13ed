// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
