// Stand-in for the host (Minecraft), not its code: a chat text (literal or translatable) with its siblings.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }

    /** translatable with arguments. There are no language files here: a known format is filled in, else
     * the arguments show (joined by spaces), or the key itself when there are none. */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() {
        // Styles are dropped here. Minecraft keeps each part's style.
        String text = getString();
        return () -> text;
    }
}
