// Stand-in for the host (Minecraft), not its code: draws nothing, but records every string,
// rectangle and fill with its screen position (through the pose) and colour, so a screen or the
// HUD can be printed as text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Records each string and rectangle with its pose-transformed position and colour instead of
 * drawing, unlike Minecraft's GuiGraphics, which renders them.
 */
public class GuiGraphics {
    /** One drawn thing: text is null for a rectangle. */
    public record Drawn(String text, int x, int y, int w, int h, int colour) {
        @Override
        public String toString() {
            return text != null ? String.format("(%d,%d) %s [#%06X]", x, y, text, colour & 0xFFFFFF)
                    : String.format("(%d,%d) rect %dx%d [#%08X]", x, y, w, h, colour);
        }
    }

    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private int[] scissor;

    public List<Drawn> standinDrawn() {
        return drawn;
    }

    /**
     * The strings drawn, each once: a copy of the same text drawn again within a pixel (an outline
     * or shadow pass) counts as the later one.
     */
    public List<Drawn> standinTexts() {
        List<Drawn> out = new ArrayList<>();
        for (int i = 0; i < drawn.size(); i++) {
            Drawn d = drawn.get(i);
            if (d.text() == null || d.text().isBlank()) continue;
            boolean again = false;
            for (int j = i + 1; j < drawn.size() && !again; j++) {
                Drawn e = drawn.get(j);
                again = d.text().equals(e.text()) && Math.abs(d.x() - e.x()) <= 1 && Math.abs(d.y() - e.y()) <= 1;
            }
            if (!again) out.add(d);
        }
        return out;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    private void record(String text, float x, float y, float w, float h, int colour) {
        Vector3f a = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0));
        Vector3f b = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x + w, y + h, 0));
        int ax = Math.round(Math.min(a.x, b.x)), ay = Math.round(Math.min(a.y, b.y));
        if (scissor != null && (ay < scissor[1] || ay >= scissor[3] || ax >= scissor[2])) return;
        drawn.add(new Drawn(text, ax, ay, Math.round(Math.abs(b.x - a.x)), Math.round(Math.abs(b.y - a.y)), colour));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
        record(null, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), colour);
    }

    /**
     * Records one flat rectangle in colourFrom and ignores colourTo, where Minecraft draws a
     * vertical gradient between the two.
     */
    public void m_280024_(int x1, int y1, int x2, int y2, int colourFrom, int colourTo) {
        m_280509_(x1, y1, x2, y2, colourFrom);
    }

    /**
     * Keeps one scissor area that replaces the last, where Minecraft pushes onto a stack; anything
     * starting outside it is dropped.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissor = new int[] {x1, y1, x2, y2};
    }

    public void m_280618_() {
        scissor = null;
    }

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        if (text == null) return 0;
        record(text, x, y, font.m_92895_(text), font.f_92710_, colour);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280488_(Font font, String text, int x, int y, int colour) {
        return m_280056_(font, text, x, y, colour, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, colour, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text.standinText(), x, y, colour, shadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int colour) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, colour, true);
    }

    public void m_280653_(Font font, Component text, int x, int y, int colour) {
        m_280137_(font, text.getString(), x, y, colour);
    }
}
