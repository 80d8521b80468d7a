package net.fendaza.entity.client.gui;

import java.util.List;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.Affinity;
import net.fendaza.addon.HatsuCatalog;
import net.fendaza.addon.client.ClientProfile;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketSelectHatsu;
import net.fendaza.addon.network.PacketSelectNenType;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketRequestNenRoll;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The water divination screen. Before the Nen type is known it lets the player roll it (or pick it, when
 * allowed) and plays the reveal animation; once the type is known it shows that type and lets the player
 * choose one of the Hatsu belonging to it.
 */
public class WaterDivinationScreen extends Screen {

    private int px;
    private int py;
    private int pw;
    private int ph;

    private boolean seenRevealed;
    private boolean seenSelect;
    private int seenKit = -1;
    private int seenLevel = -1;

    private final boolean playReveal;   // first reveal of an unchosen type
    private boolean requested;          // waiting on the server's roll
    private boolean animating;          // currently sequencing the reveal
    private boolean animationDone;      // the reveal has finished (so we can build result buttons)
    private int animTick;
    // Ticks since the screen opened. Drives the idle animation.
    private int idleTick;
    private final long seed;

    private static final int CARD_MIN_H = 46;
    private static final int BUTTON_W = 70;

    public WaterDivinationScreen() {
        super(Component.m_237113_("Water Divination"));
        // Fixed at construction, so only a screen opened before the type was known plays the
        // reveal; reopening afterwards goes straight to the result.
        this.playReveal = !ClientProfile.revealed;
        Minecraft mc = Minecraft.m_91087_();
        // The seed comes from the player's UUID halves, so the same player always gets the same
        // animation variant and captions. Without a player it is 0.
        this.seed = (mc.f_91074_ == null) ? 0L
                : (mc.f_91074_.m_20148_().getLeastSignificantBits() ^ mc.f_91074_.m_20148_().getMostSignificantBits());
    }

    /** The result panel is up (not the idle stage). */
    private boolean showResult() {
        // The result panel waits for the reveal when one is due: a screen opened before the type
        // was known shows the idle stage until the animation finishes or is skipped, even though
        // the type is already revealed.
        return ClientProfile.revealed && !animating && (!playReveal || animationDone);
    }

    private Combat combat() {
        Minecraft mc = Minecraft.m_91087_();
        return (mc.f_91074_ == null) ? null : Combat.get(mc.f_91074_);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.pw = Math.min(600, this.f_96543_ - 20);
        // On the result page leave room for the full option list so the cards are never clipped off the
        // bottom. The idle stage is shorter, so keep its fixed height.
        this.ph = Math.min(460, this.f_96544_ - 20);
        if (showResult()) {
            Combat rc = combat();
            if (rc != null) {
                // The sum mirrors the result page layout: options start at optionsTopFor, each
                // card is cardH plus a 6 px gap, then 56 px for the note and Close button plus 8
                // px margin. It must track the drawing code in m_88315_ or the last card overlaps
                // the note.
                int need = optionsTopFor(rc.getNenType()) + 56 + 8;  // top offset + note + close-button space
                for (HatsuCatalog.Option o : HatsuCatalog.forType(rc.getNenType())) {
                    need += cardH(o) + 6;
                }
                // The panel may grow past 460 to fit the list, but never past the screen height
                // minus 20, so on a short window the cards can still run under the note.
                this.ph = Math.min(this.f_96544_ - 20, Math.max(this.ph, need));
            }
        }
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;

        Combat c = combat();
        // Snapshot of the state this layout was built from; m_86600_ compares against it and
        // rebuilds when any of these change.
        this.seenRevealed = ClientProfile.revealed;
        this.seenSelect = ClientProfile.canSelectType;
        this.seenKit = (c != null) ? c.getCurrentKit() : -1;
        this.seenLevel = (c != null) ? c.getHatsuLevel() : -1;

        int bx = this.px + 16;
        int bw = this.pw - 32;
        int closeY = this.py + this.ph - 32;
        // During the reveal there is one button: "Skip" to jump to the result.
        if (animating) {
            this.m_142416_(HxhUi.button(bx, closeY - 28, bw, 22, "Skip",
                    b -> finishAnimation(), false));
        // Not revealed yet and allowed to choose: pick any of the six Nen types. One choice only.
        } else if (!ClientProfile.revealed && ClientProfile.canSelectType) {
            if (!requested) {
                int gap = 6;
                int cw = (bw - gap * 2) / 3;
                int top = closeY - 28 - 44 - gap;  // leave room for the prompt above the first row
                for (int i = 0; i < 6; i++) {
                    int type = i + 1;
                    int bxi = bx + (i % 3) * (cw + gap);
                    int byi = top + (i / 3) * (22 + gap);
                    this.m_142416_(HxhUi.button(bxi, byi, cw, 22, Affinity.name(type),
                            b -> {
                                // Setting requested before rebuilding removes the type buttons at
                                // once, so a second click cannot send a second choice while the
                                // server's answer is pending.
                                requested = true;
                                AddonNetwork.sendToServer(new PacketSelectNenType(type));
                                m_232761_();
                            }, true));
                }
            }
        // Not revealed yet: ask the server to roll the type. The reveal animation plays when the answer
        // comes back; the button goes away once the request is sent.
        } else if (!ClientProfile.revealed) {
            if (!requested) {
                this.m_142416_(HxhUi.button(bx, closeY - 28, bw, 22,
                        "Send my aura into the water",
                        b -> {
                            requested = true;
                            ModMessages.sendToServer(new PacketRequestNenRoll());
                            m_232761_();
                        }, true));
            }
        } else if (c != null) {
            List<HatsuCatalog.Option> options = HatsuCatalog.forType(c.getNenType());
            int y = optionsTop();
            for (HatsuCatalog.Option o : options) {
                boolean current = c.getCurrentKit() == o.kit();
                boolean levelOk = c.getHatsuLevel() >= HatsuCatalog.MIN_LEVEL;
                String label = current ? "Chosen" : "Choose";
                // Disabled until level 10, and for the Hatsu already chosen.
                HxhUi.HxhButton btn = HxhUi.button(this.px + this.pw - 16 - BUTTON_W - 8,
                        y + (cardH(o) - 20) / 2, BUTTON_W, 20, label,
                        b -> AddonNetwork.sendToServer(new PacketSelectHatsu(o.kit())),
                        !current && levelOk);
                // Activation is set directly as well as through the factory argument, so the
                // button is inert below level 10 and on the Hatsu already chosen.
                btn.f_93623_ = levelOk && !current;
                this.m_142416_(btn);
                y += cardH(o) + 6;
            }
        }

        this.m_142416_(HxhUi.button(bx, closeY, bw, 20, "Close", b -> this.m_7379_(), false));
    }

    /** Height of the type-header card: a label row plus the wrapped, per-type flavour blurb. */
    private int headerH() {
        Combat c = combat();
        int type = (c != null) ? c.getNenType() : 0;
        return 22 + HxhUi.wrapHeight(f_96547_, Affinity.describe(type), pw - 52) + 8;
    }

    /** Where the per-Hatsu option cards begin on the result page (below the header card). */
    private int optionsTop() {
        return py + 40 + headerH() + 8;
    }

    /** Where the option cards begin for a given type, relative to the panel top. */
    private int optionsTopFor(int type) {
        // Panel-relative twin of optionsTop: 62 is 40 (header top) + 22 (header label row), then
        // the blurb, the header's 8 px bottom padding and the 8 px gap. Any change to headerH or
        // optionsTop has to be repeated here.
        return 62 + HxhUi.wrapHeight(f_96547_, Affinity.describe(type), this.pw - 52) + 8 + 8;
    }

    /** Height of one Hatsu option card, sized to its wrapped blurb. */
    private int cardH(HatsuCatalog.Option o) {
        // The blurb width leaves room for the card padding, the Choose button and its margin; it
        // must match textW in m_88315_ so the measured height equals the drawn height.
        int textW = this.pw - 32 - 10 - BUTTON_W - 24;
        // Rows: 6 top padding, 13 for the name, 12 for the owner line, the wrapped blurb, 8 bottom
        // padding, never less than CARD_MIN_H so the button still fits.
        return Math.max(CARD_MIN_H, 6 + 13 + 12 + HxhUi.wrapHeight(f_96547_, o.blurb(), textW) + 8);
    }

    /** Jump to the resolved result. */
    private void finishAnimation() {
        // Captured before animationDone is set, so a second call (Skip after the timer, or the
        // reverse) does not start the pop-up again.
        boolean wasReveal = this.playReveal && !this.animationDone;
        this.animating = false;
        this.animationDone = true;
        // Big pop-up of the revealed Nen type, only for an actual first reveal.
        Combat c = combat();
        if (wasReveal && c != null && c.getNenType() >= 1) {
            this.popupType = c.getNenType();
            this.popupTick = 0;
        }
        // Rebuild so the result buttons get created now that the result panel is showing.
        this.m_232761_();
    }

    // --- Big reveal pop-up -------------------------------------------------------------------
    private int popupTick = -1;
    private static final int POPUP_TICKS = 120;   // how long the pop-up lasts
    private int popupType;

    private boolean popupActive() {
        return popupTick >= 0 && popupTick < POPUP_TICKS;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Any click dismisses the pop-up early so it never blocks the controls.
        if (popupActive()) {
            // Jumping to POPUP_TICKS ends the pop-up rather than resetting it; the click is
            // consumed and does not reach the buttons beneath.
            popupTick = POPUP_TICKS;
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    private void renderPopup(GuiGraphics g, float partialTick) {
        float t = popupTick + partialTick;
        // Fade-in over 8 ticks and fade-out over the last 14; alpha is the smaller of the two,
        // e.g. at t = 4 it is 0.5 and at t = 113 it is 0.5.
        float in = Math.min(1f, t / 8f);
        float out = Math.min(1f, (POPUP_TICKS - t) / 14f);
        float a = Math.max(0f, Math.min(in, out));
        int alpha = (int) (255 * a);
        // Nearly transparent frames are skipped entirely.
        if (alpha < 4) return;

        int color = typeColor(popupType);
        String label = "Your Nen type";
        String name = Affinity.name(popupType);
        float scale = 2.6f;
        int boxW = Math.max(f_96547_.m_92895_(label), Math.round(f_96547_.m_92895_(name) * scale)) + 60;
        int boxH = 24 + Math.round(8 * scale) + 22;
        int bx = (this.f_96543_ - boxW) / 2;
        int by = (this.f_96544_ - boxH) / 2;
        // Background alpha is capped at 232 so the panel stays slightly see-through even at full
        // fade.
        int bg = (Math.min(alpha, 232) << 24) | 0x0A0D12;
        g.m_280168_().m_85836_();
        // Pushed forward on z so the pop-up draws over the widgets rendered by super.
        g.m_280168_().m_252880_(0, 0, 400);
        g.m_280509_(bx - 1, by - 1, bx + boxW + 1, by + boxH + 1, (alpha << 24) | 0xD4AF37);
        g.m_280509_(bx, by, bx + boxW, by + boxH, bg);
        g.m_280137_(f_96547_, label, this.f_96543_ / 2, by + 10, (alpha << 24) | 0xC8C4B8);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(this.f_96543_ / 2f, by + 24, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280137_(f_96547_, name, 0, 0, (alpha << 24) | (color & 0xFFFFFF));
        g.m_280168_().m_85849_();
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        idleTick++;
        // The counter stops at POPUP_TICKS; -1 means no pop-up was ever started.
        if (popupTick >= 0 && popupTick < POPUP_TICKS) popupTick++;

        Combat c = combat();

        // Start the reveal once the server's first draw arrives.
        if (this.playReveal && ClientProfile.revealed && !this.animating && !this.animationDone) {
            // Without a known type there is nothing to animate, so go straight to the result.
            if (c == null || c.getNenType() < 1) {
                this.animationDone = true;
            } else {
                this.animating = true;
            }
            this.animTick = 0;
            // Rebuild so the Skip button, or the result buttons, replace the idle controls.
            this.m_232761_();
        }

        if (this.animating) {
            this.animTick++;
            // Play the reveal's sounds for this tick.
            DivinationAnimation.sounds(c != null ? c.getNenType() : 0, this.seed, this.animTick);
            // The reveal lasts 150 ticks unless skipped.
            if (this.animTick >= DivinationAnimation.DURATION) finishAnimation();
            // While animating, state changes are not checked; finishAnimation rebuilds afterwards
            // anyway.
            return;
        }

        // Catch any state change that moves a button (Hatsu chosen, level up) and rebuild so it is live.
        int kit = (c != null) ? c.getCurrentKit() : -1;
        int level = (c != null) ? c.getHatsuLevel() : -1;
        if (ClientProfile.revealed != this.seenRevealed || ClientProfile.canSelectType != this.seenSelect
                || kit != this.seenKit || level != this.seenLevel) {
            this.m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        HxhUi.backdrop(g, this.f_96543_, this.f_96544_);
        HxhUi.panel(g, this.px, this.py, this.pw, this.ph);
        int cx = this.px + this.pw / 2;

        HxhUi.title(g, this.f_96547_, "WATER DIVINATION", cx, this.py + 14);
        Combat c = combat();

        if (!showResult()) {
            // The idle stage -- or the reveal sequence playing on it.
            HxhUi.subtitle(g, this.f_96547_, "A glass of water, and a leaf", cx, this.py + 28);

            // The divination stage: an inset on the upper panel.
            int insetY = this.py + 44;
            // 44 is the space above the inset and 74 the band for the buttons and Close.
            int insetH = this.ph - 44 - 74;   // leave a band below for the buttons
            HxhUi.inset(g, this.px + 16, insetY, this.pw - 32, insetH);

            // Scale the drawing to the inset, within a floor so it stays readable and a ceiling so it
            // never blows up.
            float byHeight = (insetH - 12) / (float) DivinationAnimation.TOTAL_H;
            float byWidth = (this.pw - 32) * 0.46f / DivinationAnimation.TOTAL_W;
            // Clamped to 0.8..3.2; the drawing is taken as about 96 wide by 88 tall and may use up
            // to 46% of the inset width.
            float scale = Math.max(0.8f, Math.min(3.2f, Math.min(byHeight, byWidth)));

            // The drawing sits on the left; the text column gets what remains on the right.
            int gx = this.px + 16 + Math.round(DivinationAnimation.SIDE_PAD * scale) + 10;
            int gy = insetY + 6 + Math.round(DivinationAnimation.THREAD_H * scale);
            int tx = gx + Math.round(72 * scale) + 18;
            int tw = (this.px + this.pw - 28) - tx;
            int y = insetY + 14;

            if (animating) {
                // The reveal animation, drawn at the same spot as the idle stage so it doesn't jump.
                int type = (c != null) ? c.getNenType() : 0;
                float t = animTick + partialTick;
                DivinationAnimation.render(g, type, this.seed, t, gx, gy, scale);
                String line = DivinationAnimation.caption(type, this.seed, t);
                HxhUi.wrap(g, this.f_96547_, line, tx, y, tw, typeColor(type));
            } else {
                DivinationAnimation.renderIdle(g, idleTick + partialTick, gx, gy, scale);

                if (requested) {
                    HxhUi.wrap(g, this.f_96547_, "Your aura reaches for the water...", tx, y, tw, 0xFF9A9688);
                } else if (ClientProfile.canSelectType) {
                    y = HxhUi.wrap(g, this.f_96547_,
                            "Hold the glass and send a thin thread of aura into the water. This time the leaf will answer to your will: choose the kind of Nen you want.",
                            tx, y, tw, HxhUi.TEXT);
                    y += 6;
                    HxhUi.wrap(g, this.f_96547_,
                            "You can only choose once. What you pick is permanent.",
                            tx, y, tw, HxhUi.GOLD);
                } else {
                    y = HxhUi.wrap(g, this.f_96547_,
                            "Hold the glass and send a thin thread of aura into the water. The leaf will answer, and show you what kind of Nen you were born with.",
                            tx, y, tw, HxhUi.TEXT);
                    y += 6;
                    HxhUi.wrap(g, this.f_96547_,
                            "This can only be done once. What it shows you is permanent.",
                            tx, y, tw, HxhUi.GOLD);
                }
            }
        } else if (c != null) {
            // --- Result: type header + the selectable Hatsu list ---
            int type = c.getNenType();
            int color = typeColor(type);
            HxhUi.subtitle(g, this.f_96547_, "Your Nen type is shown", cx, this.py + 28);

            // Type-header card: the type name in its colour with the per-type flavour beneath (from Affinity).
            int headH = headerH();
            HxhUi.inset(g, this.px + 16, this.py + 40, this.pw - 32, headH);
            g.m_280056_(this.f_96547_, Affinity.name(type), this.px + 16 + 10, this.py + 40 + 8, color, false);
            HxhUi.wrap(g, this.f_96547_, Affinity.describe(type),
                    this.px + 16 + 10, this.py + 40 + 8 + 10 + 4, this.pw - 52, 0xFF9A9688);

            List<HatsuCatalog.Option> options = HatsuCatalog.forType(type);
            int y = optionsTop();
            for (HatsuCatalog.Option o : options) {
                boolean current = c.getCurrentKit() == o.kit();
                int ch = cardH(o);
                HxhUi.inset(g, this.px + 16, y, this.pw - 32, ch);
                if (current) {
                    HxhUi.frame(g, this.px + 16, y, this.pw - 32, ch, HxhUi.GOLD);
                }
                g.m_280056_(this.f_96547_, o.name(), this.px + 16 + 10, y + 6, HxhUi.GOLD, false);
                g.m_280056_(this.f_96547_, "by " + o.owner(), this.px + 16 + 10, y + 18, 0xFF9A9688, false);
                int textW = this.pw - 32 - 10 - BUTTON_W - 24;
                HxhUi.wrap(g, this.f_96547_, o.blurb(),
                        this.px + 16 + 10, y + 6 + 13 + 12, textW, HxhUi.TEXT);
                y += ch + 6;
            }

            String note;
            int noteColor;
            if (c.getHatsuLevel() < HatsuCatalog.MIN_LEVEL) {
                note = "You can choose your Hatsu at level 10. You are level " + c.getHatsuLevel() + ".";
                noteColor = HxhUi.RED;
            } else if (c.getCurrentKit() > 1) {
                note = "You can change your Hatsu again once your level has risen by 5 since you last chose.";
                noteColor = 0xFF9A9688;
            } else {
                note = "Choose your Hatsu. Only the ones that belong to your type are shown.";
                noteColor = HxhUi.GREEN;
            }
            HxhUi.wrap(g, this.f_96547_, note, this.px + 20, this.py + this.ph - 32 - 24,
                    this.pw - 40, noteColor);
        }

        // Widgets are drawn after the panel so buttons sit above it, and the pop-up last so it
        // covers everything.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (popupActive()) renderPopup(g, partialTick);
    }

    /** A stylised water glass with the leaf held on the surface. {@code (x, y)} is its top-left. */
    private void glass(GuiGraphics g, int x, int y) {
        int w = 48;
        int h = 64;
        HxhUi.frame(g, x, y, w, h, 0xFFB8D8E8);                       // rim of the glass
        g.m_280509_(x + 1, y + 16, x + w - 1, y + h - 1, 0xC03C7FB0); // the water inside
        g.m_280509_(x + 1, y + 16, x + w - 1, y + 18, 0xFF7FC0E8);    // the surface
        // The leaf, lying flat on the surface.
        g.m_280509_(x + 12, y + 12, x + 34, y + 20, 0xFF3F9A4A);
        g.m_280509_(x + 14, y + 10, x + 30, y + 12, 0xFF3F9A4A);
        g.m_280509_(x + 10, y + 15, x + 36, y + 16, 0xFF2E7A38);      // the leaf's stem
        // The foot of the glass.
        g.m_280509_(x + 8, y + h, x + w - 8, y + h + 3, 0xFFB8D8E8);
    }

    /** Nen type colour, by type id. */
    private static int typeColor(int type) {
        return switch (type) {
            case 1 -> 0xFF55FF55;
            case 2 -> 0xFFFFD700;
            case 3 -> 0xFF55FFFF;
            case 4 -> 0xFFA020F0;
            case 5 -> 0xFFFF8C00;
            case 6 -> 0xFFFF4444;
            default -> 0xFFFFFFFF;
        };
    }

    // The game keeps running while this screen is open.
    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
