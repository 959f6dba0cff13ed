// Stand-in for Minecraft 26.2: only what Peerless calls.
package net.minecraft.util;

import java.io.IOException;
import java.net.ServerSocket;

public final class HttpUtil {
    private HttpUtil() {
    }

    public static int getAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException error) {
            return 25564;
        }
    }
}
