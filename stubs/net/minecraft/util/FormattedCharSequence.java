// Stand-in for Minecraft 26.2: one wrapped line of text.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
