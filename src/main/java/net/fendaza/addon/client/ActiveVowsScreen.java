/*
 * Shows, read-only, each chosen vow rule found in Vows.RULES, grouped under its target, as a
 * scrolling list of coloured text rows. build() turns ClientVows.chosen into the flat lines list
 * and wraps long rule text to TEXT_W. init rebuilds that list on every call and clamps scroll, and
 * render draws only the viewLines() rows starting at scroll. The panel geometry helpers all derive
 * from the screen height, so the buttons placed in init and the rows drawn in render stay aligned.
 * The buttons move scroll by 3 rows and the wheel by 2, both kept within 0..maxScroll().
 */
package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fendaza.addon.ClientVows;
import net.fendaza.addon.Vows;
import net.fendaza.entity.client.gui.HxhUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Page 3: the conditions that are currently active, grouped by skill/form/attack. Read-only. */
public class ActiveVowsScreen extends Screen {

    private static final int HALF_W = 172;
    private static final int MIN_PANEL_H = 276;
    private static final int MAX_PANEL_H = 420;
    private static final int TEXT_W = 276;
    private static final int LINE_H = 10;

    /**
     * One displayed row: already wrapped text plus an ARGB colour; colour 0 marks the blank
     * separator and is drawn as white.
     */
    private record Line(FormattedCharSequence text, int color) {}

    private final List<Line> lines = new ArrayList<>();
    /**
     * Index of the first visible row in lines, kept between 0 and maxScroll().
     */
    private int scroll;

    public ActiveVowsScreen() {
        super(Component.m_237113_("Current Conditions, Limitations and Vows"));
    }

    private int panelH() {
        int avail = this.f_96544_ - 16;
        // Height minus 16, clamped to 276..420: a 480 tall screen gives 420 and a 240 tall one
        // gives 276.
        return Math.max(MIN_PANEL_H, Math.min(avail, MAX_PANEL_H));
    }
    private int top() {
        // Centres the panel with an 8 pixel downward nudge but never above y 12; for height 480
        // and panel 420 this is 240 - 210 + 8 = 38, and for height 240 it clamps to 12.
        return Math.max(12, (this.f_96544_ / 2) - (panelH() / 2) + 8);
    }
    private int viewH() {
        // Room left between the 44 pixel header and the 40 pixel button row; a 420 panel leaves
        // 336 pixels.
        return panelH() - 44 - 40;
    }
    private int viewLines() {
        // At least 4 rows even on a tiny view; a 336 pixel view gives 33.
        return Math.max(4, viewH() / LINE_H);
    }
    private int maxScroll() {
        // With 50 lines and 33 visible rows the list can scroll by 17; lists that fit give 0.
        return Math.max(0, lines.size() - viewLines());
    }

    private void build() {
        // Cleared first because init calls build again on every re-init, and without this the rows
        // would be appended twice.
        lines.clear();
        // LinkedHashMap keeps targets in the order their first chosen rule appears; ids with no
        // entry in Vows.RULES are skipped.
        Map<String, List<Vows.Rule>> byTarget = new LinkedHashMap<>();
        for (String id : ClientVows.chosen) {
            Vows.Rule r = Vows.RULES.get(id);
            if (r != null) byTarget.computeIfAbsent(r.target(), t -> new ArrayList<>()).add(r);
        }
        for (var e : byTarget.entrySet()) {
            String t = e.getKey();
            // Targets that are not a skill, form or attack get the Hatsu heading.
            String name = Vows.isSkill(t) || Vows.isForm(t) || Vows.isAttack(t)
                    ? Vows.label(t) : "Hatsu: " + Vows.label(t);
            lines.add(new Line(Component.m_237113_(name.toUpperCase(Locale.ROOT)).m_7532_(), 0xFFD4AF37));
            // Rules are ordered by Kind declaration order first, then by chosen order within a
            // kind, so each kind pass rescans the target's list.
            for (Vows.Kind k : Vows.Kind.values()) {
                for (Vows.Rule r : e.getValue()) {
                    if (r.kind() != k) continue;
                    int color = k == Vows.Kind.VOW ? 0xFFD2524C
                            : (k == Vows.Kind.LIMITATION ? 0xFFE0A040 : 0xFFE8E4D8);
                    // This one rule id is shown without its kind label.
                    String prefix = r.id().equals("jajanken_everything") ? r.text() : k.label + ": " + r.text();
                    for (FormattedCharSequence part : f_96547_.m_92923_(Component.m_237113_(prefix), TEXT_W)) {
                        lines.add(new Line(part, color));
                    }
                    lines.add(new Line(Component.m_237113_("   Reward: " + r.boostText()).m_7532_(), 0xFF4FBF7A));
                }
            }
            // When combinedText returns null, no Combined rows are added for this target.
            String combined = Vows.combinedText(t, ClientVows.chosen);
            if (combined != null) {
                for (FormattedCharSequence part : f_96547_.m_92923_(Component.m_237113_("Combined: " + combined), TEXT_W)) {
                    lines.add(new Line(part, 0xFFD4AF37));
                }
            }
            // Empty row that separates targets; its colour never shows.
            lines.add(new Line(net.minecraft.util.FormattedCharSequence.f_13691_, 0));
        }
    }

    @Override
    protected void m_7856_() {
        build();
        // Clamped after rebuilding because the line count and viewLines() can change between
        // inits, for example after a resize.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        int cx = this.f_96543_ / 2;
        int top = top();
        // The bottom buttons sit panelH() - 44 below top.
        int by = top + panelH() - 44;
        HxhUi.HxhButton up = HxhUi.button(cx + HALF_W - 38, top + 40, 26, 16, "^", b -> scroll = Math.max(0, scroll - 3), false);
        m_142416_(up);
        // The down button sits at the lower end of the text view and the up button at its top.
        HxhUi.HxhButton down = HxhUi.button(cx + HALF_W - 38, top + 40 + viewH() - 16, 26, 16, "v",
                b -> scroll = Math.min(maxScroll(), scroll + 3), false);
        m_142416_(down);
        m_142416_(HxhUi.button(cx - 160, by, 80, 20, "< Page 2", b ->
                Minecraft.m_91087_().m_91152_(new VowsScreen()), false));
        m_142416_(HxhUi.button(cx - 40, by, 80, 20, "Close", b -> m_7379_(), true));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // A negative delta (wheel down) moves 2 rows further into the list; the event is always
        // reported as handled.
        scroll = Math.max(0, Math.min(maxScroll(), scroll + (delta < 0 ? 2 : -2)));
        return true;
    }

    @Override
    public boolean m_7043_() {
        // The screen does not pause the game.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        HxhUi.backdrop(g, this.f_96543_, this.f_96544_);
        int cx = this.f_96543_ / 2;
        int top = top();
        HxhUi.panel(g, cx - HALF_W, top - 8, HALF_W * 2, panelH());
        HxhUi.title(g, this.f_96547_, "CURRENT RESTRICTIONS", cx, top);
        int total = ClientVows.chosen.size();
        HxhUi.subtitle(g, this.f_96547_,
                total == 0 ? "You have not sworn anything yet." : total + " rule(s) sworn. None can be removed.",
                cx, top + 18);
        HxhUi.inset(g, cx - 160, top + 36, 320, viewH() + 8);
        int n = viewLines();
        // Stops at whichever comes first, the visible row count or the end of the list, so a short
        // list leaves empty space below it.
        for (int i = 0; i < n && scroll + i < lines.size(); i++) {
            Line l = lines.get(scroll + i);
            // Colour 0 falls back to white, and rows are drawn without a shadow.
            g.m_280649_(this.f_96547_, l.text, cx - 154, top + 42 + i * LINE_H, l.color == 0 ? 0xFFFFFFFF : l.color, false);
        }
        // Called last so the buttons are drawn over the list.
        super.m_88315_(g, mouseX, mouseY, partial);
    }
}
