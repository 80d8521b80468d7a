// Stand-in for the host (Minecraft), not its code: a screen with its title, size, font and
// widgets; mouse events go to the widgets, Esc closes it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Holds the title, size, font and widgets and hands mouse events to the widgets, with Esc closing
 * the screen; unlike Minecraft's screen, no other key is handled.
 */
public class Screen {
    protected final Component f_96539_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component standinTitle() {
        return f_96539_;
    }

    public List<AbstractWidget> standinWidgets() {
        return children;
    }

    /** Opens the screen at a size: keeps the client, font and size, then builds the widgets. */
    public void standinInit(Minecraft mc, int width, int height) {
        this.f_96547_ = mc.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    protected void m_7856_() {
    }

    protected void m_232761_() {
        children.clear();
        focused = null;
        m_7856_();
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(children)) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics g) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    public void m_86600_() {
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return false;
    }

    public boolean m_6375_(double mx, double my, int button) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.m_6375_(mx, my, button)) {
                focused = w;
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mx, double my, int button) {
        dragging = false;
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.standinContains(mx, my) && w.m_6348_(mx, my, button)) return true;
        }
        return false;
    }

    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mx, my, button, dx, dy);
    }

    /**
     * Always false, where Minecraft passes the scroll to the widget under the mouse.
     */
    public boolean m_6050_(double mx, double my, double delta) {
        return false;
    }

    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }

    public void m_7861_() {
    }
}
