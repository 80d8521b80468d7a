/*
 * Holds the kit ids plus the gates that other addon code calls before Nen, Ren or Hatsu use, and
 * builds the Hatsu menu. hatsuForced reports chains, a Hatsu effect or possession on the server.
 * nenBlocked and renBlocked build on it and send an action-bar message at most once per 20 ticks
 * per player, through one shared timestamp map. menuSet replaces the base menu with a three-entry
 * basic set for the listed addon kits, then always passes the result to ChainAbilities.extend.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fendaza.abilities.Combat;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Shared Nen/Ren binds and Hatsu menu hooks for the addon kits. */
public final class ExtrasHooks {
    private ExtrasHooks() {}

    // kit ids
    public static final int CHAINS_KIT = 8;
    public static final int HUNTER_KIT = 9;
    public static final int BLYTHE_KIT = 10;
    public static final int ORBS_KIT = 11;
    public static final int BLAST_KIT = 12;
    public static final int GUM_KIT = 13;
    public static final int JAJANKEN_KIT = 14;
    public static final int NEEDLES_KIT = 15;

    public static final int PAPER_KIT = 18;

    public static final int BLACKVOICE_KIT = 23;

    public static final int HAKOWARE_KIT = 19;

    // ---- HATSU binds -------------------------------------------------------------------

    /** True on the server while chains, a Hatsu effect or possession seal the entity's Nen. */
    public static boolean hatsuForced(LivingEntity e) {
        // The client-side check makes this false on the client, so client code never sees a bind.
        return e != null && !e.m_9236_().f_46443_
                && (ChainManager.isJailed(e) || HatsuEffects.has(e) || BlackVoice.isPossessing(e));
    }

    /** Blocks Nen while any bind is active, with a throttled message. */
    public static boolean nenBlocked(Player p) {
        if (!hatsuForced(p)) return false;
        Integer last = LAST_BIND_MSG.get(p);
        // Shows the message when none was sent yet, when 20 or more ticks have passed, or when the
        // tick count went backwards; last 100 and now 115 stays silent, now 120 shows it.
        if (last == null || p.f_19797_ - last >= 20 || p.f_19797_ < last) {
            LAST_BIND_MSG.put(p, p.f_19797_);
            p.m_5661_(Component.m_237113_(ChainManager.isJailed(p) ? "§7Chains bind you"
                    : BlackVoice.isPossessing(p) ? "§7You have no Nen in this body"
                    : "§5Forced Zetsu: Ten and Ren are sealed"), true);
        }
        return true;
    }

    /** Ren is additionally blocked by a Ren vow and during Godspeed. */
    public static boolean renBlocked(Player p) {
        // The vow is checked first, so its message wins over bind and Godspeed messages.
        if (Vows.isLocked(p, "REN")) { // vow-oath: never use ren
            Integer lastLock = LAST_BIND_MSG.get(p);
            if (lastLock == null || p.f_19797_ - lastLock >= 20 || p.f_19797_ < lastLock) {
                LAST_BIND_MSG.put(p, p.f_19797_);
                p.m_5661_(Component.m_237113_("§7You swore never to use Ren again"), true);
            }

            return true;
        }

        // nenBlocked may already have sent its own message and updated the shared timestamp.
        if (nenBlocked(p)) return true;
        if (!LightningAura.isGodspeed(p)) return false;
        Integer last = LAST_BIND_MSG.get(p);
        if (last == null || p.f_19797_ - last >= 20 || p.f_19797_ < last) {
            LAST_BIND_MSG.put(p, p.f_19797_);
            p.m_5661_(Component.m_237113_("§bGodspeed: Ren cannot be used"), true);
        }
        return true;
    }

    /**
     * One timestamp per player serves every bind message, so any one message silences the others
     * for 20 ticks.
     */
    private static final Map<Player, Integer> LAST_BIND_MSG = new WeakHashMap<>();

    // ---- MENUS ------------------------------------------------------------------------

    public static String[] menuSet(String[] base, Combat c) {
        if (c == null)
            return base;

        // Kits outside this list keep the base set passed in.
        int kit = c.getCurrentKit();
        // Addon Hatsu kits start from the basic set before their own entries are added
        if (kit == CHAINS_KIT || kit == HUNTER_KIT || kit == BLYTHE_KIT || kit == ORBS_KIT
                || kit == BLAST_KIT || kit == GUM_KIT || kit == JAJANKEN_KIT || kit == NEEDLES_KIT
                || kit == PAPER_KIT || kit == BLACKVOICE_KIT || kit == HAKOWARE_KIT
                || kit == Guanyin.KIT || kit == LightningAura.KIT || kit == HideAndSeek.KIT || kit == PainPacker.KIT
                || kit == RipperCyclotron.KIT || kit == NenStitches.KIT || kit == Blinky.KIT
                || kit == LaplaceDevil.KIT || kit == MagicalEsthetician.KIT || kit == SmokeManipulation.KIT || kit == CrazySlots.KIT)
            base = basicSet(c);

        return ChainAbilities.extend(base, c);
    }

    private static String[] basicSet(Combat c) {
        List<String> list = new ArrayList<>();
        list.add("nen_attack");
        list.add("nen_strong");
        list.add("nen_barrage");
        // A new three-entry array is built on every call.
        return list.toArray(new String[0]);
    }

}
