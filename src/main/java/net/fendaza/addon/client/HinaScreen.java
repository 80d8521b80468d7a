/*
 * Shows a dialogue offering to clear the player's sworn vows, built from the entity id and
 * cooldown passed to the constructor plus the client-side vow list. The button setup and the draw
 * method both check the cooldown and whether anything is sworn. A Yes/No pair appears only when
 * asking is possible, otherwise a single Goodbye. Yes sends a packet carrying the entity id to the
 * server and closes the screen. The cooldown is final, so it never counts down while the screen is
 * open.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.ClientVows;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketHinaExorcise;
import net.fendaza.entity.client.gui.HxhUi;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Dialogue with Hina, who can remove all of the player's sworn Nen restrictions
 *  unless she is still resting or nothing is sworn. */
public class HinaScreen extends Screen {

    private static final int HALF_W = 160;   // panel spans centre ± HALF_W
    private static final int PANEL_H = 150;
    private final int hinaId;
    private final int cooldown;

    public HinaScreen(int hinaId, int cooldownTicks) {
        super(Component.m_237113_("Hina"));
        this.hinaId = hinaId;
        this.cooldown = cooldownTicks;
    }

    /** panel top: vertically centred, but at least 12 px from the screen edge */
    private int top() { return Math.max(12, f_96544_ / 2 - PANEL_H / 2); }

    private boolean nothingSworn() { return ClientVows.chosen.isEmpty(); }
    /**
     * Asking needs both no cooldown and at least one sworn entry; failing either shows only
     * Goodbye.
     */
    private boolean canAsk() { return cooldown <= 0 && !nothingSworn(); }

    private String line() {
        if (cooldown > 0) {
            // Rounds up, so 1300 ticks gives 1300 / 1200 = 1.08, shown as 2 minutes, and exactly
            // 1200 gives the singular "1 minute".
            int min = (int) Math.ceil(cooldown / 1200.0);   // 1200 ticks a minute
            return "I am still resting. I can help again in about " + min
                    + " minute" + (min == 1 ? "" : "s") + ".";
        }
        // The cooldown message wins over this one, because it is checked first.
        if (nothingSworn()) return "You have nothing sworn. There is nothing for me to lift.";
        return "Do you want me to remove your Nen restrictions? Every Condition, Limitation"
                + " and Vow you have sworn will be gone for good, and so will the power they"
                + " gave you. I will need an hour to recover afterwards.";
    }

    @Override
    protected void m_7856_() {
        int cx = f_96543_ / 2;
        // The button row sits 36 px above the panel bottom, at top + 114 for the 150 px panel.
        int by = top() + PANEL_H - 36;
        if (canAsk()) {
            // Yes at cx - 150 and No at cx + 10, each 140 wide, leave a 20 px gap centred on cx;
            // Goodbye at cx - 70 is centred alone.
            var yes = HxhUi.button(cx - 150, by, 140, 20, "Yes, remove them", b -> {
                AddonNetwork.sendToServer(new PacketHinaExorcise(hinaId));
                m_7379_();
            }, true);
            m_142416_(yes);
            m_142416_(HxhUi.button(cx + 10, by, 140, 20, "No", b -> m_7379_(), false));
        } else {
            m_142416_(HxhUi.button(cx - 70, by, 140, 20, "Goodbye", b -> m_7379_(), false));
        }
    }

    /**
     * Returning false keeps the game running while the dialogue is open.
     */
    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        HxhUi.backdrop(g, f_96543_, f_96544_);
        int cx = f_96543_ / 2;
        int top = top();
        // The panel starts 8 px above top() so the title drawn at top sits inside it, and the
        // height grows by the same 8.
        HxhUi.panel(g, cx - HALF_W, top - 8, HALF_W * 2, PANEL_H + 8);
        HxhUi.title(g, f_96547_, "HINA", cx, top);
        HxhUi.subtitle(g, f_96547_, "Nen Exorcist", cx, top + 14);
        // The text is inset 12 px on each side, giving a 296 px wrap width. It is red while
        // resting and grey otherwise.
        HxhUi.wrap(g, f_96547_, line(), cx - HALF_W + 12, top + 36, HALF_W * 2 - 24,
                cooldown > 0 ? 0xFFD2524C : 0xFF9A968A);
        // Called last, so the buttons are drawn over the panel and text.
        super.m_88315_(g, mouseX, mouseY, partial);
    }
}
