// Stand-in for Minecraft 26.2's client main: loads the mods as NeoForge does, then
// reads typed commands, one a line, and runs them on the client thread (20 ticks a
// second). Options: --gameDir DIR, --name NAME, --world (a singleplayer world).
// Commands: screen title|pause|multiplayer, show, click TEXT, type TEXT,
// key enter|escape, clipboard TEXT, command LINE, say TEXT, disconnect, quit.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String gameDir = ".";
        String name = "Player";
        boolean world = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = args[++i];
                case "--name" -> name = args[++i];
                case "--world" -> world = true;
                // Unknown options stop start-up here, while Minecraft's own parser lets
                // unrecognized ones through.
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Minecraft minecraft = new Minecraft(new File(gameDir), name);
        ModLoader.loadMods();
        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        if (world) {
            minecraft.loadWorld(new IntegratedServer(commands));
        } else {
            minecraft.gui.setScreen(new TitleScreen());
        }
        // This thread only ticks, about 20 times a second because of the 50 ms sleep; the real
        // render thread also draws frames between ticks.
        Thread client = new Thread(() -> {
            while (true) {
                try {
                    minecraft.tick();
                    Thread.sleep(50L);
                } catch (InterruptedException interrupted) {
                    return;
                } catch (RuntimeException error) {
                    // A failing tick is printed and the loop goes on, where Minecraft would stop
                    // with a crash report.
                    error.printStackTrace();
                }
            }
        }, "Render thread");
        client.start();
        System.out.println("Ready as " + name + (world ? " in a singleplayer world" : ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim();
            if (!command.isEmpty()) {
                minecraft.execute(() -> run(minecraft, command));
            }
        }
        client.join();
    }

    private static void run(Minecraft minecraft, String line) {
        String[] parts = line.split(" ", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        Screen screen = minecraft.gui.screen();
        switch (parts[0]) {
            case "screen" -> minecraft.gui.setScreen(switch (argument) {
                case "pause" -> new PauseScreen();
                case "multiplayer" -> new JoinMultiplayerScreen(new TitleScreen());
                default -> new TitleScreen();
            });
            case "show" -> show(screen);
            case "click" -> click(screen, argument);
            case "type" -> {
                if (screen != null && screen.getFocused() instanceof EditBox box) {
                    box.insertText(argument);
                }
            }
            case "key" -> {
                if (screen != null) {
                    screen.keyPressed(new KeyEvent("enter".equals(argument) ? GLFW.GLFW_KEY_ENTER : GLFW.GLFW_KEY_ESCAPE, 0, 0));
                }
            }
            case "clipboard" -> minecraft.keyboardHandler.setClipboard(argument);
            case "command" -> {
                IntegratedServer server = minecraft.getSingleplayerServer();
                if (server == null) {
                    System.out.println("No server to run commands on");
                } else {
                    server.getCommands().performPrefixedCommand(
                            new CommandSourceStack(server, feedback -> System.out.println(feedback.getString())), argument);
                }
            }
            case "say" -> minecraft.say(argument);
            case "disconnect" -> minecraft.disconnect();
            case "quit" -> System.exit(0);
            default -> System.out.println("Unknown command: " + line);
        }
    }

    private static void show(Screen screen) {
        if (screen == null) {
            System.out.println("screen: none (in game)");
            return;
        }
        System.out.println("screen: " + screen.getTitle().getString());
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) {
                System.out.println("  edit box \"" + box.getValue() + "\"" + (box.isFocused() ? " focused" : ""));
            } else if (child instanceof AbstractWidget widget) {
                System.out.println("  button \"" + widget.getMessage().getString() + "\""
                        + (widget.active ? "" : " inactive") + (widget.visible ? "" : " hidden"));
            }
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractBackground(graphics, 0, 0, 0.0F);
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        graphics.texts().forEach(text -> System.out.println("  text: " + text));
    }

    private static void click(Screen screen, String text) {
        for (GuiEventListener child : screen == null ? java.util.List.<GuiEventListener>of() : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().contains(text)) {
                boolean taken = screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                        widget.getY() + widget.getHeight() / 2.0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0)), false);
                System.out.println(taken ? "clicked \"" + widget.getMessage().getString() + "\"" : "the click was not taken");
                return;
            }
        }
        System.out.println("No visible widget shows \"" + text + "\"");
    }
}
