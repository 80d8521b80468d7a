package net.fendaza.addon;

import java.util.Random;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketSyncProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Nen profile data stored on a player.
 *
 * Kept in the {@code "FendaZa_Profile"} compound of the player's
 * persistent data; {@link #copy} carries it over to a respawned player.
 */
public final class NenProfile {

    public static final String TAG = "FendaZa_Profile";

    private NenProfile() {}

    /**
     * Returns null only when the compound is absent and create is false; with create true the
     * compound is added first, so the result is never null.
     */
    private static CompoundTag tag(Player p, boolean create) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(TAG)) {
            if (!create) return null;
            root.m_128365_(TAG, new CompoundTag());
        }
        return root.m_128469_(TAG);
    }

    /** Read talent, defaulting to {@link Talent#COMMON} when unset. */
    public static Talent talent(Player p) {
        Talent t = peekTalent(p);
        return t != null ? t : Talent.COMMON;
    }

    /** Read talent without defaulting; returns null when unrolled. */
    public static Talent peekTalent(Player p) {
        CompoundTag t = tag(p, false);
        return (t != null && t.m_128441_("Talent"))
                ? Talent.byId(t.m_128461_("Talent")) : null;
    }

    /**
     * Roll the awakening profile for a server player: the permanent aura colour
     * (kept if already set), the stat talent (kept if already set), and the Nen
     * type (only if not already set).
     */
    public static void rollAwakening(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        boolean rare = sp.m_20194_() != null
                && sp.m_20194_().m_129900_().m_46207_(net.fendaza.addon.NenGameRules.RARE_COLOURS);
        boolean talented = sp.m_20194_() != null
                && sp.m_20194_().m_129900_().m_46207_(net.fendaza.addon.NenGameRules.TALENTED);
        // A stored 0 counts as unset, so an existing colour survives later calls and is never
        // re-rolled.
        if (sp.getPersistentData().m_128451_("HxHCraft_PermanentAuraColor") == 0) {
            sp.getPersistentData().m_128405_("HxHCraft_PermanentAuraColor",
                    NenRarity.rollColour(new Random(), rare));
        }
        // Uses peekTalent rather than talent, because talent() would report COMMON for an unrolled
        // player and hide the gap.
        if (peekTalent(sp) == null) {
            setTalent(sp, Talent.roll(new Random(), talented));
        }
        // Type 0 means no type yet; a player with no Combat data gets no type roll but still gets
        // colour and talent.
        if (c != null && c.getNenType() == 0) {
            c.setNenType(NenTypeRoll.roll(sp));
        }
        // apply the freshly rolled permanent colour to the live aura colour
        AbilityRegistry.syncAuraColor(sp);
        sync(sp);
    }

    /** Runs once per player: clears the talent and permanent colour if Nen is not unlocked yet. */
    public static void migrateIfNeeded(ServerPlayer sp) {
        CompoundTag t = tag(sp, true);
        // The flag is written before the clearing, so the clearing happens at most once per
        // profile even if it is called on every login.
        if (t.m_128471_("AwakenRollMigrated")) return;
        t.m_128379_("AwakenRollMigrated", true);
        // Nothing is rolled here; a player who has not awakened yet gets
        // talent and colour re-rolled at awakening.
        if (!sp.getPersistentData().m_128471_("HxHCraft_NenUnlocked")) {
            t.m_128473_("Talent");
            sp.getPersistentData().m_128473_("HxHCraft_PermanentAuraColor");
        }
    }

    /** Remove the rolled talent so it rolls fresh at awakening. */
    public static void clearTalent(Player p) {
        CompoundTag t = tag(p, false);
        if (t != null) t.m_128473_("Talent");
    }

    public static void setTalent(Player p, Talent talent) {
        tag(p, true).m_128359_("Talent", talent.id);
    }

    public static boolean typeRevealed(Player p) {
        CompoundTag t = tag(p, false);
        return t != null && t.m_128471_("TypeRevealed");
    }

    public static void setTypeRevealed(Player p, boolean v) {
        tag(p, true).m_128379_("TypeRevealed", v);
    }

    /** Whether the Nen type choice gamerule is enabled. */
    public static boolean typeSelectable(ServerPlayer sp) {
        return sp.m_20194_() != null
                && sp.m_20194_().m_129900_()
                        .m_46207_(net.fendaza.addon.NenGameRules.NEN_TYPE_SELECT);
    }

    /**
     * Sends the defaulted talent, so an unrolled player shows as COMMON on the client.
     */
    public static void sync(ServerPlayer sp) {
        AddonNetwork.sendToPlayer(
                new PacketSyncProfile(talent(sp).ordinal(), typeRevealed(sp),
                        typeSelectable(sp)),
                sp);
        Vows.sync(sp);
    }

    /** Carry the profile from a respawned-from player to the new one. */
    public static void copy(Player from, Player to) {
        CompoundTag t = tag(from, false);
        if (t != null) {
            // Copies the compound with m_6426_ so the two players do not share one tag; with no
            // profile on the old player the new one is left untouched.
            to.getPersistentData().m_128365_(TAG, t.m_6426_());
        }
    }
}
