/*
 * Holds one text message with an expiry tick and draws it 16 pixels below screen centre while Gyo
 * is on. set opens a 60-tick window from the current game time; clear ends it at once.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.ClientAddonState;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** Short centre-screen readout shown while Gyo is active; each message lasts 60 ticks. */
public final class GyoInfoHud {
    private GyoInfoHud() {}

    private static String text = "";
    private static long until;

    public static void set(String t) {
        Minecraft mc = Minecraft.m_91087_();
        text = t == null ? "" : t;
        // With no level loaded the expiry is 0.
        until = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() + 60;
    }

    public static void clear() {
        text = "";
        until = 0;
    }

    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_
                || !ClientAddonState.gyo) return;
        // The text stays visible up to and including the expiry tick.
        if (text.isEmpty() || mc.f_91073_.m_46467_() > until) return;
        g.m_280137_(mc.f_91062_, text, width / 2, height / 2 + 16, 0xFFFFFFFF);
    };
}
