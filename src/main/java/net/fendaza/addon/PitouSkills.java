package net.fendaza.addon;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only one of Pitou's companions is out at a time. Casting a skill clears the
 * rest first; Terpsichora's dance cannot be interrupted, so that is the only
 * thing that can stop a cast.
 */
public final class PitouSkills {

    public static final String BLYTHE = "blythe";
    public static final String TERPSI = "terpsichora";
    public static final String PUPPET = "puppeteer";

    private PitouSkills() {}

    /**
     * Withdraw every companion except {@code keeping} (or null). Returns false,
     * casting nothing, if a dance is in progress and is not what's being kept.
     */
    public static boolean clearOthers(ServerPlayer sp, String keeping) {
        // Mode 2 is treated here as the uninterruptible dance; it blocks every cast except
        // Terpsichora's own.
        if (!TERPSI.equals(keeping) && Terpsichora.mode(sp) == Terpsichora.DEAD) {
            sp.m_5661_(Component.m_237113_(
                    "§4Terpsichora's dance cannot be interrupted"), true);
            return false;
        }
        // A null keeping withdraws all three.
        if (!BLYTHE.equals(keeping)) DoctorBlythe.withdraw(sp);
        if (!TERPSI.equals(keeping)) Terpsichora.withdraw(sp);
        if (!PUPPET.equals(keeping)) Puppeteer.releaseAll(sp);
        return true;
    }
}
