// Stand-in for Minecraft 26.2: a screen's widgets, focus, input and drawing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public List<GuiEventListener> children() {
        return List.copyOf(children);
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        children.clear();
        focused = null;
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addWidget, this::removeWidget));
    }

    /**
     * Minecraft also keeps the widget in separate renderable and narratable lists; here children
     * alone serve both input and drawing.
     */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    private void addWidget(GuiEventListener widget) {
        children.add(widget);
    }

    protected void removeWidget(GuiEventListener widget) {
        children.remove(widget);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Minecraft's Screen also moves focus with Tab and the arrow keys; this stub only passes
        // other keys to the focused child.
        return focused != null && focused.keyPressed(event);
    }

    /**
     * Unlike Minecraft, a left click taken here does not also start a drag.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : children()) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
    }

    protected void extractPanorama(GuiGraphicsExtractor graphics, float tickProgress) {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.extractRenderState(graphics, mouseX, mouseY, tickProgress);
            }
        }
    }
}
