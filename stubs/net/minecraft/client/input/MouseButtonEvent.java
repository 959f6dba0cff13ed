// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
