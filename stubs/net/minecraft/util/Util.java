// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.util;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
