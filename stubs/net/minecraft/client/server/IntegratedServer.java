// Stand-in for Minecraft 26.2: the singleplayer server. Published, it listens on
// loopback and speaks a plain line protocol: "hello NAME" joins (refused while the
// whitelist is on and NAME is not listed) and is answered "welcome NAME (N players)";
// any other line is chat, sent to every player and printed.
package net.minecraft.client.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    private final WorldData worldData = () -> false;
    private volatile ServerSocket listener;

    public IntegratedServer(Commands commands) {
        super(commands);
    }

    @Override
    public boolean isSingleplayer() {
        return true;
    }

    /**
     * Always survival here; Minecraft takes the default game mode from the world's settings.
     */
    public GameType getDefaultGameType() {
        return GameType.SURVIVAL;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    @Override
    public boolean isPublished() {
        return listener != null;
    }

    @Override
    public int getPort() {
        ServerSocket current = listener;
        return current == null ? -1 : current.getLocalPort();
    }

    public boolean publishServer(MultiplayerScope scope, GameType gameMode, boolean commands, int port) {
        try {
            // Binds only the loopback address; Minecraft's binds every interface and also
            // announces the game on the LAN.
            listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException error) {
            log("could not publish on port " + port + ": " + error.getMessage());
            return false;
        }
        // The game mode is only printed here; Minecraft applies it as the published default.
        log("published on 127.0.0.1:" + port + ", game mode " + gameMode);
        getPlayerList().setAllowCommandsForAllPlayers(commands);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    Thread connection = new Thread(() -> serve(socket), "server-connection");
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
                // the server stopped
            }
        }, "server-listener");
        acceptor.setDaemon(true);
        acceptor.start();
        return true;
    }

    private void serve(Socket socket) {
        ServerPlayer player = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            for (String line; (line = in.readLine()) != null; ) {
                if (player == null && line.startsWith("hello ")) {
                    ServerPlayer joining = new ServerPlayer(line.substring(6).trim(), out);
                    if (!getPlayerList().isWhiteListed(joining.nameAndId())) {
                        log(joining.nameAndId().name() + " was refused: not on the whitelist");
                        out.println("refused: not on the whitelist");
                        return;
                    }
                    player = joining;
                    getPlayerList().add(player);
                    log(player.nameAndId().name() + " joined the game");
                    out.println("welcome " + player.nameAndId().name() + " (" + getPlayerList().getPlayerCount() + " players)");
                } else if (player != null) {
                    getPlayerList().broadcast("<" + player.nameAndId().name() + "> " + line);
                }
            }
        } catch (IOException ignored) {
            // the connection ended
        } finally {
            if (player != null) {
                getPlayerList().remove(player);
                log(player.nameAndId().name() + " left the game");
            }
        }
    }

    @Override
    public void halt() {
        super.halt();
        ServerSocket current = listener;
        listener = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
        getPlayerList().getPlayers().forEach(ServerPlayer::disconnect);
    }
}
