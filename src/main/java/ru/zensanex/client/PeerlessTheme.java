/*
 * Draws a themed GUI: shared ARGB colors, an eased entrance fade that scales the alpha of every
 * color passed through fade, painters for cards, headers and status panels, and button and edit
 * box subclasses. Animation timing lives in static fields, so beginEntrance restarts the fade for
 * everything drawn through fade, and one crossfade state in drawStatus is shared by all status
 * panels. Widgets read the clock each time they are drawn, so their animations advance only as
 * frames are drawn. Colors are mixed channel by channel through blend.
 */
package ru.zensanex.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The "Peerless" visual theme: colors, card, header and status drawing, and
 * themed controls.
 */
public final class PeerlessTheme {
	public static final int PEAR_ORANGE = 0xFFFFA64D;
	public static final int PEAR_ORANGE_BRIGHT = 0xFFFFC06A;
	public static final int PEAR_GREEN = 0xFFA8C66C;
	public static final int TEXT_PRIMARY = 0xFFFFF4E8;
	public static final int TEXT_MUTED = 0xFFD8BFA8;
	public static final int TEXT_FAINT = 0xFFA98C76;
	private static final int CARD = 0xFF140D08;
	private static final int CARD_INNER = 0xFF1E140C;
	private static final int BORDER = 0xFFFFA64D;
	private static final int BORDER_INNER = 0xFF5C331B;
	private static final int DIVIDER = 0xFF795038;
	private static final Identifier ICON_TEXTURE = Identifier.fromNamespaceAndPath("zensanex", "textures/gui/peerless_icon.png");

	private PeerlessTheme() {
	}

	// -- card entrance animation --

	private static long entranceAt = -1L;
	/**
	 * Accent that drawStatus last settled on; -1 means none yet, so the first call snaps to its
	 * accent instead of crossfading.
	 */
	private static int statusPrev = -1;
	/**
	 * Start time of the running accent crossfade, or -1 when none is running.
	 */
	private static long statusChangedAt = -1L;

	/** Starts the card fade-in animation; call when a screen is first shown. */
	public static void beginEntrance() {
		entranceAt = Util.getMillis();
	}

	/**
	 * Cubic ease-out of the time since beginEntrance over 240 ms; returns 1 before beginEntrance
	 * is ever called. At 120 ms t is 0.5 and the result is 1 - 0.125 = 0.875.
	 */
	public static float entrance() {
		if (entranceAt < 0) return 1.0F;
		float t = Mth.clamp((Util.getMillis() - entranceAt) / 240.0F, 0.0F, 1.0F);
		return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t); // easeOutCubic
	}

	/** Apply the entrance curve to a color (alpha fade). */
	public static int fade(int color) {
		// The 0.04 floor keeps faded colors faintly visible on the first frame: alpha 0xFF becomes
		// (int)(255 * 0.04) = 10. A color with alpha 0 stays transparent.
		float mul = Math.max(0.04F, entrance());
		int a = (int) (((color >>> 24) & 0xFF) * mul);
		return (a << 24) | (color & 0x00FFFFFF);
	}

	// -- drawing primitives (all entrance-faded) --

	public static void drawCard(GuiGraphicsExtractor graphics, int cardX, int cardY, int cardWidth, int cardHeight) {
		int right = cardX + cardWidth;
		int bottom = cardY + cardHeight;
		entrance();
		// Layers: offset shadow, body, inner card, inner frame, top accent
		// strip, outer frame.
		graphics.fill(cardX + 2, cardY + 3, right + 3, bottom + 3, fade(0x5A000000));
		graphics.fill(cardX, cardY, right, bottom, fade(CARD));
		graphics.fill(cardX + 2, cardY + 2, right - 2, bottom - 2, fade(CARD_INNER));
		graphics.outline(cardX + 1, cardY + 1, cardWidth - 2, cardHeight - 2, fade(BORDER_INNER));
		// Drawn after the inner frame, so this two-pixel strip covers the inner frame's top edge.
		graphics.fill(cardX + 1, cardY + 1, right - 1, cardY + 3, fade(PEAR_ORANGE_BRIGHT));
		graphics.fill(cardX + 1, cardY + 3, right - 1, cardY + 4, fade(0xFF9E572A));
		graphics.outline(cardX, cardY, cardWidth, cardHeight, fade(BORDER));
		if (entranceAt >= 0) {
			// Light sweep across the top strip during the entrance
			float sweepProgress = Mth.clamp((Util.getMillis() - entranceAt - 80L) / 520.0F, 0.0F, 1.0F);
			if (sweepProgress > 0.0F && sweepProgress < 1.0F) {
				// A quarter of the card width, capped at 28. For a 200-wide card the width is 28
				// and the sweep travels 170 pixels.
				int sweepWidth = Math.min(28, cardWidth / 4);
				int sweepX = cardX + 1 + (int) ((cardWidth - sweepWidth - 2) * sweepProgress);
				graphics.fill(sweepX, cardY + 1, sweepX + sweepWidth, cardY + 3, fade(0xFFFFE9A0));
			}
		}
		// Corner squares are drawn last, over the outer frame.
		int corner = fade(0xFFFFDF7A);
		graphics.fill(cardX, cardY, cardX + 2, cardY + 2, corner);
		graphics.fill(right - 2, cardY, right, cardY + 2, corner);
		graphics.fill(cardX, bottom - 2, cardX + 2, bottom, corner);
		graphics.fill(right - 2, bottom - 2, right, bottom, corner);
	}

	public static void drawHeader(GuiGraphicsExtractor graphics, Font font, Component title, Component subtitle,
			int centerX, int cardX, int cardY, int cardWidth) {
		// The icon shares the title's top y, and the divider at +50 sits below the subtitle at
		// +34.
		drawPearMark(graphics, cardX + 17, cardY + 16);
		graphics.centeredText(font, title, centerX, cardY + 16, fade(TEXT_PRIMARY));
		graphics.centeredText(font, subtitle, centerX, cardY + 34, fade(TEXT_MUTED));
		graphics.fill(cardX + 16, cardY + 50, cardX + cardWidth - 16, cardY + 51, fade(DIVIDER));
	}

	/** Keyboard focus stroke for custom Button.extractContents implementations. */
	public static void drawButtonFocus(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		// Not faded, so it ignores the entrance animation, and it is drawn one pixel outside the
		// given bounds.
		graphics.outline(x - 1, y - 1, width + 2, height + 2, PEAR_ORANGE);
	}

	public static void drawStatus(GuiGraphicsExtractor graphics, Font font, Component message,
			int x, int statusTop, int width, int height, int accent) {
		drawStatus(graphics, font, message, x, statusTop, width, height, accent, false);
	}

	/**
	 * Status panel. State changes crossfade the accent over 220 ms instead of
	 * snapping. {@code pulsing} gently breathes the accent towards the panel
	 * color.
	 */
	public static void drawStatus(GuiGraphicsExtractor graphics, Font font, Component message,
			int x, int statusTop, int width, int height, int accent, boolean pulsing) {
		// Animate only when the accent changes between two distinct states.
		// The first change from the unset sentinel (-1) snaps.
		if (statusPrev != -1 && statusPrev != accent) {
			// The clock starts on the first frame that sees a new accent, so the 220 ms crossfade
			// runs from when the new state is first drawn.
			if (statusChangedAt < 0) statusChangedAt = Util.getMillis();
			float t = Mth.clamp((Util.getMillis() - statusChangedAt) / 220.0F, 0.0F, 1.0F);
			// Same cubic ease as entrance: at 110 ms t is 0.5 and k is 0.875, so the band is 87.5%
			// of the way to the new accent.
			float k = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
			accent = blend(statusPrev, accent, k);
			// At t = 1, blend returns the target exactly, so statusPrev becomes the requested
			// accent and later calls take the else branch.
			if (t >= 1.0F) {
				statusPrev = accent;
				statusChangedAt = -1L;
			}
		} else {
			// An unchanged accent lands here. If the accent returns to the previous value
			// mid-crossfade, the fade is dropped at once.
			statusPrev = accent;
			statusChangedAt = -1L;
		}
		graphics.fill(x, statusTop, x + width, statusTop + height, fade(0xFF160E09));
		graphics.fill(x + 1, statusTop + 1, x + width - 1, statusTop + height - 1, fade(0xFF21150E));
		int bandColor = accent;
		if (pulsing) {
			// The pulse swings between 0.1 and 1.0 over a 1400 ms period, so the band moves 7% to
			// 70% of the way toward the panel's inner color.
			float pulse = 0.55F + 0.45F * (float) Math.sin(Util.getMillis() % 1400L / 1400.0D * Math.PI * 2.0D);
			bandColor = blend(accent, 0xFF21150E, pulse * 0.7F);
		}
		graphics.fill(x, statusTop, x + 4, statusTop + height, fade(bandColor));
		graphics.outline(x, statusTop, width, height, fade(0xFF5B3A27));
		// Text starts 12 px in, leaving an 8 px right margin. Only the first two wrapped lines are
		// drawn, and any further text is dropped.
		List<FormattedCharSequence> lines = font.split(message, width - 20);
		int visibleCount = Math.min(lines.size(), 2);
		// A single line is drawn at +11; two lines are drawn at +5 and +15, 10 px apart.
		int firstLineY = statusTop + (visibleCount == 1 ? 11 : 5);
		for (int i = 0; i < visibleCount; i++) {
			graphics.text(font, lines.get(i), x + 12, firstLineY + i * 10, fade(TEXT_PRIMARY), false);
		}
	}

	public static void drawPearMark(GuiGraphicsExtractor graphics, int x, int y) {
		// Maps the whole texture (UV 0 to 1) onto a 16x16 square.
		graphics.blit(ICON_TEXTURE, x, y, x + 16, y + 16,
				0.0F, 1.0F, 0.0F, 1.0F);
	}

	/** Top-right quick action button, separated from the card flow. */
	public static Button createTopRightButton(int x, int y, int width, int height, Button.OnPress onPress) {
		// The label is a fixed literal; only the tooltip is translated.
		return new PeerlessTopButton(x, y, width, height, Component.literal("Peerless"), onPress);
	}

	public static class PeerlessTopButton extends Button {
		public PeerlessTopButton(int x, int y, int width, int height, Component message, OnPress onPress) {
			super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
			setTooltip(Tooltip.create(Component.translatable("zensanex.join_by_code")));
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			// Hover and keyboard focus look the same. These colors are not faded, so this button
			// skips the entrance animation.
			boolean hovered = isHoveredOrFocused();
			int left = getX(), top = getY(), width = getWidth(), height = getHeight();
			graphics.fill(left, top, left + width, top + height, CARD);
			graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, hovered ? 0xF8332014 : CARD_INNER);
			graphics.outline(left, top, width, height, hovered ? PEAR_ORANGE_BRIGHT : BORDER);
			if (hovered) graphics.fill(left + 1, top + 1, left + width - 1, top + 3, 0x60FFA64D);
			PeerlessTheme.drawPearMark(graphics, left + 5, top + 2);
			Font font = Minecraft.getInstance().font;
			Component label = getMessage();
			// Centers the label in the space right of the icon, reserving 24 px. With width 100
			// and a 40 px label: (100 - 24 - 40) / 2 = 18, so the text starts at left + 40. For a
			// too-wide label, max(0, ...) pins it at left + 22.
			int textLeft = left + 22 + Math.max(0, (width - 24 - font.width(label)) / 2);
			// Centers an 8-pixel-tall line vertically.
			int textTop = top + (height - 8) / 2;
			graphics.text(font, label, textLeft, textTop, hovered ? TEXT_PRIMARY : TEXT_MUTED, false);
		}
	}

	// -- color math --

	/** Linear interpolation between two ARGB colors; t in [0,1]. */
	public static int blend(int from, int to, float t) {
		// These early returns also clamp t values outside [0,1] to the end colors.
		if (t <= 0.0F) return from;
		if (t >= 1.0F) return to;
		int fa = (from >>> 24) & 0xFF, fr = (from >>> 16) & 0xFF, fg = (from >>> 8) & 0xFF, fb = from & 0xFF;
		int ta = (to >>> 24) & 0xFF, tr = (to >>> 16) & 0xFF, tg = (to >>> 8) & 0xFF, tb = to & 0xFF;
		// Each channel is interpolated on its own and truncated by the int cast; 0 to 255 at t =
		// 0.5 gives 127.
		int a = (int) (fa + (ta - fa) * t);
		int r = (int) (fr + (tr - fr) * t);
		int g = (int) (fg + (tg - fg) * t);
		int b = (int) (fb + (tb - fb) * t);
		return (Math.min(255, Math.max(0, a)) << 24)
				| (Math.min(255, Math.max(0, r)) << 16)
				| (Math.min(255, Math.max(0, g)) << 8)
				| Math.min(255, Math.max(0, b));
	}

	// -- controls --

	/** Themed button with a smoothed hover fill and a press flash. */
	public static Button button(Component label, int x, int y, int width, int height, Button.OnPress onPress) {
		return new PeerlessButton(x, y, width, height, label, onPress);
	}

	/**
	 * A button that cycles through {@code values}: each press advances one
	 * step and rewrites its message to "Label: Value".
	 */
	public static <T> PeerlessCycleButton<T> cycle(Component label, List<T> values, T initial,
			Function<T, Component> render, Consumer<T> onChange, int x, int y, int width, int height) {
		return new PeerlessCycleButton<>(x, y, width, height, label, values, initial, render, onChange);
	}

	public static class PeerlessCycleButton<T> extends PeerlessButton {
		private final Component label;
		private final List<T> values;
		private final Function<T, Component> render;
		private final Consumer<T> onChange;
		private int index;

		public PeerlessCycleButton(int x, int y, int width, int height, Component label, List<T> values,
								   T initial, Function<T, Component> render, Consumer<T> onChange) {
			// The Button callback is a no-op because onPress is overridden below and never calls
			// it.
			super(x, y, width, height, compose(label, initial, render), b -> {});
			this.label = label;
			this.values = values;
			this.render = render;
			this.onChange = onChange;
			// If initial is not in values, indexOf returns -1 and the index becomes 0. The message
			// still shows initial, and the first press moves to index 1.
			this.index = Math.max(0, values.indexOf(initial));
		}

		private static <T> Component compose(Component label, T value, Function<T, Component> render) {
			return label.copy().append(": ").append(render.apply(value));
		}

		@Override
		public void onPress(InputWithModifiers input) {
			// Wraps to the first value after the last (with three values, index 2 goes to 0). An
			// empty list makes the modulo throw ArithmeticException.
			index = (index + 1) % values.size();
			T next = values.get(index);
			setMessage(compose(label, next, render));
			// The message is updated before the callback runs.
			onChange.accept(next);
		}
	}

	/** EditBox drawn inside a themed frame that is larger than its text area. */
	public static class ThemedEditBox extends EditBox {
		private static final int FIELD_BG = 0xFF050302;
		private static final int BORDER_IDLE = 0xFF5C331B;
		private final int outerX, outerY, outerWidth, outerHeight;

		public ThemedEditBox(Font font, int x, int y, int width, int height, Component label) {
			// The text area is inset 8 px on each side and centered at 12 px tall; an outer height
			// of 20 puts it at y + 4.
			super(font, x + 8, y + (height - 12) / 2, width - 16, 12, label);
			outerX = x; outerY = y; outerWidth = width; outerHeight = height;
			// The built-in border is off because drawFrame draws the frame.
			setBordered(false);
		}

		private void drawFrame(GuiGraphicsExtractor graphics) {
			graphics.fill(outerX, outerY, outerX + outerWidth, outerY + outerHeight, PeerlessTheme.fade(FIELD_BG));
			// The outline sits one pixel outside the outer rectangle and turns bright orange while
			// focused.
			graphics.outline(outerX - 1, outerY - 1, outerWidth + 2, outerHeight + 2,
					PeerlessTheme.fade(isFocused() ? BORDER : BORDER_IDLE));
		}

		@Override
		public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			// The text color is set again every frame so the text follows the entrance fade.
			setTextColor(PeerlessTheme.fade(PeerlessTheme.TEXT_PRIMARY));
			// Frame first, then the field on top of it.
			drawFrame(graphics);
			super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			// The outer frame is larger than the widget's own bounds; clicks outside it go to
			// super unchanged.
			boolean inClickableArea = event.x() >= outerX && event.x() < outerX + outerWidth
					&& event.y() >= outerY && event.y() < outerY + outerHeight;
			// A click on the frame is clamped to the nearest pixel inside the text area, so super
			// sees it as a hit on the field.
			if (!inClickableArea) return super.mouseClicked(event, doubleClick);
			// Clicks on the frame are moved into the inner text area.
			return super.mouseClicked(new MouseButtonEvent(
					Mth.clamp(event.x(), getX(), getX() + width - 1.0), Mth.clamp(event.y(), getY(), getY() + height - 1.0), event.buttonInfo()), doubleClick);
		}
	}

	public static class PeerlessButton extends Button {
		private static final int BORDER_DIM = 0xFF9E6A3C;
		private static final int BORDER_DISABLED = 0xFF4A3428;
		private static final int PRESS_FLASH = 0xFFFFE9A0;
		/**
		 * Smoothed hover amount from 0 to 1, advanced once per drawn frame.
		 */
		private float hoverAnim;
		/**
		 * Time of the last press, used for the border flash; -1 when no flash is pending.
		 */
		private long pressedAt = -1L;

		public PeerlessButton(int x, int y, int width, int height, Component message, OnPress onPress) {
			super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			// Only active buttons flash. The timestamp is recorded before the press handler runs.
			if (active) pressedAt = Util.getMillis();
			super.onClick(event, doubleClick);
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			// Disabled buttons get no hover fill or glow.
			boolean targetedHover = active && isHoveredOrFocused();
			// Exponential smoothing closes 22% of the gap each frame, so its speed depends on
			// frame rate: 0.22, 0.39, 0.52, and so on from rest.
			hoverAnim += ((targetedHover ? 1.0F : 0.0F) - hoverAnim) * 0.22F;
			// Snaps to 0 or 1 near the ends so the value settles instead of approaching forever. A
			// small rising value is kept while hovered.
			if (hoverAnim < 0.01F) hoverAnim = targetedHover ? hoverAnim : 0.0F;
			else if (hoverAnim > 0.99F) hoverAnim = 1.0F;
			float hoverProgress = hoverAnim;
			float pressProgress = 0.0F;
			if (pressedAt > 0L) {
				// The flash fades linearly from 1 to 0 over 140 ms, and pressedAt is then cleared.
				pressProgress = Mth.clamp(1.0F - (Util.getMillis() - pressedAt) / 140.0F, 0.0F, 1.0F);
				if (pressProgress <= 0.0F) pressedAt = -1L;
			}
			int buttonX = getX(), buttonY = getY(), buttonWidth = getWidth(), buttonHeight = getHeight();
			graphics.fill(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, PeerlessTheme.fade(CARD));
			int fill = PeerlessTheme.blend(CARD_INNER, 0xFF33200F, hoverProgress);
			graphics.fill(buttonX + 1, buttonY + 1, buttonX + buttonWidth - 1, buttonY + buttonHeight - 1, PeerlessTheme.fade(fill));
			int border = active
					? PeerlessTheme.blend(BORDER_DIM, PEAR_ORANGE_BRIGHT, hoverProgress)
					: BORDER_DISABLED;
			if (pressProgress > 0.0F && active) border = PeerlessTheme.blend(border, PRESS_FLASH, pressProgress);
			graphics.outline(buttonX, buttonY, buttonWidth, buttonHeight, PeerlessTheme.fade(border));
			if (hoverProgress > 0.05F && active) {
				// Highlight alpha scales up to 80 at full hover; at hover 0.5 it is 40.
				int highlight = ((int) (80 * hoverProgress) << 24) | 0xFFA64D;
				graphics.fill(buttonX + 1, buttonY + 1, buttonX + buttonWidth - 1, buttonY + 3, PeerlessTheme.fade(highlight));
			}
			Font font = Minecraft.getInstance().font;
			int textColor = active ? PeerlessTheme.blend(TEXT_MUTED, TEXT_PRIMARY, hoverProgress) : TEXT_FAINT;
			// The label drops one pixel during the first 70 ms of a press, while pressProgress is
			// above 0.5.
			int textY = buttonY + (buttonHeight - 8) / 2 + (pressProgress > 0.5F && active ? 1 : 0);
			graphics.centeredText(font, getMessage(), buttonX + buttonWidth / 2, textY,
					PeerlessTheme.fade(textColor));
		}
	}
}
