// Stand-in for the host (Minecraft), not its code: text that may carry styles.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text. */
    String getString();

    /** of: plain text */
    static FormattedText m_130775_(String text) { return () -> text; }
}
