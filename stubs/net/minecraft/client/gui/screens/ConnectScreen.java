// Stand-in for Minecraft 26.2: starts the game's connection to a server.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class ConnectScreen {
    private ConnectScreen() {
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, Object transferState) {
        minecraft.connect(address, data);
    }
}
