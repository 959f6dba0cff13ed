// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
