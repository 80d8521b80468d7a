// Stand-in for the host (Minecraft), not its code: a chat text that can be appended to and styled.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    /** The few vanilla formats the stand-in knows, with %s for each argument. */
    private static final Map<String, String> FORMATS = Map.of("chat.type.text", "<%s> %s");
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle(formatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.standinApply(format);
        return this;
    }

    /** withStyle(style): the given style laid over the current one */
    public MutableComponent m_130948_(Style s) {
        style = s.standinApplyTo(style);
        return this;
    }

    /** This node's own text, without siblings. */
    private String ownText() {
        if (literal != null) return literal;
        String[] parts = new String[args.length];
        for (int i = 0; i < args.length; i++)
            parts[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        String format = FORMATS.get(key);
        if (format != null && format.split("%s", -1).length - 1 == parts.length) return String.format(format, (Object[]) parts);
        // Minecraft shows the key itself for an untranslated key, not its arguments.
        return parts.length == 0 ? key : String.join(" ", parts);
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public String toString() { return getString(); }
}
