// Stand-in for the host (Minecraft), not its code: the style of a chat text: a colour and format flags.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final TextColor color;
    private final Set<ChatFormatting> formats;

    private Style(TextColor color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** withColor */
    public Style m_131148_(TextColor c) { return new Style(c, formats); }

    /** withBold */
    public Style m_131136_(Boolean bold) {
        Set<ChatFormatting> f = EnumSet.noneOf(ChatFormatting.class);
        f.addAll(formats);
        if (Boolean.TRUE.equals(bold)) f.add(ChatFormatting.BOLD);
        else f.remove(ChatFormatting.BOLD);
        return new Style(color, f);
    }

    /** This style with a formatting code applied: a colour sets the colour, RESET clears all. */
    public Style standinApply(ChatFormatting fmt) {
        if (fmt == ChatFormatting.RESET) return f_131099_;
        if (fmt.standinIsColor()) return m_131148_(TextColor.m_131266_(fmt.standinColor()));
        Set<ChatFormatting> f = EnumSet.noneOf(ChatFormatting.class);
        f.addAll(formats);
        f.add(fmt);
        return new Style(color, f);
    }

    /** This style laid over {@code base}: what this one sets wins. */
    public Style standinApplyTo(Style base) {
        Set<ChatFormatting> f = EnumSet.noneOf(ChatFormatting.class);
        f.addAll(base.formats);
        // Flags only add up here, so a base's BOLD stays under withBold(false). In Minecraft a set
        // false wins.
        f.addAll(formats);
        return new Style(color != null ? color : base.color, f);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(s.color, color) && s.formats.equals(formats);
    }

    @Override public int hashCode() { return java.util.Objects.hash(color, formats); }

    @Override public String toString() { return "Style{color=" + color + ", formats=" + formats + "}"; }
}
