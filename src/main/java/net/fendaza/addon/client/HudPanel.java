package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.List;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.ClientAddonState;
import net.fendaza.addon.NenSkill;
import net.fendaza.addon.SkillHunter;
import net.fendaza.addon.Tuning;
import net.fendaza.addon.Vows;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The translucent status HUD: aura form, Zetsu, In, Gyo, En and the book state. Hidden until Nen is
 * awakened.
 */
public final class HudPanel {
    private HudPanel() {}

    /**
     * {@code bar} is 0..1 for a progress bar, or -1 for none. {@code widest} is the text the value column
     * is sized for when it is wider than the value itself.
     */
    public record Line(String label, String value, int colour, float bar, String widest) {
        public Line(String label, String value, int colour, float bar) {
            this(label, value, colour, bar, value);
        }
    }

    private static final int PAD = 6, LINE_H = 11, BAR_H = 5, MIN_W = 124;
    private static final int BG_RGB = 0x000000, BORDER_OUTER_RGB = 0xD8D8D8, BORDER_INNER_RGB = 0x909090;

    /**
     * An ARGB colour whose alpha is the panel's opacity. Scaling the alpha means opacity 1.0 draws the
     * colours above at full strength and 0.0 clears them.
     */
    private static int argb(int alpha, int rgb) {
        // Values outside 0..255 are clamped before the shift, so they never reach the colour bits;
        // rgb must carry no alpha of its own.
        return (Math.max(0, Math.min(255, alpha)) << 24) | rgb;
    }

    /** Build the live lines from our aura/client state, or an empty list when not a Nen user. */
    public static java.util.List<Line> lines(Minecraft mc, Combat c) {
        java.util.List<Line> out = new java.util.ArrayList<>();
        // Returns an empty list before Nen is unlocked, which keeps the HUD hidden and makes the
        // editor show the sample instead.
        if (!c.hasNenUnlocked()) return out;
        if (ClientAddonState.emperor) {
            out.add(new Line("Emperor Time: ", "Active", 0xFF5555, -1));
            out.add(new Line("Lifespan: ", Math.round(ClientAddonState.lifespan) + " yrs", 0xFF5555, -1));
        }
        if (ClientAddonState.ken || ClientAddonState.ko)
            out.add(new Line("Aura: ", ClientAddonState.formLabel(), 0x55FFFF, -1, "Ken"));
        if (ClientAddonState.zetsu) out.add(new Line("Zetsu: ", "On", 0xAAAAAA, -1));
        if (ClientAddonState.in)
            out.add(new Line("In: ",
                    (ClientAddonState.inVisible
                            && Vows.effLevel(Minecraft.m_91087_().f_91074_, NenSkill.IN,
                                    ClientAddonState.level[NenSkill.IN.ordinal()]) >= Tuning.IN_VISIBILITY_LEVEL)
                            ? "On (Nen shown)" : "On",
                    0xAA55FF, -1));
        if (ClientAddonState.gyo) out.add(new Line("Gyo: ", "On", 0xFFFF55, -1));
        if (ClientAddonState.en)
            out.add(new Line("En: ", String.valueOf(Math.round(ClientAddonState.enRadius)), 0xFF55FF, -1));
        // Bandit's Secret — show the open state, the page, and the bookmark.
        if (ClientAddonState.bookState != 0) {
            // A negative index means no page is set; any index that is not negative is used
            // directly against Page.values().
            String page = ClientAddonState.activePage >= 0 ? SkillHunter.Page.values()[ClientAddonState.activePage].label : "-";
            String mark = ClientAddonState.bookmark >= 0 ? SkillHunter.Page.values()[ClientAddonState.bookmark].label : "-";
            // Any state other than 0 (hidden) or 2 is shown as Closed.
            out.add(new Line("Bandit's Secret: ", ClientAddonState.bookState == 2 ? "Open" : "Closed", 0xAA55FF, -1));
            out.add(new Line("Page: ", page, 0xAA55FF, -1));
            out.add(new Line("Mark: ", mark, 0xAA55FF, -1));
        }
        return out;
    }

    /**
     * Placeholder content for the HUD editor when nothing live is showing (you never unlocked Nen, or
     * nothing is active). Without it the editor panel is invisible and cannot be dragged at all.
     */
    public static java.util.List<Line> sample() {
        java.util.List<Line> out = new java.util.ArrayList<>();
        out.add(new Line("Aura: ", "Ken", 0x55FFFF, -1));
        out.add(new Line("En: ", "50", 0xFF55FF, -1));
        return out;
    }

    public static int width(Font font, java.util.List<Line> lines) {
        // Returns the scaled size, matching what draw() puts on screen, so layout and hit tests
        // use the same numbers as the drawing.
        return Math.round(rawWidth(font, lines) * HudLayout.scale());
    }

    public static int height(java.util.List<Line> lines) {
        return Math.round(rawHeight(lines) * HudLayout.scale());
    }

    // The unscaled size the panel is drawn at; draw() multiplies this by the layout scale.
    private static int rawWidth(Font font, java.util.List<Line> lines) {
        int w = MIN_W;
        for (Line l : lines)
            w = Math.max(w, font.m_92895_(l.label) + Math.max(font.m_92895_(l.value), font.m_92895_(l.widest)) + 2 * PAD + 2);
        return w;
    }

    private static int rawHeight(java.util.List<Line> lines) {
        // The top padding is one pixel less to match the text starting at PAD - 1 in draw(); each
        // bar adds its height plus a one-pixel gap.
        int h = 2 * PAD - 2;
        for (Line l : lines) h += LINE_H + (l.bar >= 0 ? BAR_H + 1 : 0);
        return h;
    }

    /** Draw the panel (text rows, optional progress bars) at the given top-left, scaled by the layout. */
    public static void draw(GuiGraphics g, Font font, int x, int y, java.util.List<Line> lines, boolean highlight) {
        float op = HudLayout.opacity();

        // Scale the panel about its top-left. With the pose matrix in place every fill, border and
        // string below runs in panel-local coordinates pushed through the scaled transform, so one
        // raw-size layout can be drawn at any size without reworking the geometry.
        float sc = HudLayout.scale();
        final int ox = x, oy = y;
        int w = rawWidth(font, lines), h = rawHeight(lines);
        g.m_280168_().m_85836_();
        // The panel is moved to its screen position before scaling, so x and y stay unscaled while
        // everything after is scaled around the panel's top-left.
        g.m_280168_().m_252880_(ox, oy, 0);
        g.m_280168_().m_85841_(sc, sc, 1.0f);
        x = 0;
        y = 0;

        // The pose was pushed above, so this early return must pop it as well, or the stack would
        // stay out of balance.
        if (op <= 0.003f) {
            // Fully transparent: draw nothing at all.
            g.m_280168_().m_85849_();
            return;
        }

        // These are the full-opacity alphas, each multiplied by op; for example at op 0.5 the
        // background is 13 and the text 128.
        int bgA = Math.round(26 * op), outerA = Math.round(102 * op), innerA = Math.round(68 * op), textA = Math.round(255 * op);
        g.m_280509_(x, y, x + w, y + h, argb(outerA, BORDER_OUTER_RGB));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, argb(innerA, BORDER_INNER_RGB));
        // The three fills are layered inward by one pixel each, leaving a two-band border around a
        // faint background.
        g.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, argb(bgA, BG_RGB));
        if (highlight) { // editing: draw an outline so the user can grab the panel.
            g.m_280509_(x - 1, y - 1, x + w + 1, y, 0xFFFFFFFF);
            g.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, 0xFFFFFFFF);
            g.m_280509_(x - 1, y, x, y + h, 0xFFFFFFFF);
            g.m_280509_(x + w, y, x + w + 1, y + h, 0xFFFFFFFF);
        }
        int ty = y + PAD - 1;
        for (Line l : lines) {
            // Text alpha is kept at no less than 4, so text is always drawn while the panel is
            // visible, even at very low opacity.
            g.m_280488_(font, l.label, x + PAD, ty, argb(Math.max(4, textA), 0xFFFFFF));
            // Masking with 0xFFFFFF drops any alpha in the line colour, so only the panel's
            // opacity sets it.
            g.m_280488_(font, l.value, x + PAD + font.m_92895_(l.label), ty, argb(Math.max(4, textA), 0xFFFFFF & l.colour));
            ty += LINE_H;
            if (l.bar >= 0) { // bar
                int bx0 = x + PAD, bx1 = x + w - PAD;
                g.m_280509_(bx0, ty, bx1, ty + BAR_H, argb(Math.round(64 * op), BG_RGB));
                g.m_280509_(bx0, ty, bx0 + Math.round((bx1 - bx0) * l.bar), ty + BAR_H, argb(textA, 0xFFFFFF & l.colour));
                ty += BAR_H + 1;
            }
        }
        g.m_280168_().m_85849_(); // panel-local geometry is done; restore full-screen coordinates.
    }

}
