/*
 * Lets the player move and restyle the HUD panel on its own screen. Each frame and each mouse
 * event rebuild the panel's lines and ask HudLayout for its position and size, so hit testing,
 * dragging and drawing all use the same geometry as the live HUD. A left press inside the panel
 * starts a drag and records the grab offset. Drag events turn the cursor minus that offset into
 * layout fractions, and the release saves them. The sliders write size and opacity straight into
 * HudLayout and save when let go.
 */
package net.fendaza.addon.client;

import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.fendaza.abilities.Combat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** HUD layout editor — drag the panel anywhere; drag position, scale and opacity sliders persist. (J) */
public class HudEditScreen extends Screen {

    private boolean dragging;
    /**
     * Offset from the panel's top-left to the press point, so the panel keeps its place under the
     * cursor instead of jumping its corner there.
     */
    private int grabDx, grabDy;

    public HudEditScreen() {
        super(Component.m_237113_("Move HUD"));
    }

    @Override
    protected void m_7856_() {
        // The size range 0.5..2.0 matches the clamp HudLayout applies on load, and the formatter
        // shows 1.25 as "125%".
        int cx = this.f_96543_ / 2;
        this.m_142416_(
                new HudSlider(cx - 105, this.f_96544_ - 80, 100, "Size", 0.5, 2.0, HudLayout.scale(), v -> HudLayout.scale = (float) v, v -> Math.round(v * 100) + "%"));
        this.m_142416_(
                new HudSlider(cx + 5, this.f_96544_ - 80, 100, "Opacity", 0.0, 1.0, HudLayout.opacity(), v -> HudLayout.opacity = (float) v, v -> Math.round(v * 100) + "%"));
        this.m_142416_(Button.m_253074_(Component.m_237113_("Reset"), b -> {
            HudLayout.reset();
            this.m_232761_();
        }).m_252987_(cx - 85, this.f_96544_ - 32, 80, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> this.m_7379_()).m_252987_(cx + 5, this.f_96544_ - 32, 80, 20).m_253136_());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** The panel exactly as the HUD draws it — live content when present, a sample otherwise. */
    private java.util.List<HudPanel.Line> lines() {
        Combat c = Combat.get(Minecraft.m_91087_().f_91074_);
        java.util.List<HudPanel.Line> real = c == null ? java.util.List.of() : HudPanel.lines(Minecraft.m_91087_(), c);
        // With no Nen or nothing active the live list is empty, and the sample keeps a panel on
        // screen that can still be grabbed.
        return real.isEmpty() ? HudPanel.sample() : real;
    }

    /** The panel's top-left, from the stored layout (identical to the live HUD's). */
    private int px(java.util.List<HudPanel.Line> l) {
        return HudLayout.x(this.f_96543_, HudPanel.width(this.f_96547_, l));
    }

    private int py(java.util.List<HudPanel.Line> l) {
        return HudLayout.y(this.f_96544_, HudPanel.height(l));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        g.m_280137_(this.f_96547_,
                "Click and drag the panel to move it. Use the sliders to change its size and opacity",
                this.f_96543_ / 2, 14, 0xFFFFFF);
        g.m_280137_(this.f_96547_, "J or Esc to finish", this.f_96543_ / 2, 26, 0xAAAAAA);

        java.util.List<HudPanel.Line> l = lines();
        int x = px(l), y = py(l);
        boolean hover = mouseX >= x && mouseX < x + HudPanel.width(this.f_96547_, l) && mouseY >= y
                && mouseY < y + HudPanel.height(l);
        HudPanel.draw(g, this.f_96547_, x, y, l, hover || this.dragging);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the press first, so clicking a slider or button over the panel never starts
        // a drag.
        if (super.m_6375_(mx, my, button)) return true;
        if (button == 0) {
            java.util.List<HudPanel.Line> l = lines();
            int x = px(l), y = py(l);
            if (mx >= x && mx < x + HudPanel.width(this.f_96547_, l) && my >= y && my < y + HudPanel.height(l)) {
                this.dragging = true;
                // Example: panel at (4, 100) and a press at (30, 110) give an offset of (26, 10).
                this.grabDx = (int) mx - x;
                this.grabDy = (int) my - y;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (this.dragging) {
            java.util.List<HudPanel.Line> l = lines();
            // setPos turns the top-left into a fraction of the spare space, clamped to 0..1, so
            // dragging past an edge pins the panel there. Example: screen 400 wide and panel 124
            // wide leave 400-124-8=268 spare, so a top-left of 138 stores (138-4)/268=0.5.
            HudLayout.setPos((int) mx - this.grabDx, (int) my - this.grabDy, this.f_96543_, this.f_96544_,
                    HudPanel.width(this.f_96547_, l), HudPanel.height(l));
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (this.dragging && button == 0) {
            this.dragging = false;
            // Only the release writes the file, so a whole drag costs one save rather than one per
            // move event.
            HudLayout.save();
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The key that opens this editor also closes it.
        if (AddonKeys.HUD_EDIT.m_90832_(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** A labelled slider that maps its 0..1 range onto a real range, writes through, and saves on release. */
    private static final class HudSlider extends AbstractSliderButton {
        private final String label;
        private final double min, max;
        private final java.util.function.DoubleConsumer setter;
        private final java.util.function.DoubleFunction<String> fmt;

        HudSlider(int x, int y, int w, String label, double min, double max, double current,
                java.util.function.DoubleConsumer setter, java.util.function.DoubleFunction<String> fmt) {
            // Converts the current value to the slider's fraction. For example, size 1.0 on
            // 0.5..2.0 gives (1.0-0.5)/1.5 ≈ 0.333.
            super(x, y, w, 20, Component.m_237119_(), (current - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.fmt = fmt;
            // Runs the label override below so the text appears before the first move, since the
            // label starts empty.
            this.m_5695_();
        }

        private double real() {
            // Maps the fraction back to the real range, so 0.333 on 0.5..2.0 gives about 1.0.
            return this.min + (this.max - this.min) * this.f_93577_;
        }

        @Override
        protected void m_5695_() {
            this.m_93666_(Component.m_237113_(this.label + ": " + this.fmt.apply(this.real())));
        }

        @Override
        protected void m_5697_() {
            // Writes live into HudLayout through the setter, and nothing is saved here.
            this.setter.accept(this.real());
        }

        @Override
        public void m_7691_(double mx, double my) {
            super.m_7691_(mx, my);
            // Saves only after the base release handling has run.
            HudLayout.save();
        }
    }
}
