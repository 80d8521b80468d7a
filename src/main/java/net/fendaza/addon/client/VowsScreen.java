/*
 * Screen for swearing a rule on one target, driven by a four-state mode: LIST picks a target,
 * KINDS picks a Vows.Kind, OPTIONS picks one of at most five available rules, and CONFIRM sends
 * it. m_7856_ adds only the buttons for the current mode, and each button handler updates target,
 * kind, pending, options or scroll and then calls m_232761_ so the widgets are rebuilt for the new
 * state. m_88315_ draws the panel and per-mode text, lets super draw the buttons, then paints rule
 * text over the blank option buttons. Both methods share one chain of layout helpers, and
 * ClientVows.chosen is read for counts and availability and written on confirm.
 */
package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.ChainAbilities;
import net.fendaza.addon.ClientVows;
import net.fendaza.addon.NenSkill;
import net.fendaza.addon.Vows;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketChooseVow;
import net.fendaza.entity.client.gui.HxhUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/**
 * Vows & Limitations, in steps: pick a skill/attack/Hatsu, then a class (Condition, Limitation,
 * Vow), then one of the rules for it, then confirm. A rule can never be removed once sworn.
 */
public class VowsScreen extends Screen {
    /**
     * Half the panel width; most rows span cx - 160 to cx + 160 inside it.
     */
    private static final int HALF_W = 172;
    private static final int MIN_PANEL_H = 276;
    private static final int MAX_PANEL_H = 420;
    private static final int TEXT_W = 304;
    /**
     * Pixel pitch of one target row; list buttons are 16 high, leaving a 1-pixel gap.
     */
    private static final int ROW_H = 17;
    /**
     * Caps the definition lines shown above the list, which also caps how far labelY pushes the
     * list down.
     */
    private static final int MAX_DEF_LINES = 6;
    /**
     * Height of an option button; with the 38-pixel pitch used in OPTIONS, buttons sit 2 pixels
     * apart.
     */
    private static final int OPT_H = 36;

    private enum Mode { LIST, KINDS, OPTIONS, CONFIRM }

    private Mode mode = Mode.LIST;
    /**
     * Target key picked in LIST; KINDS, OPTIONS and CONFIRM all read it, and it is cleared after
     * swearing.
     */
    private String target;
    private Vows.Kind kind;
    /**
     * Rule awaiting confirmation; set on entering CONFIRM and cleared by either confirm button.
     */
    private Vows.Rule pending;
    /**
     * Index of the first target row shown, clamped to 0..maxScroll() wherever it changes.
     */
    private int scroll;

    /**
     * Both lists are built on the first m_7856_ and then kept, so Hatsu targets reflect the
     * player's abilities at that moment.
     */
    private List<String> targets;
    private List<FormattedCharSequence> defLines;
    /**
     * Snapshot of available rules for the current target and kind, refreshed on entering OPTIONS
     * and on backing out of CONFIRM.
     */
    private List<Vows.Rule> options = List.of();

    public VowsScreen() {
        super(Component.m_237113_("Vows and Limitations"));
    }

    /**
     * Order is fixed: every NenSkill name, then form keys, attack ids, then each Hatsu id exposed
     * through ChainAbilities.extend and not already listed. Without a player or Combat no Hatsu
     * rows appear.
     */
    private static List<String> buildTargets() {
        List<String> out = new ArrayList<>();
        for (NenSkill s : NenSkill.values()) out.add(s.name());
        out.addAll(Vows.FORM_KEYS);
        out.addAll(Vows.ATTACK_IDS);
        Minecraft mc = Minecraft.m_91087_();
        Combat c = mc.f_91074_ != null ? Combat.get(mc.f_91074_) : null;
        if (c != null) for (String id : ChainAbilities.extend(new String[0], c))
            if (Vows.HATSU_IDS.contains(id) && !out.contains(id)) out.add(id);
        return out;
    }

    /**
     * Each gold label plus pale body is wrapped to TEXT_W pixels, so one definition may yield
     * several lines; defN shows at most six of them.
     */
    private List<FormattedCharSequence> buildDefLines() {
        String[][] defs = {
                {"Condition: ", "a small restriction. Weak boost."},
                {"Limitation: ", "a real handicap. Stronger boost."},
                {"Vow: ", "a contract with a severe penalty if broken. Strongest boost."},
                {"Equivalent Exchange: ", "power costs something. Rules stack and can never be removed."}
        };
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String[] d : defs) {
            MutableComponent line = Component.m_237113_(d[0])
                    .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xD4AF37)))
                    .m_7220_(Component.m_237113_(d[1])
                            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xE8E4D8))));
            out.addAll(f_96547_.m_92923_(line, TEXT_W));
        }
        return out;
    }

    /**
     * Screen height minus 16, clamped into 276..420: a 300-pixel screen gives 284, a 600-pixel one
     * 420, and a 200-pixel one still 276.
     */
    private int panelH() {
        return Math.max(MIN_PANEL_H, Math.min(f_96544_ - 16, MAX_PANEL_H));
    }

    private int top() {
        // Centres the panel with an 8-pixel nudge but never above y 12; height 300 gives 150 - 142
        // + 8 = 16.
        return Math.max(12, f_96544_ / 2 - panelH() / 2 + 8);
    }

    private int defN() {
        return defLines == null ? 0 : Math.min(MAX_DEF_LINES, defLines.size());
    }

    private int labelY() {
        // Offset below top: 14 to the definitions box, 10 per line, 8 of box padding and 6 of gap;
        // six lines give 88, so listY is 100.
        return 14 + 10 * defN() + 8 + 6;
    }

    private int listY() {
        return labelY() + 12;
    }

    private int visibleRows() {
        // Rows fit between listY and the buttons 50 pixels above the panel end, at least 3; panel
        // 276 with listY 100 gives 126 / 17 = 7 rows.
        return Math.max(3, (panelH() - 44 - 6 - listY()) / ROW_H);
    }

    private int maxScroll() {
        // Rows left below the window; 20 targets with 7 visible rows allow scroll 0..13.
        return Math.max(0, targets.size() - visibleRows());
    }

    @Override
    protected void m_7856_() {
        if (targets == null) targets = buildTargets();
        if (defLines == null) defLines = buildDefLines();
        int cx = f_96543_ / 2;
        int top = top();
        // Baseline y for the bottom navigation buttons, shared by every mode.
        int by = top + panelH() - 44;
        int rows = visibleRows();
        int listY = listY();

        switch (mode) {
            case LIST -> {
                // Re-clamped here because a resize can change visibleRows and shrink maxScroll.
                scroll = Math.max(0, Math.min(scroll, maxScroll()));
                // Stops at whichever ends first, the visible rows or the list.
                for (int i = 0; i < rows && scroll + i < targets.size(); i++) {
                    String t = targets.get(scroll + i);
                    m_142416_(HxhUi.button(cx - 160, top + listY + i * ROW_H, 290, 16,
                            rowLabel(t), b -> {
                                target = t;
                                mode = Mode.KINDS;
                                m_232761_();
                            }, false));
                }
                HxhUi.HxhButton up = HxhUi.button(cx + HALF_W - 38, top + listY, 26, 16, "^", b -> {
                    scroll = Math.max(0, scroll - 1);
                    m_232761_();
                }, false);
                // The arrows sit at the first and last visible rows, and f_93623_ is false at the
                // matching end of the list.
                up.f_93623_ = scroll > 0;
                m_142416_(up);
                HxhUi.HxhButton down = HxhUi.button(cx + HALF_W - 38, top + listY + (rows - 1) * ROW_H, 26, 16, "v", b -> {
                    scroll = Math.min(maxScroll(), scroll + 1);
                    m_232761_();
                }, false);
                down.f_93623_ = scroll < maxScroll();
                m_142416_(down);
                // These open other screens instead of changing mode.
                m_142416_(HxhUi.button(cx - 160, by, 80, 20, "< Page 1",
                        b -> Minecraft.m_91087_().m_91152_(new NenSkillsScreen()), false));
                m_142416_(HxhUi.button(cx - 40, by, 80, 20, "Close", b -> m_7379_(), true));
                m_142416_(HxhUi.button(cx + 44, by, 116, 20, "Page 3: Active >",
                        b -> Minecraft.m_91087_().m_91152_(new ActiveVowsScreen()), false));
            }
            case KINDS -> {
                int y = top + 60;
                for (Vows.Kind k : Vows.Kind.values()) {
                    // Counts only rules still swearable; a kind with none gets a button with
                    // f_93623_ false showing 0 left.
                    List<Vows.Rule> avail = available(target, k);
                    String hint = switch (k) {
                        case CONDITION -> "small restriction, weak boost";
                        case LIMITATION -> "real handicap, better boost";
                        case VOW -> "severe penalty, the strongest boost";
                    };
                    HxhUi.HxhButton kb = HxhUi.button(cx - 160, y, 320, 30,
                            k.label + "  -  " + hint + "  (" + avail.size() + " left)", b -> {
                                kind = k;
                                // options is recomputed at click time rather than reusing avail
                                // from layout.
                                options = available(target, k);
                                mode = Mode.OPTIONS;
                                m_232761_();
                            }, k == Vows.Kind.VOW);
                    kb.f_93623_ = !avail.isEmpty();
                    m_142416_(kb);
                    y += 36;
                }
                m_142416_(HxhUi.button(cx - 160, by, 80, 20, "< Back", b -> {
                    mode = Mode.LIST;
                    m_232761_();
                }, false));
                m_142416_(HxhUi.button(cx - 40, by, 80, 20, "Close", b -> m_7379_(), true));
            }
            case OPTIONS -> {
                // Only the first five rules get buttons; their labels are blank because m_88315_
                // draws the text on top after super.
                for (int i = 0; i < options.size() && i < 5; i++) {
                    Vows.Rule r = options.get(i);
                    m_142416_(HxhUi.button(cx - 160, top + 22 + i * 38, 320, OPT_H, "", b -> {
                        pending = r;
                        mode = Mode.CONFIRM;
                        m_232761_();
                    }, false));
                }
                m_142416_(HxhUi.button(cx - 160, by, 80, 20, "< Back", b -> {
                    mode = Mode.KINDS;
                    m_232761_();
                }, false));
                m_142416_(HxhUi.button(cx - 40, by, 80, 20, "Close", b -> m_7379_(), true));
            }
            case CONFIRM -> {
                m_142416_(HxhUi.button(cx - 160, top + 196, 156, 24, "Yes, I swear it", b -> {
                    if (pending != null) {
                        // The server is told first, then ClientVows.chosen is updated here so
                        // counts and availability change at once.
                        AddonNetwork.sendToServer(new PacketChooseVow(pending.id()));
                        // A stronger prayer rule replaces the weaker one already sworn.
                        String weaker = Vows.weakerPrayer(pending.id());
                        if (weaker != null) ClientVows.chosen.remove(weaker);
                        ClientVows.chosen.add(pending.id());
                    }
                    // Swearing returns to LIST with the selection cleared; scroll is kept.
                    pending = null;
                    target = null;
                    mode = Mode.LIST;
                    m_232761_();
                }, true));
                m_142416_(HxhUi.button(cx + 4, top + 196, 156, 24, "No", b -> {
                    pending = null;
                    mode = Mode.OPTIONS;
                    // Recomputed so OPTIONS shows the same filtered set as when it was entered.
                    options = available(target, kind);
                    m_232761_();
                }, false));
            }
        }
    }

    private static List<Vows.Rule> available(String target, Vows.Kind kind) {
        List<Vows.Rule> out = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        Combat c = mc.f_91074_ != null ? Combat.get(mc.f_91074_) : null;
        // A rule is kept only if it is not sworn yet, conflicts with nothing in ClientVows.chosen
        // and passes Vows.canSwear; c is null when there is no player and is passed as such.
        for (Vows.Rule r : Vows.rulesFor(target, kind))
            if (!ClientVows.chosen.contains(r.id())
                    && !Vows.conflicts(r.id(), ClientVows.chosen)
                    && Vows.canSwear(c, r.id()))
                out.add(r);
        return out;
    }

    private static String rowLabel(String t) {
        // Skills, forms and attacks use their label as is; anything else gets a Hatsu prefix, and
        // counts render like [1C  0L  2V].
        String name = Vows.isSkill(t) || Vows.isForm(t) || Vows.isAttack(t)
                ? Vows.label(t) : "Hatsu: " + Vows.label(t);
        return name + "   [" + ClientVows.count(t, Vows.Kind.CONDITION) + "C  "
                + ClientVows.count(t, Vows.Kind.LIMITATION) + "L  "
                + ClientVows.count(t, Vows.Kind.VOW) + "V]";
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // In LIST the wheel moves one row per event, down for negative delta; the event is
        // consumed even at an end whenever the list can scroll, and other modes fall back to
        // super.
        if (mode == Mode.LIST && maxScroll() > 0) {
            int next = Math.max(0, Math.min(maxScroll(), scroll + (delta < 0 ? 1 : -1)));
            if (next != scroll) {
                scroll = next;
                // Widgets are rebuilt only when scroll actually changed.
                m_232761_();
            }
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        HxhUi.backdrop(g, f_96543_, f_96544_);
        int cx = f_96543_ / 2;
        int top = top();
        // The panel starts 8 pixels above top, matching the 8 added when top() centres it.
        HxhUi.panel(g, cx - HALF_W, top - 8, HALF_W * 2, panelH());

        switch (mode) {
            case LIST -> {
                HxhUi.title(g, f_96547_, "VOWS & LIMITATIONS", cx, top);
                int defN = defN();
                // Box height matches labelY: 10 per shown line plus 8.
                HxhUi.inset(g, cx - 160, top + 14, 320, 10 * defN + 8);
                for (int i = 0; i < defN; i++)
                    g.m_280649_(f_96547_, defLines.get(i), cx - 156, top + 19 + i * 10, 0xFFFFFFFF, false);

                g.m_280056_(f_96547_, "Pick a skill, attack or Hatsu to bind a rule to:",
                        cx - 160, top + labelY(), 0xFF9A968A, false);
                if (maxScroll() > 0) {
                    // Shows the visible range, e.g. scroll 0 with 7 rows of 20 targets gives 1-7 /
                    // 20, right-aligned to cx + 160.
                    String pos = (scroll + 1) + "-" + Math.min(targets.size(), scroll + visibleRows())
                            + " / " + targets.size();
                    g.m_280056_(f_96547_, pos, cx + 160 - f_96547_.m_92895_(pos), top + labelY(), 0xFF9A968A, false);
                }
            }
            case KINDS -> {
                HxhUi.title(g, f_96547_, "BIND: " + Vows.label(target).toUpperCase(Locale.ROOT), cx, top);
                int sworn = 0;
                // Total sworn on the target across all three kinds.
                for (Vows.Kind k : Vows.Kind.values()) sworn += ClientVows.count(target, k);
                HxhUi.subtitle(g, f_96547_, sworn == 0 ? "Nothing sworn on this yet."
                        : sworn + " rule(s) already sworn on this.", cx, top + 18);
                HxhUi.subtitle(g, f_96547_, "What do you want to add?", cx, top + 40);
            }
            case OPTIONS -> HxhUi.title(g, f_96547_,
                    kind.label.toUpperCase(Locale.ROOT) + "S: " + Vows.label(target).toUpperCase(Locale.ROOT), cx, top);
            case CONFIRM -> HxhUi.title(g, f_96547_, "ARE YOU SURE?", cx, top);
        }

        // Buttons are drawn here, so text drawn after this call lies on top of them.
        super.m_88315_(g, mouseX, mouseY, partial);

        if (mode == Mode.OPTIONS) {
            for (int i = 0; i < options.size() && i < 5; i++) {
                Vows.Rule r = options.get(i);
                int y = top + 22 + i * 38;
                // Rule text is wrapped to TEXT_W + 2 and cut to two lines; with the reward line at
                // y + 25 this fills the 36-pixel button.
                List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(r.text()), TEXT_W + 2);
                for (int l = 0; l < lines.size() && l < 2; l++)
                    g.m_280649_(f_96547_, lines.get(l), cx - 154, y + 5 + l * 10,
                            r.id().equals(Vows.EVERYTHING_VOW) ? 0xFFD2524C : 0xFFE8E4D8, false);
                g.m_280056_(f_96547_, "Reward: " + r.boostText(), cx - 154, y + 25, 0xFF4FBF7A, false);
            }
        } else if (mode == Mode.CONFIRM && pending != null) {
            // The inset runs from top + 18 to top + 190, just above the confirm buttons at top +
            // 196.
            HxhUi.inset(g, cx - 160, top + 18, 320, 172);
            int y = top + 26;
            g.m_280137_(f_96547_, pending.kind().label + " on " + Vows.label(pending.target()), cx, y, 0xFFD4AF37);
            y += 16;
            // Each wrap call's return value becomes the y for the next block, so blocks stack
            // without fixed offsets.
            y = HxhUi.wrap(g, f_96547_, "\"" + pending.text() + "\"", cx - 150, y, 300,
                    pending.id().equals(Vows.EVERYTHING_VOW) ? 0xFFD2524C : 0xFFE8E4D8);
            y += 6;
            g.m_280056_(f_96547_, "Reward: " + pending.boostText(), cx - 150, y, 0xFF4FBF7A, false);
            y += 16;
            y = HxhUi.wrap(g, f_96547_, "This can never be removed. Not by dying, not by choice.", cx - 150, y,
                    300, 0xFFD2524C);
            // The replacement notice appears only when pending has a weaker prayer rule and that
            // rule is already sworn.
            if (Vows.weakerPrayer(pending.id()) != null
                    && ClientVows.chosen.contains(Vows.weakerPrayer(pending.id()))) {
                y += 4;
                y = HxhUi.wrap(g, f_96547_, "Only one prayer rule can stand on an attack: this Vow replaces"
                        + " the prayer Condition you already swore.", cx - 150, y, 300, 0xFFD4AF37);
            }
            // LOCK rules get a lockout warning, with separate text for EN_RANGE_VOW; other
            // Vow-kind rules get the contract warning, and any other rule adds nothing.
            if (pending.enforce() == Vows.Enforce.LOCK) {
                y += 4;
                HxhUi.wrap(g, f_96547_, pending.id().equals(Vows.EN_RANGE_VOW)
                        ? "A lockout: your En will never reach further than 1 meter again."
                        : "A lockout: you will never be able to use it again. Nothing can undo it.",
                        cx - 150, y, 300, 0xFFD2524C);
            } else if (pending.kind() == Vows.Kind.VOW) {
                y += 4;
                HxhUi.wrap(g, f_96547_, "A Vow is a contract: if you break it, the penalty is carried out in full.",
                        cx - 150, y, 300, 0xFFD2524C);
            }
        }
    }
}
