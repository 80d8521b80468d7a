// Stand-in for the host (Minecraft), not its code: a slider holding a value in 0..1, set by a click
// or drag at a mouse position (or by the console through the same path).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    /** Sets the value (clamped to 0..1): applies it when it changed, then updates the label. */
    public void standinSetValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    public double standinValue() {
        return f_93577_;
    }

    private void setFromMouse(double mx) {
        standinSetValue((mx - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    @Override
    protected void standinOnClick(double mx, double my) {
        setFromMouse(mx);
    }

    @Override
    protected void standinOnDrag(double mx, double my) {
        setFromMouse(mx);
    }

    @Override
    public String standinKind() {
        return "slider";
    }
}
