/*
 * Builds three buttons anchored to a vertically centred panel. Two of them send a service number
 * with the stored entity id to the server and close the screen, and the third only closes it.
 * Drawing puts down the backdrop, panel, titles and wrapped description before the superclass
 * draws the buttons.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketCookieService;
import net.fendaza.entity.client.gui.HxhUi;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Talking menu for Cookie, drawn with the mod's {@code HxhUi} helpers. The chosen service id is sent
 *  to the server ({@code PacketCookieService}). */
public class CookieScreen extends Screen {

    private final int cookieId;

    public CookieScreen(int cookieId) {
        super(Component.m_237113_("Cookie"));
        this.cookieId = cookieId;
    }

    private static final int HALF_W = 170;
    private static final int PANEL_H = 196;

    private int top() {
        // Centres the 196-px panel but keeps its top at y=12 or lower on screen; a height of 240
        // gives 120-98=22, while a height of 200 gives 2, so 12 is used.
        return Math.max(12, this.f_96544_ / 2 - PANEL_H / 2);
    }

    @Override
    protected void m_7856_() {
        int cx = this.f_96543_ / 2;
        // Buttons start 92 px above the panel bottom and step by 26, so the third one ends 20 px
        // above the panel's bottom edge.
        int by = top() + PANEL_H - 92;
        m_142416_(HxhUi.button(cx - 110, by, 220, 20, "Magical Spa Services", b -> pick(1), true));
        m_142416_(HxhUi.button(cx - 110, by + 26, 220, 20, "Piano Massage", b -> pick(2), true));
        m_142416_(HxhUi.button(cx - 110, by + 52, 220, 20, "Not now", b -> this.m_7379_(), false));
    }

    private void pick(int service) {
        AddonNetwork.sendToServer(new PacketCookieService(cookieId, service));
        this.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        HxhUi.backdrop(g, this.f_96543_, this.f_96544_);
        int cx = this.f_96543_ / 2;
        int top = top();
        HxhUi.panel(g, cx - HALF_W, top - 8, HALF_W * 2, PANEL_H + 8);
        HxhUi.title(g, this.f_96547_, "COOKIE", cx, top);
        HxhUi.subtitle(g, this.f_96547_, "Magical Esthetician", cx, top + 14);
        String text = "Welcome! What will it be today?  "
                + "Magical Spa Services: sit down while I groom your hair, and you glow with Spa Afterglow for "
                + "30 minutes (+10% damage and durability, +0.1% per Hatsu level).  "
                + "Piano Massage: lie down for a massage, and your aura recovers 25% faster for 30 minutes "
                + "(+0.1% per Hatsu level).";
        HxhUi.wrap(g, this.f_96547_, text, cx - HALF_W + 12, top + 34, HALF_W * 2 - 24, 0xFF9A968A);
        // Called last so the buttons draw over the panel and the text.
        super.m_88315_(g, mouseX, mouseY, partial);
    }
}
