// Stand-in for the host (Minecraft), not its code: a widget's bounds, label, active
// state, and its mouse handling (click inside -> onClick, release -> onRelease, drag -> onDrag).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Holds bounds, label and active flag and sends left-button events to onClick and onDrag, without
 * the visible check or click sound of Minecraft's widget.
 */
public abstract class AbstractWidget {
    public int f_93618_;
    public int f_93619_;
    public boolean f_93623_ = true;
    private int x, y;
    private Component message;
    private boolean hovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public boolean m_198029_() {
        return hovered;
    }

    public boolean standinContains(double mx, double my) {
        return mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        hovered = standinContains(mouseX, mouseY);
        m_87963_(g, mouseX, mouseY, partialTick);
    }

    /** Draws the widget: by default its frame and its centred label. */
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Minecraft's renderWidget is abstract; this stub draws a grey frame and centred label by
        // default.
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, f_93623_ ? 0xFF6F6F6F : 0xFF2F2F2F);
        var font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        g.m_280653_(font, message, x + f_93618_ / 2, y + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    public boolean m_6375_(double mx, double my, int button) {
        if (!f_93623_ || button != 0 || !standinContains(mx, my)) return false;
        standinOnClick(mx, my);
        return true;
    }

    public boolean m_6348_(double mx, double my, int button) {
        if (button != 0) return false;
        m_7691_(mx, my);
        return true;
    }

    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return false;
        standinOnDrag(mx, my);
        return true;
    }

    protected void standinOnClick(double mx, double my) {
    }

    protected void standinOnDrag(double mx, double my) {
    }

    public void m_7691_(double mx, double my) {
    }

    /** The widget's kind as the console lists it. */
    public String standinKind() {
        return "widget";
    }
}
