/*
 * Drives ZensaNexScreen's code field with Enter. A malformed code shows its error at once. A
 * well-formed but unknown code shows "Room not found" after the client ticks for a while.
 */
package ru.zensanex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;

class ZensaNexScreenTest {
    @Test
    void anInvalidCodeAndAnUnknownRoomEachShowTheirStatus() throws Exception {
        Minecraft minecraft = new Minecraft(new File("target/test-game"), "Guest");
        minecraft.gui.setScreen(new ZensaNexScreen(new TitleScreen(), false));
        Screen screen = minecraft.gui.screen();
        // The code field is expected to hold focus when the screen opens.
        EditBox code = (EditBox) screen.getFocused();

        code.setValue("ABC");
        // "ABC" is rejected by the format check before any lookup.
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        assertTrue(drawn(screen).contains("That is not a valid room code."), drawn(screen));

        code.setValue("ABCD-EFGH");
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        // The lookup finishes later, so the loop ticks up to 200 times, 50 ms apart (about 10 s),
        // until the status appears.
        for (int tick = 0; tick < 200 && !drawn(screen).contains("Room not found. Check the code or ask the host."); tick++) {
            minecraft.tick();
            Thread.sleep(50L);
        }
        assertTrue(drawn(screen).contains("Room not found. Check the code or ask the host."), drawn(screen));
    }

    // the texts the screen draws, wrapped lines joined again
    private static String drawn(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        return String.join(" ", graphics.texts());
    }
}
