package net.fendaza.entity.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared look for the NPC screens. The colour constants are ARGB values.
 */
public final class HxhUi {

    // ----- colour map ------------------------------------------------------

    public static final int DIM        = 0xB0050608;          // screen backdrop
    /**
     * The high byte 0xF0 leaves the panel slightly see-through over the dim backdrop.
     */
    public static final int PANEL      = 0xF0101418;          // the window chrome
    public static final int INSET      = 0xFF161B21;          // a recessed field
    public static final int INSET_LINE = 0xFF2A323B;          // frame around a field

    public static final int GOLD       = 0xFFD4AF37;          // accent: headings, rules
    public static final int GOLD_DIM   = 0xFF7A6628;          // accent: quiet rules
    public static final int TEXT       = 0xFFE8E4D8;
    public static final int TEXT_DIM   = 0xFF9A968A;
    public static final int GREEN      = 0xFF4FBF7A;
    public static final int RED        = 0xFFD2524C;

    /**
     * Vertical step per wrapped line in pixels; wrap and wrapHeight must share it or measured
     * heights drift from drawn ones.
     */
    public static final int LINE_H = 10;

    private HxhUi() {}

    // ----- panels ------------------------------------------------------------

    /** The dim world behind a screen. */
    public static void backdrop(GuiGraphics g, int w, int h) {
        // Fills the whole screen, so it must be drawn before any panel or it will cover it.
        g.m_280509_(0, 0, w, h, DIM);
    }

    /**
     * A framed panel: gold rule, dark fill, an inner hairline frame and
     * short corner ticks.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // outer gold rule
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, GOLD_DIM);
        // The dark fill is drawn over the gold rect inset by one pixel, leaving only a 1px gold
        // border visible.
        g.m_280509_(x, y, x + w, y + h, PANEL);
        // hairline inner frame
        frame(g, x + 4, y + 4, w - 8, h - 8, GOLD_DIM);
        // corner ticks
        int t = 3;
        // Ticks are 3px squares sitting 2px inside each corner, between the outer edge and the
        // hairline frame at 4px.
        for (int[] c : new int[][]{ {x + 2, y + 2}, {x + w - 2 - t, y + 2},
                                    {x + 2, y + h - 2 - t}, {x + w - 2 - t, y + h - 2 - t} }) {
            g.m_280509_(c[0], c[1], c[0] + t, c[1] + t, GOLD);
        }
    }

    /** A recessed field. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, INSET_LINE);
        // Drawn one pixel in from the line colour so the frame shows as a 1px border.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, INSET);
    }

    /** A 1px hairline frame. */
    public static void frame(GuiGraphics g, int x, int y, int w, int h, int c) {
        // Top, bottom, left and right strips; for w or h under 2 the strips overlap into a solid
        // block.
        g.m_280509_(x, y, x + w, y + 1, c);
        g.m_280509_(x, y + h - 1, x + w, y + h, c);
        g.m_280509_(x, y, x + 1, y + h, c);
        g.m_280509_(x + w - 1, y, x + w, y + h, c);
    }

    // ----- text --------------------------------------------------------------

    /** Gold caption centred on {@code cx}, with short rules either side. */
    public static void title(GuiGraphics g, Font font, String text, int cx, int y) {
        int w = font.m_92895_(text);
        g.m_280056_(font, text, cx - w / 2, y, GOLD, false);
        // Each side rule runs from 46 to 8 pixels away from the text edge, 38px long, at y + 4 so
        // it sits near mid-height of the glyphs.
        g.m_280509_(cx - w / 2 - 46, y + 4, cx - w / 2 - 8, y + 5, GOLD_DIM);
        g.m_280509_(cx + w / 2 + 8, y + 4, cx + w / 2 + 46, y + 5, GOLD_DIM);
    }

    /** Small centred caption under the title. */
    public static void subtitle(GuiGraphics g, Font font, String text, int cx, int y) {
        g.m_280137_(font, text, cx, y, TEXT_DIM);
    }

    /** A plain horizontal rule. */
    public static void rule(GuiGraphics g, int x, int y, int w) {
        g.m_280509_(x, y, x + w, y + 1, GOLD_DIM);
    }

    /** Left-aligned wrapped paragraph; returns the y after the last line. */
    public static int wrap(GuiGraphics g, Font font, String text, int x, int y, int width, int color) {
        // Returns y unchanged when the text wraps to no lines.
        for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(text), width)) {
            g.m_280649_(font, line, x, y, color, false);
            y += LINE_H;
        }
        return y;
    }

    /** Pixel height that {@link #wrap} would take for this text at this width. */
    public static int wrapHeight(Font font, String text, int width) {
        // With a width of 200 and text wrapping to 3 lines this gives 30.
        return font.m_92923_(Component.m_237113_(text), width).size() * LINE_H;
    }

    // ----- buttons -----------------------------------------------------------

    /**
     * A dark rectangular button with a 1px frame, a lighter fill and gold
     * frame on hover, and a disabled state. {@code accent} marks the one
     * action that should stand out among a group.
     */
    public static class HxhButton extends Button {
        /**
         * Only affects the idle colours; hover and disabled looks ignore it.
         */
        private final boolean accent;

        public HxhButton(int x, int y, int w, int h, Component msg, OnPress onPress, boolean accent) {
            super(x, y, w, h, msg, onPress, f_252438_);
            this.accent = accent;
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // A disabled button never shows hover, even with the mouse over it.
            boolean hover = this.f_93623_ && this.m_198029_();
            // Order of checks is disabled, then hover, then accent, so the disabled state wins
            // over everything.
            int fill = !this.f_93623_ ? 0xFF14181C
                     : hover ? 0xFF2B3440
                     : 0xFF1B2128;
            int ring = !this.f_93623_ ? 0xFF3A3A3A
                     : hover ? GOLD
                     : this.accent ? GOLD : GOLD_DIM;
            int text = !this.f_93623_ ? 0xFF6A6A6A
                     : hover ? 0xFFFFE9A8
                     : this.accent ? GOLD : TEXT;

            // Frame colour fills the full rect first, then the fill is drawn 1px inside to leave
            // the ring.
            g.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, ring);
            g.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1,
                   this.m_252754_() + this.f_93618_ - 1, this.m_252907_() + this.f_93619_ - 1, fill);

            Font font = Minecraft.m_91087_().f_91062_;
            // The label is centred horizontally; (h - 8) / 2 assumes text about 8px tall, so a
            // 22px button puts it at +7.
            g.m_280653_(font, this.m_6035_(),
                    this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, text);
        }
    }

    public static HxhButton button(int x, int y, int w, int h, String label, Button.OnPress press, boolean accent) {
        return new HxhButton(x, y, w, h, Component.m_237113_(label), press, accent);
    }
}
