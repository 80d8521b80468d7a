// Stand-in for the host (Minecraft), not its code: a line of styled characters, as handed to drawing.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = () -> "";

    /** The plain text of the line. */
    String standinText();
}
