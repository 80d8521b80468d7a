// Stand-in for the host (Minecraft), not its code: a font whose widths are computed per character
// (6 px for most glyphs, narrower for thin ones), with word wrapping and width-limited cuts.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public final int f_92710_ = 9;

    /** Advance of one character in pixels, spacing included. */
    private static int advance(int c) {
        switch (c) {
            case 'i', '!', '.', ',', ':', ';', '\'', '|': return 2;
            case 'l', '`': return 3;
            case 'I', 't', '[', ']', ' ': return 4;
            case 'f', 'k', '<', '>', '"', '(', ')', '*', '{', '}': return 5;
            case '@', '~': return 7;
            default: return c < 32 ? 0 : 6;
        }
    }

    public int m_92895_(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            w += advance(c);
        }
        return w;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.standinText());
    }

    /** drawInBatch: text in the world is not drawn; returns the x after the text. */
    public int m_271703_(String text, float x, float y, int colour, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int width) {
        // Unlike m_92895_, a § and its code letter count as width here; Minecraft skips them.
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += advance(text.charAt(i));
            if (w > width) return text.substring(0, i);
        }
        return text;
    }

    /** Wraps the text into lines no wider than the width, breaking at spaces where possible. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (m_92895_(rest) > width) {
                String fit = m_92834_(rest, width);
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fit.length());
                // Each line comes out as plain text, losing the source's styles, which Minecraft
                // keeps.
                out.add(Component.m_237113_(rest.substring(0, cut)).m_7532_());
                rest = rest.substring(cut).stripLeading();
            }
            out.add(Component.m_237113_(rest).m_7532_());
        }
        return out;
    }
}
