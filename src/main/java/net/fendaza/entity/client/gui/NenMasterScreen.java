/*
 * Shows Kite's dialogue as a centred panel whose text and buttons depend on two states: whether
 * the local player has Nen unlocked, and the confirming flag. Init lays out the button pair for
 * the current state. The offer and back buttons flip confirming and rebuild the widgets, so init
 * runs again and builds the other pair. Render reuses the panel bounds set in init and draws the
 * text top-down, feeding the y returned by each wrap into the next one.
 */
package net.fendaza.entity.client.gui;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.Talent;
import net.fendaza.addon.client.ClientProfile;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketKiteAction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Kite's dialogue: offers to force the player's aura nodes open, or the
 * Nen lessons once the player is awakened.
 */
public class NenMasterScreen extends Screen {

    /**
     * Passed unchanged into the action packet; the no-argument constructor sets it to -1.
     */
    private final int kiteId;
    /**
     * False shows the offer and true the final confirmation; only the buttons change it, and a new
     * screen starts at false.
     */
    private boolean confirming;

    /**
     * Panel bounds are set in init and read by render.
     */
    private int px, py, pw, ph;

    public NenMasterScreen() {
        this(-1);
    }

    public NenMasterScreen(int kiteId) {
        super(Component.m_237113_("Kite"));
        this.kiteId = kiteId;
    }

    /** Read whether nodes are already open locally. */
    private static boolean awakened() {
        // Returns false when there is no client player, so the screen then shows the unawakened
        // offer.
        Minecraft mc = Minecraft.m_91087_();
        Combat c = mc.f_91074_ == null ? null : Combat.get(mc.f_91074_);
        return c != null && c.hasNenUnlocked();
    }

    @Override
    protected void m_7856_() {          // init
        super.m_7856_();
        // Caps the panel at 380 by 240 and keeps a 10 px margin on smaller windows; for example, a
        // 300-wide window gives pw 280 and px 10.
        this.pw = Math.min(380, this.f_96543_ - 20);
        this.ph = Math.min(240, this.f_96544_ - 20);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;

        // The two buttons split the panel width minus 48 px of padding, with an 8 px gap between
        // them. With pw 380, bw is 332 and half is 162, so the second button starts 170 px right
        // of the first. by leaves 22 px below the 22-high row.
        int bx = this.px + 24;
        int bw = this.pw - 48;
        int half = (bw - 8) / 2;
        int by = this.py + this.ph - 44;

        // The buttons follow the state at the last init, while render rechecks awakened every
        // frame.
        if (!awakened()) {
            if (!this.confirming) {
                this.m_142416_(HxhUi.button(bx, by, half, 22, "Open my aura nodes", b -> {
                    this.confirming = true;
                    m_232761_();
                }, true));
                this.m_142416_(HxhUi.button(bx + half + 8, by, half, 22, "Not yet", b -> m_7379_(), false));
            } else {
                this.m_142416_(HxhUi.button(bx, by, half, 22, "I am ready", b -> {
                    // Only this button sends anything, and the screen closes right after sending.
                    AddonNetwork.sendToServer(new PacketKiteAction(this.kiteId));
                    m_7379_();
                }, true));
                this.m_142416_(HxhUi.button(bx + half + 8, by, half, 22, "Wait", b -> {
                    this.confirming = false;
                    m_232761_();
                }, false));
            }
        } else {
            // already awakened: offer the Nen lessons.
            this.m_142416_(HxhUi.button(bx, by, half, 22, "Teach me about Nen", b -> {
                // Hands this screen to the tutorial screen it opens.
                Minecraft.m_91087_().m_91152_(new NenTutorialScreen(this));
            }, true));
            this.m_142416_(HxhUi.button(bx + half + 8, by, half, 22, "Goodbye", b -> m_7379_(), false));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        HxhUi.backdrop(g, this.f_96543_, this.f_96544_);
        HxhUi.panel(g, this.px, this.py, this.pw, this.ph);

        int cx = this.px + this.pw / 2;
        HxhUi.title(g, this.f_96547_, "KITE", cx, this.py + 14);
        HxhUi.subtitle(g, this.f_96547_, "Nen Master", cx, this.py + 28);

        int ix = this.px + 16;
        int iy = this.py + 44;
        int iw = this.pw - 32;
        // The inset runs from 44 px below the top to 56 px above the bottom, leaving 12 px before
        // the button row at ph - 44.
        int ih = this.ph - 44 - 56;
        HxhUi.inset(g, ix, iy, iw, ih);
        int tx = ix + 10;
        int tw = iw - 20;
        int y = iy + 10;

        Talent talent = ClientProfile.talent();
        boolean awake = awakened();

        if (!this.confirming) {
            String line = awake
                    ? "Kite looks at you for a moment, and nods."
                    : "Kite studies you in silence. You feel like he can see straight through you.";
            y = HxhUi.wrap(g, this.f_96547_, line, tx, y, tw, HxhUi.TEXT_DIM);
            // After the opening line, the awake branch adds 6, the talent line and 14, and the
            // other branch adds 6 and 8. Either way, the rule at y - 6 sits 8 px below the text
            // above it.
            y += 6;
            if (awake) {
                // The talent's own line is quoted and drawn in the talent's colour.
                y = HxhUi.wrap(g, this.f_96547_, "\"" + talent.kiteLine + "\"", tx, y, tw, talent.color);
                y += 14;
            } else {
                y += 8;
            }

            HxhUi.rule(g, tx, y - 6, tw);
            if (awake) {
                y = HxhUi.wrap(g, this.f_96547_,
                        "Your nodes are open. Craft a Water Divination glass, place it down, fill it from a water "
                        + "bucket and float a leaf on it, and it will show you what kind of Nen you have.",
                        tx, y, tw, HxhUi.TEXT);
                y += 4;
                HxhUi.wrap(g, this.f_96547_,
                        "If you want to understand what you are doing with it, ask. I will teach you everything I can.",
                        tx, y, tw, HxhUi.TEXT);
            } else {
                y = HxhUi.wrap(g, this.f_96547_,
                        "Your aura is sealed. It would open on its own in time, but I can force the nodes open now.",
                        tx, y, tw, HxhUi.TEXT);
                y += 4;
                HxhUi.wrap(g, this.f_96547_,
                        "It is not gentle, and you will not be able to move while it happens. "
                        + "Once they are open they stay open. Shall I?",
                        tx, y, tw, HxhUi.TEXT);
            }
        } else {
            // The confirmation step draws no rule and no talent line.
            y = HxhUi.wrap(g, this.f_96547_,
                    "\"Stand still, and face away from me. Do not fight it. "
                    + "When my hand is on your back, your aura will surge out of you.\"",
                    tx, y, tw, HxhUi.TEXT);
            y += 8;
            HxhUi.wrap(g, this.f_96547_,
                    "You will be held in place for about five seconds, and you cannot be hurt while it lasts.",
                    tx, y, tw, HxhUi.GOLD);
        }

        // Called last so the buttons are drawn over the panel and text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {          // isPauseScreen
        // Returning false keeps the game running behind the dialogue.
        return false;
    }
}
