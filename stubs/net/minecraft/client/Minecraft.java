// Stand-in for Minecraft 26.2: the client, its task queue and tick, and a plain
// line-based connection to a server (see IntegratedServer).
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final File gameDirectory;
    public Object level;
    public Object player;
    private final String name;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile IntegratedServer singleplayerServer;
    private volatile ServerData currentServer;
    private volatile Socket connection;
    private volatile PrintWriter connectionOut;

    public Minecraft(File gameDirectory, String name) {
        this.gameDirectory = gameDirectory;
        this.name = name;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: runs the queued tasks, then posts ClientTickEvent.Post. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        // Only ClientTickEvent.Post is posted, after the queued tasks. NeoForge also posts
        // ClientTickEvent.Pre at the start of each client tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void loadWorld(IntegratedServer server) {
        singleplayerServer = server;
        server.getPlayerList().add(new ServerPlayer(name, null));
        server.start();
        level = "singleplayer";
        player = name;
        gui.setScreen(null);
    }

    public void connect(ServerAddress address, ServerData data) {
        currentServer = data;
        Thread reader = new Thread(() -> {
            Socket socket = null;
            try {
                // A plain socket exchanging text lines stands in for the game's connection, which
                // uses the Minecraft network protocol and a real login.
                socket = new Socket(address.host(), address.port());
                connection = socket;
                connectionOut = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                connectionOut.println("hello " + name);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[client] " + line);
                    if (line.startsWith("welcome ")) {
                        execute(() -> {
                            level = data.name;
                            player = name;
                            gui.setScreen(null);
                            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
                        });
                    }
                }
                System.out.println("[client] disconnected by the server");
            } catch (IOException error) {
                if (connection == socket) {
                    System.out.println("[client] connection to " + address + " failed: " + error.getMessage());
                }
            }
            Socket ended = socket;
            execute(() -> {
                if (ended == null || connection == ended) {
                    disconnect();
                }
            });
        }, "client-connection");
        reader.setDaemon(true);
        reader.start();
    }

    public void say(String message) {
        PrintWriter out = connectionOut;
        if (out != null) {
            out.println(message);
        } else if (singleplayerServer != null) {
            singleplayerServer.getPlayerList().broadcast("<" + name + "> " + message);
        }
    }

    /** Leaves the world or server: LoggingOut is posted when a player was in one. */
    public void disconnect() {
        boolean inWorld = level != null;
        Socket socket = connection;
        connection = null;
        connectionOut = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        IntegratedServer server = singleplayerServer;
        singleplayerServer = null;
        if (server != null) {
            server.halt();
        }
        level = null;
        player = null;
        currentServer = null;
        if (inWorld) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        gui.setScreen(new TitleScreen());
    }
}
