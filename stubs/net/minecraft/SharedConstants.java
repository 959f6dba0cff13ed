// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft;

public final class SharedConstants {
    public static final String VERSION_STRING = "26.2";

    private SharedConstants() {
    }
}
