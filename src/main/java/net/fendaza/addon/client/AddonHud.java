package net.fendaza.addon.client;

import java.util.List;
import java.util.Locale;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.ClientAddonState;
import net.fendaza.event.ClientAbilityHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Draws the addon's HUD: screen-edge effects, the selected-technique label, the Nen energy bar,
 * the cooldown stack and the HxH info panel. Hidden while the GUI is hidden (F1).
 */
public final class AddonHud {

    /** Nen bar size on screen. */
    private static final int NEN_W = 150;
    private static final int NEN_H = 12;
    /** Margin from the screen corners. */
    private static final int EDGE = 6;
    /** Height of the darkened band in the lower part of the filled Nen bar. */
    private static final int DARK_BAND_H = 5;
    private static final float DARK_BAND_SHADE = 0.55F;     // light aura colour — band is half-darkened
    private static final float DARK_BAND_SHADE_DARK = 0.35F; // dark aura colour — band is darkened further

    private static final int CD_ROW_H = 13, CD_BAR_H = 2, CD_PAD = 3;
    /** The selected-ability label's colour. */
    private static final int ABILITY_COLOUR = 0x55FF55;
    /** Distance of the selected-ability label above the bottom of the screen. */
    private static final int ABILITY_BOTTOM = 96;

    private AddonHud() {}

    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        // f_92062_ is the hide-GUI option (F1); the whole overlay is skipped while it is on.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        Combat c = Combat.get(mc.f_91074_);
        if (c == null) return;

        // Emperor's Eyes — red border while active
        if (c.hasNenUnlocked() && ClientAddonState.emperor) {
            int a = 0x55, thick = 14;
            // Alpha 0x55 out of 255, about a third opaque.
            int red = a << 24 | 0xFF0000;
            g.m_280024_(0, 0, width, thick, red, 0x00FF0000);
            g.m_280024_(0, height - thick, width, height, 0x00FF0000, red);
            g.m_280509_(0, 0, 2, height, red);
            g.m_280509_(width - 2, 0, width, height, red);
        }

        // Terpsichora mode 2 — pulsing red wash with red bands along all four edges, fading in
        if (net.fendaza.addon.client.TerpsichoraFx.localMode() == 2) {
            double age = net.fendaza.addon.client.TerpsichoraFx.localDeadAge(partialTick);
            // Fades in over the first 8 ticks of age: at age 4 fadeIn is 0.5.
            double fadeIn = Math.min(1.0, age / 8.0);
            double pulse = 0.5 + 0.5 * Math.sin(age * 0.22);
            // With pulse 0..1, edge alpha swings 70..105 and mid alpha 190..240 at full fade-in.
            int edgeA = (int) ((70.0 + pulse * 35.0) * fadeIn);
            int midA = (int) ((190.0 + pulse * 50.0) * fadeIn);
            // a full-screen haze + bright bands at top and bottom
            g.m_280509_(0, 0, width, height, (edgeA << 24) | 0xB00000);
            int bh = Math.max(40, height / 5);
            g.m_280024_(0, 0, width, bh, (midA << 24) | 0xFF0000, 0x00FF0000);
            g.m_280024_(0, height - bh, width, height, 0x00FF0000, (midA << 24) | 0xFF0000);
            // side bands, fading quadratically toward the centre
            int side = Math.max(40, width / 7);
            for (int i = 0; i < side; i += 2) {
                // Alpha falls with the square of distance from the edge; at i = side/2 it is a
                // quarter of midA.
                double k = 1.0 - (double) i / side;
                int sa = (int) (midA * k * k);
                // Once alpha rounds to zero every further strip would be invisible too.
                if (sa <= 0) break;
                g.m_280509_(i, 0, i + 2, height, (sa << 24) | 0xFF0000);
                g.m_280509_(width - i - 2, 0, width - i, height, (sa << 24) | 0xFF0000);
            }
        }

        // selected technique, above the hotbar
        drawSelectedAbility(g, mc.f_91062_, width, height);

        // Nen energy — character aura colour, lifted so dark auras still read
        if (c.hasNenUnlocked()) drawNenBar(g, mc.f_91062_, mc, c, height);

        // Cooldowns — bottom-right stack
        drawCooldowns(g, mc.f_91062_, width, height);

        // HxH info panel at its layout position; skipped while the HUD editor is open
        if (mc.f_91080_ instanceof net.fendaza.addon.client.HudEditScreen) return;
        java.util.List<net.fendaza.addon.client.HudPanel.Line> lines =
                net.fendaza.addon.client.HudPanel.lines(mc, c);
        if (lines.isEmpty()) return;
        int pw = net.fendaza.addon.client.HudPanel.width(mc.f_91062_, lines);
        int x = HudLayout.x(width, pw), y = HudLayout.y(height, net.fendaza.addon.client.HudPanel.height(lines));
        net.fendaza.addon.client.HudPanel.draw(g, mc.f_91062_, x, y, lines, false);
    };

    private static final float MIN_HUD_BRIGHTNESS = 0.18F;

    /** The player's currently selected technique, shown as a centred label. */
    private static void drawSelectedAbility(GuiGraphics g, Font font, int width, int height) {
        String name = ClientAbilityHandler.getSelectedAbilityName();
        if (name == null || name.isEmpty()) return;
        g.m_280137_(font, name, width / 2, height - ABILITY_BOTTOM, 0xFF000000 | ABILITY_COLOUR);
    }

    private static void drawNenBar(GuiGraphics g, Font font, Minecraft mc, Combat c, int height) {
        int cur = (int) c.getCurrentEnergy();
        int max = (int) c.getMaxEnergy();
        // A max of 0 gives an empty bar instead of a divide by zero; the fraction is clamped to
        // 0..1.
        float frac = max > 0 ? Math.max(0f, Math.min(1f, (float) cur / max)) : 0f;
        // Alpha is stripped before lifting, then set to opaque.
        int colour = 0xFF000000 | lift(net.fendaza.addon.client.AuraColours.rgb(mc.f_91074_) & 0xFFFFFF);
        // dark colours get a light outline and a darker backing so they stay readable
        boolean darkColour = brightness(colour) < 0.4f;
        int x = EDGE;
        int y = height - EDGE - NEN_H;
        String label = cur + " / " + max;
        // permanent aura colour 9 renders the label bold
        boolean chrolloNen = mc.f_91074_ != null && mc.f_91074_.getPersistentData()
                .m_128451_("HxHCraft_PermanentAuraColor") == 9;
        Component lab = chrolloNen ? Component.m_237113_(label).m_130940_(ChatFormatting.BOLD) : Component.m_237113_(label);
        // outline so the aura-coloured text reads anywhere (light for dark colours)
        int ty = y - font.f_92710_ - 2;
        FormattedCharSequence seq = lab.m_7532_();
        for (int ox = -1; ox <= 1; ox++)
            for (int oy = -1; oy <= 1; oy++)
                if (ox != 0 || oy != 0)
                    g.m_280649_(font, seq, x + ox, ty + oy, darkColour ? 0xFFE6E6EC : 0xFF000000, false);
        g.m_280649_(font, seq, x, ty, colour, false);
        // grey outer shell, then the backing, then the fill
        g.m_280509_(x - 1, y - 1, x + NEN_W + 1, y + NEN_H + 1, 0xFFD8D8D8);
        g.m_280509_(x, y, x + NEN_W, y + NEN_H, darkColour ? 0xFF060608 : 0xFF101010);
        int fill = Math.round(NEN_W * frac);
        if (fill > 0) {
            g.m_280509_(x, y, x + fill, y + NEN_H, colour);
            // darken the bottom band of the fill
            g.m_280509_(x, y + NEN_H - DARK_BAND_H, x + fill, y + NEN_H,
                    shade(colour, darkColour ? DARK_BAND_SHADE_DARK : DARK_BAND_SHADE));
            // faint white sheen along the top of the fill
            g.m_280509_(x, y, x + fill, y + 2, 0x55FFFFFF);
        }
    }

    /** Perceived brightness 0..1 of a 0xRRGGBB colour. */
    private static float brightness(int rgb) {
        // Weights 0.299/0.587/0.114 for red, green and blue; pure red gives about 0.30.
        return (0.299f * ((rgb >> 16) & 0xFF) + 0.587f * ((rgb >> 8) & 0xFF) + 0.114f * (rgb & 0xFF)) / 255f;
    }

    /** Blend a 0xRRGGBB colour toward white until it clears {@link #MIN_HUD_BRIGHTNESS}. */
    private static int lift(int rgb) {
        float b = brightness(rgb);
        // Colours already at or above 0.18 are returned unchanged.
        if (b >= MIN_HUD_BRIGHTNESS) return rgb;
        // Blend factor that brings brightness up to the floor: black (b = 0) gives k = 0.18, so
        // each channel becomes round(255 * 0.18) = 46.
        float k = (MIN_HUD_BRIGHTNESS - b) / (1f - b);
        int r = Math.round(((rgb >> 16) & 0xFF) + (255 - ((rgb >> 16) & 0xFF)) * k);
        int gr = Math.round(((rgb >> 8) & 0xFF) + (255 - ((rgb >> 8) & 0xFF)) * k);
        int bl = Math.round((rgb & 0xFF) + (255 - (rgb & 0xFF)) * k);
        return (r << 16) | (gr << 8) | bl;
    }

    /** Multiply an 0xAARRGGBB colour's RGB channels by {@code f}, keeping it opaque. */
    private static int shade(int argb, float f) {
        int r = Math.round(((argb >> 16) & 0xFF) * f);
        int gr = Math.round(((argb >> 8) & 0xFF) * f);
        int b = Math.round((argb & 0xFF) * f);
        // Alpha is forced to 0xFF whatever the input alpha was.
        return (0xFF << 24) | (r << 16) | (gr << 8) | b;
    }

    private static void drawCooldowns(GuiGraphics g, Font font, int width, int height) {
        List<ClientCooldowns.Entry> list = ClientCooldowns.active();
        if (list.isEmpty()) return;
        // Without a level, now is 0.
        long now = Minecraft.m_91087_().f_91073_ == null ? 0 : Minecraft.m_91087_().f_91073_.m_46467_();
        int y = height - EDGE - CD_ROW_H;            // last entry at the bottom
        // Walks the list backwards so the last entry sits lowest and earlier ones stack above it.
        for (int i = list.size() - 1; i >= 0; i--) {
            ClientCooldowns.Entry e = list.get(i);
            int left = e.remaining(now);
            // Remaining time is in ticks; 20 ticks make a second, so 30 ticks shows "1.5s".
            String time = String.format(Locale.ROOT, "%.1fs", left / 20.0);
            // Rows are at least 80 wide and grow to fit the name, the time and 10 spare pixels.
            int w = Math.max(80, font.m_92895_(e.name()) + font.m_92895_(time) + CD_PAD * 2 + 10);
            int x1 = width - EDGE, x0 = x1 - w;
            g.m_280509_(x0, y, x1, y + CD_ROW_H - 1, 0x80000000);
            g.m_280056_(font, e.name(), x0 + CD_PAD, y + 2, 0xFFFFFFFF, true);
            g.m_280056_(font, time, x1 - CD_PAD - font.m_92895_(time), y + 2, 0xFFFF5555, true);
            // A total of 0 draws no progress bar.
            float frac = e.total() > 0 ? (float) left / e.total() : 0f;
            int bw = Math.round((w - 2) * frac);
            g.m_280509_(x0 + 1, y + CD_ROW_H - 1 - CD_BAR_H, x0 + 1 + bw, y + CD_ROW_H - 1, 0xFFFF5555);
            // Each row steps up by its 13 height plus a 2-pixel gap.
            y -= CD_ROW_H + 2;
        }
    }
}
