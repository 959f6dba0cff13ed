// Stand-in for Minecraft 26.2: the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Held in memory only, not on the system clipboard.
     */
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String clipboard) {
        this.clipboard = clipboard;
    }
}
