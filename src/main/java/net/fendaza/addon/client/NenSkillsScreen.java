/*
 * Builds the Mastery screen: a header with the player's level, mastery grade and wrapped Nen-type
 * text, one row per skill with its effective level and progress bar, Ken and Ko toggle buttons,
 * and sliders for En radius, Ren size and, once In is high enough, Nen visibility. Layout depends
 * on how many lines the type text wraps into. refreshLayout sets the extra height, and both widget
 * placement in init and drawing in render offset every row by it, so the two must stay in step.
 * Slider values are staged while dragging and sent through their consumers on release or when the
 * screen is removed. Button labels, lock states and slider ranges are fixed when the widgets are
 * built, while the drawn rows read ClientAddonState and Vows again each frame.
 */
package net.fendaza.addon.client;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.ClientAddonState;
import net.fendaza.addon.NenSkill;
import net.fendaza.addon.Vows;
import net.minecraft.client.gui.screens.Screen;

/** Screen of mastery and trained skills plus the Ken/Ko toggles. */
public class NenSkillsScreen extends Screen {
    /**
     * Vertical pitch between skill rows; slider y positions use the same pitch times the skill's
     * ordinal, so each slider lands on its drawn row.
     */
    private static final int ROW = 18;
    /**
     * Half the panel width, so the panel spans cx-172 to cx+172 around the screen centre.
     */
    private static final int HALF_W = 172;
    /**
     * Base panel height for a one-line type text; extra adds 10 for each further wrapped line.
     */
    private static final int PANEL_H = 258;

    /**
     * Progress bar width, centred on the screen so a bar spans cx-40 to cx+40.
     */
    private static final int BAR_W = 80;
    /**
     * Slider offset from centre; sliders run from cx+46 to cx+160, to the right of the progress
     * bars.
     */
    private static final int SLIDER_X = 46;
    private static final int SLIDER_W = 114;
    /** Text colour per grade rank. */
    private static final int[] GRADE_COLOURS = {0xFFFFFF, 0x55FFFF, 0xFF5555, 0xAA55FF, 0xFFD700};
    /**
     * Bar colours indexed by the same rank; they are plain RGB, so rgb adds the opaque alpha
     * before filling.
     */
    private static final int[] GRADE_BAR_COLOURS = {0xAAAAAA, 0x55FFFF, 0xFF5555, 0xAA55FF, 0xFFD700};

    /**
     * Rebuilt on each init; inSlider is only created when the In level is high enough.
     */
    private RangeSlider enSlider, renSlider, inSlider;

    /** Sliders stage their value while dragged; send any staged value once the screen closes. */
    @Override
    public void m_7861_() {
        // Flushing runs before the superclass teardown; each null check covers a slider that was
        // never built.
        if (enSlider != null) enSlider.flush();
        if (renSlider != null) renSlider.flush();
        if (inSlider != null) inSlider.flush();
        super.m_7861_();
    }

    /**
     * Effective level of a skill: the trained level from ClientAddonState passed through Vows,
     * which may change it; render marks any difference as boosted.
     */
    private static int eff(NenSkill s) {
        return Vows.effLevel(net.minecraft.client.Minecraft.m_91087_().f_91074_, s,
                ClientAddonState.level[s.ordinal()]);
    }

    /** Largest selectable En radius: 1 under a range-limiting Vow, otherwise scaled by
     *  the En level and the Nen type. */
    private static float enMaxRadius() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.fendaza.abilities.Combat c = mc.f_91074_ != null ? net.fendaza.abilities.Combat.get(mc.f_91074_) : null;
        // An emperor counts as every type; without a player the type falls back to 0.
        int type = ClientAddonState.emperor ? net.fendaza.addon.Affinity.ALL : (c != null ? c.getNenType() : 0);
        if (Vows.enRangeLimited(mc.f_91074_)) return 1.0F;
        // The radius comes from the effective En level and a multiplier for the Nen type.
        return net.fendaza.addon.Tuning.enRadius(eff(NenSkill.EN), net.fendaza.addon.Affinity.enRadiusMult(type));
    }

    /** Horizontal slider through a range, value shown on the button. */
    private static class RangeSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
        private final float min, max, step;
        private final java.util.function.Function<Float, String> label;
        private final java.util.function.Consumer<Float> send;
        private float pending = Float.NaN; // staged while dragging; sent on release or screen close

        RangeSlider(int x, int y, int w, int h, float min, float max, float step, float start,
                    java.util.function.Function<Float, String> label, java.util.function.Consumer<Float> send) {
            super(x, y, w, h, net.minecraft.network.chat.Component.m_237119_(),
                    max <= min ? 0 : (Math.max(min, Math.min(max, start)) - min) / (max - min));
            this.min = min; this.max = max; this.step = step; this.label = label; this.send = send;
            // Sets the label once now, because the message passed to super is empty.
            m_5695_();
        }

        private float current() {
            // Degenerate range, such as an En limit of 1 where min and max both become 1: the
            // slider always reports min.
            if (max <= min) return min;
            if (this.f_93577_ >= 0.995) return max; // snap to the true top edge
            float v = min + (float) this.f_93577_ * (max - min);
            // Snaps to the nearest step counted from min; with min 5, max 30 and step 5, position
            // 0.5 gives 17.5, which rounds to 3 steps, so 20.
            v = min + Math.round((v - min) / step) * step;
            // Clamps, then rounds to two decimals to drop float noise: for Ren with min 1 and step
            // 0.1, 1.66 rounds to 7 steps, a value like 1.7000001 before rounding and 1.7 after.
            return Math.round(Math.max(min, Math.min(max, v)) * 100f) / 100f;
        }

        @Override
        public void m_87963_(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
            boolean hover = this.m_198029_();
            int x = this.m_252754_(), y = this.m_252907_();
            g.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, hover ? 0xFFD4AF37 : 0xFF7A6628);
            g.m_280509_(x + 1, y + 1, x + this.f_93618_ - 1, y + this.f_93619_ - 1, 0xFF14181C);
            // Fill tracks the raw slider position.
            int fill = (int) ((this.f_93618_ - 2) * this.f_93577_);
            g.m_280509_(x + 1, y + 1, x + 1 + fill, y + this.f_93619_ - 1, 0xFF4A3F17);
            // The handle is 3 pixels wide, centred on the fill edge and clamped inside the border,
            // so at position 0 it sits at x+1 and at position 1 it ends at the right edge.
            int hx = x + 1 + Math.max(0, Math.min(this.f_93618_ - 5, fill - 2));
            g.m_280509_(hx, y + 1, hx + 3, y + this.f_93619_ - 1, 0xFFD4AF37);
            // The label is centred and cut to fit the width less 6 pixels of padding.
            g.m_280137_(net.minecraft.client.Minecraft.m_91087_().f_91062_,
                    net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92834_(
                            this.m_6035_().getString(), this.f_93618_ - 6),
                    x + this.f_93618_ / 2, y + (this.f_93619_ - 8) / 2, hover ? 0xFFFFE9A8 : 0xFFE8E4D8);
        }

        @Override protected void m_5695_() {
            // Runs on every value change, so the label follows the snapped value during a drag
            // even though nothing is sent yet.
            this.m_93666_(net.minecraft.network.chat.Component.m_237113_(label.apply(current())));
        }

        @Override protected void m_5697_() {
            pending = current(); // stage silently while the mouse is held
        }

        void flush() {
            // NaN marks that nothing is staged; resetting it after sending stops a later close
            // from sending the same value again.
            if (!Float.isNaN(pending)) { send.accept(pending); pending = Float.NaN; }
        }

        @Override public void m_7691_(double mx, double my) {
            super.m_7691_(mx, my); // then send the staged value
            flush();
        }
    }

    /**
     * Wrapped type text from the last layout, kept so render can detect a change in line count.
     */
    private java.util.List<net.minecraft.util.FormattedCharSequence> typeLines = java.util.List.of();
    private int extra = 0;

    private static final int TEXT_W = 308;
    private static final int LINE_H = 10;

    private static int rgb(int c) { return 0xFF000000 | c; }

    private java.util.List<net.minecraft.util.FormattedCharSequence> buildTypeLines() {
        net.fendaza.abilities.Combat c = net.minecraft.client.Minecraft.m_91087_().f_91074_ != null
                ? net.fendaza.abilities.Combat.get(net.minecraft.client.Minecraft.m_91087_().f_91074_) : null;
        int type = ClientAddonState.emperor ? net.fendaza.addon.Affinity.ALL : (c != null ? c.getNenType() : 0);
        // The real type name only shows for an emperor or after the profile is revealed.
        String text = ClientAddonState.emperor || ClientProfile.revealed
                ? net.fendaza.addon.Affinity.name(type)
                : "Nen type: unknown (use a Water Divination glass)";
        // Wraps to TEXT_W pixels; a long text yields several lines, each taking LINE_H.
        return f_96547_.m_92923_(net.minecraft.network.chat.FormattedText.m_130775_(text), TEXT_W);
    }

    private void refreshLayout() {
        typeLines = buildTypeLines();
        // Only lines past the first add height: 3 lines give extra 20, which makes the panel 278
        // tall.
        extra = Math.max(0, typeLines.size() - 1) * LINE_H;
    }

    private int panelH() { return PANEL_H + extra; }

    /**
     * Centres the panel vertically, shifted down 8, but never above y 16: a screen height of 240
     * with panel 258 gives -1, so 16 is used.
     */
    private int top() { return Math.max(16, f_96544_ / 2 - panelH() / 2 + 8); }

    public NenSkillsScreen() {
        super(net.minecraft.network.chat.Component.m_237113_("Mastery"));
    }

    @Override
    protected void m_7856_() {
        refreshLayout();
        int cx = f_96543_ / 2;
        // The button row sits below the skill inset, which spans top+52 to top+180 plus extra, and
        // below the aura-form line at top+186.
        int by = top() + 200 + extra;
        // Ken / Ko toggles; disabled and labelled "(locked)" while a Vow forbids them.
        net.fendaza.addon.network.PacketAddonAction.Action[] actions =
                {net.fendaza.addon.network.PacketAddonAction.Action.TOGGLE_KEN,
                 net.fendaza.addon.network.PacketAddonAction.Action.TOGGLE_KO};
        String[] labels = {"Ken (toggle)", "Ko (toggle)"};
        for (int i = 0; i < actions.length; i++) {
            net.fendaza.addon.network.PacketAddonAction.Action a = actions[i];
            // Vow lock keys are the skill names; a locked toggle stays visible but inactive.
            boolean locked = net.fendaza.addon.Vows.isLocked(net.minecraft.client.Minecraft.m_91087_().f_91074_,
                    i == 0 ? "KEN" : "KO");
            // Two buttons 156 wide at cx-160 and cx+4, 8 pixels apart.
            net.fendaza.entity.client.gui.HxhUi.HxhButton formButton = net.fendaza.entity.client.gui.HxhUi.button(cx - 160 + i * 164, by, 156, 20,
                    locked ? labels[i].replace("(toggle)", "(locked)") : labels[i],
                    b -> net.fendaza.addon.network.AddonNetwork.sendToServer(
                            new net.fendaza.addon.network.PacketAddonAction(a)),
                    false);
            formButton.f_93623_ = !locked;
            m_142416_(formButton);
        }
        // En radius: a slider up to this skill's limit, starting at the saved choice.
        float enMax = enMaxRadius();
        float enStart = net.fendaza.addon.Tuning.enSelectedRadius(ClientAddonState.enChosen, enMax);
        // Uses the same row formula as render's skill loop, minus 3, so the 14-high slider roughly
        // centres on the 9-high bar.
        int enRowY = top() + 58 + extra + NenSkill.EN.ordinal() * ROW;
        // The minimum is 5 m unless the limit is smaller; then min equals max and the slider
        // cannot move.
        enSlider = new RangeSlider(cx + SLIDER_X, enRowY - 3, SLIDER_W, 14,
                Math.min(5.0F, enMax), enMax, 5f, enStart,
                v -> "En " + Math.round(v) + "m",
                v -> {
                    ClientAddonState.enChosen = v; // visible immediately
                    net.fendaza.addon.network.AddonNetwork.sendToServer(
                            new net.fendaza.addon.network.PacketEnRadius(v));
                });
        // A locked En keeps its slider drawn but inactive.
        enSlider.f_93623_ = !net.fendaza.addon.Vows.isLocked(net.minecraft.client.Minecraft.m_91087_().f_91074_, "EN");
        m_142416_(enSlider);
        // Ren size: a slider between 1x and this skill's ceiling, disabled under a Ren Vow.
        float renMax = net.fendaza.addon.Tuning.renMaxSize(eff(NenSkill.REN));
        int renRowY = top() + 58 + extra + NenSkill.REN.ordinal() * ROW;
        // Steps of 0.1 from 1x up to the Ren ceiling, starting at the stored size.
        renSlider = new RangeSlider(cx + SLIDER_X, renRowY - 3, SLIDER_W, 14,
                1.0F, renMax, 0.1f, ClientAddonState.renSize,
                v -> "Size " + String.format(java.util.Locale.ROOT, "%.1f", v) + "x",
                v -> {
                    ClientAddonState.renSize = v;
                    net.fendaza.addon.network.AddonNetwork.sendToServer(
                            new net.fendaza.addon.network.PacketRenSize(v));
                });
        renSlider.f_93623_ = !net.fendaza.addon.Vows.isLocked(net.minecraft.client.Minecraft.m_91087_().f_91074_, "REN");
        m_142416_(renSlider);
        // Invisibility slider appears once In reaches 60: drag left to hide, right to show.
        if (eff(NenSkill.IN) >= net.fendaza.addon.Tuning.IN_VISIBILITY_LEVEL) {
            int inRowY = top() + 58 + extra + NenSkill.IN.ordinal() * ROW;
            // Steps of 1 over 0 to 1 make this a two-position switch; 0.5 is the split for both
            // the label and the packet.
            inSlider = new RangeSlider(cx + SLIDER_X, inRowY - 3, SLIDER_W, 14,
                    0f, 1f, 1f, ClientAddonState.inVisible ? 1f : 0f,
                    v -> v >= 0.5F ? "Nen: Visible" : "Nen: Hidden",
                    v -> {
                        ClientAddonState.inVisible = v >= 0.5F; // visible immediately
                        net.fendaza.addon.network.AddonNetwork.sendToServer(
                                new net.fendaza.addon.network.PacketInVisibility(v >= 0.5F));
                    });
            m_142416_(inSlider);
        }
        // Close goes through the screen's normal close path, which ends in the flush above.
        m_142416_(net.fendaza.entity.client.gui.HxhUi.button(cx - 40, by + 24, 80, 20, "Close", b -> m_7379_(), true));
        // Switching screens also removes this one, so staged slider values are flushed before
        // VowsScreen opens.
        m_142416_(net.fendaza.entity.client.gui.HxhUi.button(cx + 44, by + 24, 116, 20, "Page 2: Vows >",
                b -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                        new net.fendaza.addon.client.VowsScreen()),
                false));
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override public boolean m_7043_() { return false; }

    /** Text coloured by grade rank; rank 3 and up render bold. */
    private static net.minecraft.network.chat.MutableComponent gradeText(int rank, String text) {
        // rank indexes GRADE_COLOURS, so it must lie in 0..4.
        net.minecraft.network.chat.Style style = net.minecraft.network.chat.Style.f_131099_
                .m_131148_(net.minecraft.network.chat.TextColor.m_131266_(GRADE_COLOURS[rank]))
                .m_131136_(rank >= 3);
        return net.minecraft.network.chat.Component.m_237113_(text).m_130948_(style);
    }

    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
        // The type text is rebuilt every frame; if its wrapped line count changed, for example
        // once the type is revealed, the widgets are rebuilt so the slider rows follow the new
        // extra height.
        if (buildTypeLines().size() != typeLines.size()) m_232761_();
        net.fendaza.entity.client.gui.HxhUi.backdrop(g, f_96543_, f_96544_);
        int cx = f_96543_ / 2, top = top();
        net.fendaza.entity.client.gui.HxhUi.panel(g, cx - HALF_W, top - 8, HALF_W * 2, panelH());
        net.fendaza.entity.client.gui.HxhUi.title(g, f_96547_, "MASTERY", cx, top);
        net.fendaza.abilities.Combat c = net.minecraft.client.Minecraft.m_91087_().f_91074_ != null
                ? net.fendaza.abilities.Combat.get(net.minecraft.client.Minecraft.m_91087_().f_91074_) : null;
        // Character info block at the top.
        net.fendaza.entity.client.gui.HxhUi.inset(g, cx - 160, top + 12, 320, 24);
        // Without a player the level shows as 1.
        int level = c != null ? c.getHatsuLevel() : 1;
        net.minecraft.network.chat.MutableComponent levelText = net.minecraft.network.chat.Component.m_237113_(
                        "Level " + level + (level >= Combat.MAX_LEVEL ? " (MAX)" : "") + "   Mastery: ")
                .m_130948_(net.minecraft.network.chat.Style.f_131099_
                        .m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xE8E4D8)))
                .m_7220_(gradeText(net.fendaza.addon.Tuning.gradeRank(level), Combat.masteryGrade(level)));
        // Centred by measured width; both parts carry their own colour style.
        g.m_280614_(f_96547_, levelText, cx - f_96547_.m_92852_(levelText) / 2, top + 20, -1, false);
        boolean known = ClientAddonState.emperor || ClientProfile.revealed;
        for (int i = 0; i < typeLines.size(); i++) {
            net.minecraft.util.FormattedCharSequence line = typeLines.get(i);
            // Gold when the type is known, grey for the unknown hint.
            g.m_280649_(f_96547_, line, cx - f_96547_.m_92724_(line) / 2, top + 42 + LINE_H * i,
                    known ? 0xFFD4AF37 : 0xFF9A968A, false);
        }
        net.fendaza.entity.client.gui.HxhUi.inset(g, cx - 160, top + 52 + extra, 320, 128);
        int y = top + 58 + extra;
        boolean anyBoosted = false;
        for (NenSkill s : NenSkill.values()) {
            int trained = ClientAddonState.level[s.ordinal()];
            int lvl = eff(s);
            // Any difference between the effective and trained level adds an asterisk to the row
            // and the footnote below.
            boolean boosted = lvl != trained;
            anyBoosted |= boosted;
            // Progress is clamped to 0..1 so the fill never leaves the bar: 0.25 fills 20 of 80
            // pixels.
            float prog = Math.max(0, Math.min(1, ClientAddonState.progress[s.ordinal()]));
            // The colour follows the effective level's rank, not the trained one.
            int rank = net.fendaza.addon.Tuning.gradeRank(lvl);
            net.minecraft.network.chat.MutableComponent skillText = gradeText(rank,
                    s.label + "  Lv " + lvl + (boosted ? "*" : ""));
            g.m_280614_(f_96547_, skillText, cx - 154, y, -1, false);
            // The star shows only when the trained level is at max; a Vow boost alone does not
            // earn it.
            if (trained >= NenSkill.MAX_LEVEL) {
                g.m_280056_(f_96547_, "\u2605", cx - 154 + f_96547_.m_92852_(skillText) + 3, y, 0xFFD4AF37, false);
            }
            int bx = cx - BAR_W / 2;
            g.m_280509_(bx - 1, y, bx + BAR_W + 1, y + 9, 0xFF2A323B);
            g.m_280509_(bx, y + 1, bx + BAR_W, y + 8, 0xFF0C0F12);
            // A Vow that forbids the skill replaces the bar fill with "LOCKED".
            if (net.fendaza.addon.Vows.isLocked(net.minecraft.client.Minecraft.m_91087_().f_91074_, s.name())) {
                g.m_280137_(f_96547_, "LOCKED", bx + BAR_W / 2, y + 1, 0xFFD2524C);
            } else {
                g.m_280509_(bx, y + 1, bx + (int) (BAR_W * prog), y + 8, rgb(GRADE_BAR_COLOURS[rank]));
            }
            y += ROW;
        }
        // The footer is truncated to TEXT_W, and the footnote appears when any row was boosted.
        g.m_280137_(f_96547_, f_96547_.m_92834_("Aura form: " + ClientAddonState.formLabel()
                + (anyBoosted ? "     * boosted by Vows" : ""), TEXT_W),
                cx, top + 186 + extra, 0xFFD4AF37);
        // Widgets are drawn last so buttons and sliders sit on top of the panel.
        super.m_88315_(g, mx, my, pt);
    }
}
