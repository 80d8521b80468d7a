/*
 * Runs the server side of the dragon head ability: a hold-to-charge summon of a rideable
 * DragonHeadEntity, plus a dive command for a dragon that is already out. Per-player state lives
 * in four static concurrent maps keyed by player UUID: the active charge, the summoned dragon's
 * UUID, and two cooldown deadlines in game ticks. begin starts a charge or dismisses a live
 * dragon. setZHeld marks the key release, and tick (called every server tick) draws the charge
 * particles, then on release calls summon if the charge was held long enough. clear drops every
 * entry for a player.
 */
package net.fendaza.addon;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketPillarFx;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Head Hatsu (level 25). Hold Z for 3 seconds to summon a rideable
 * dragon head (-400 energy); pressing again dismisses it. Dragon Dive
 * (-600 energy) sends the summoned dragon into a plunge that ends in
 * {@link DragonDive}.
 */
public final class DragonHead {
    public static final String ID = "dragon_head";
    public static final String DIVE_ID = "dragon_dive";

    private DragonHead() {}

    /**
     * start is the game tick the charge began. release is set by setZHeld(false) and acted on at
     * the next tick.
     */
    private static final class Charge { long start; boolean release; }
    private static final Map<UUID, Charge> CHARGING = new ConcurrentHashMap<>();
    /** caster → the dragon they currently hold out. */
    private static final java.util.Map<UUID, UUID> DRAGONS = new ConcurrentHashMap<>();
    /** Game time at which Dragon Head may be used again. */
    private static final java.util.Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();
    /** Game time at which Dragon Dive may be used again. */
    private static final java.util.Map<UUID, Long> DIVE_READY_AT = new ConcurrentHashMap<>();

    /**
     * Returns base itself when the hatsu or level check fails; otherwise a copy two longer, e.g. a
     * 3-entry base gives 5 entries with the two ids at indexes 3 and 4.
     */
    public static String[] extend(String[] base, Combat c) {
        if (!AuraBlast.canUse(c) || c.getHatsuLevel() < Tuning.DRAGON_MIN_LEVEL) return base;
        String[] out = Arrays.copyOf(base, base.length + 2);
        out[base.length] = ID;
        out[base.length + 1] = DIVE_ID;
        return out;
    }

    /**
     * Looks up the stored dragon UUID only in the player's current level. A dead dragon, or one in
     * another level, has its entry removed, so later calls skip the lookup and return null.
     */
    private static DragonHeadEntity find(ServerPlayer sp) {
        UUID id = DRAGONS.get(sp.m_20148_());
        if (id == null) return null;
        Entity e = sp.m_284548_().m_8791_(id);
        if (e instanceof DragonHeadEntity d && d.m_6084_()) return d;
        DRAGONS.remove(sp.m_20148_()); // dragon gone or not in this level
        return null;
    }

    /**
     * Starts the summoning charge, or dismisses a dragon that is already out
     * and puts Dragon Head on a 5-second cooldown.
     */
    public static void begin(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!AuraBlast.canUse(c)) {
            sp.m_5661_(Component.m_237113_("\u00a7cYour Hatsu is not Dragon's Head"), true); return;
        }
        if (c.getHatsuLevel() < Tuning.DRAGON_MIN_LEVEL) {
            sp.m_5661_(Component.m_237113_("\u00a7cDragon Head unlocks at Level 25"), true); return;
        }
        DragonHeadEntity existing = find(sp);
        if (existing != null) {
            // Ignoring the press while diving lets the dive run on until it hands over to
            // DragonDive.
            if (existing.isDiving()) return; // a diving dragon cannot be dismissed
            existing.dismiss();
            DRAGONS.remove(sp.m_20148_());
            // The cooldown counts from the moment of dismissal.
            READY_AT.put(sp.m_20148_(), sp.m_9236_().m_46467_() + Tuning.DRAGON_COOLDOWN_TICKS);
            ChainManager.startCooldown(sp, "Dragon Head", Tuning.DRAGON_COOLDOWN_TICKS);
            sp.m_9236_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11738_, SoundSource.PLAYERS, 1.5f, 0.6f);
            sp.m_5661_(Component.m_237113_("\u00a76Dragon Head dismissed"), true);
            return;
        }
        // A second press during a charge does nothing. The charge ends only through setZHeld and
        // tick.
        if (CHARGING.containsKey(sp.m_20148_())) return;
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("\u00a75Forced Zetsu: your aura will not answer"), true); return;
        }
        long now = sp.m_9236_().m_46467_();
        // Remaining ticks are clamped at zero, e.g. READY_AT 1200 at now 1150 passes 50. A player
        // with no entry passes 0.
        if (ChainManager.onCooldown(sp, "Dragon Head", (int) Math.max(0, READY_AT.getOrDefault(sp.m_20148_(), 0L) - now))) return;
        // Energy is only checked here. summon checks again and spends it, since energy can change
        // during the charge.
        if (c.getCurrentEnergy() < Tuning.DRAGON_COST) {
            sp.m_5661_(Component.m_237113_("\u00a7cNot enough energy"), true); return;
        }
        Charge g = new Charge(); g.start = now;
        CHARGING.put(sp.m_20148_(), g);
        Prayer.chargeBegan(sp, ID, null);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    /** Sends the summoned dragon into its dive; also puts Dragon Head on cooldown. */
    public static void dive(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!AuraBlast.canUse(c)) {
            sp.m_5661_(Component.m_237113_("\u00a7cYour Hatsu is not Dragon's Head"), true); return;
        }
        if (c.getHatsuLevel() < Tuning.DRAGON_MIN_LEVEL) {
            sp.m_5661_(Component.m_237113_("\u00a7cDragon Dive unlocks at Level 25"), true); return;
        }
        DragonHeadEntity dragon = find(sp);
        if (dragon == null) {
            sp.m_5661_(Component.m_237113_("\u00a7cSummon the Dragon Head first"), true); return;
        }
        if (dragon.isDiving()) return;
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("\u00a75Forced Zetsu: your aura will not answer"), true); return;
        }
        long now = sp.m_9236_().m_46467_();
        // Same clamped remaining-ticks check as begin, against the dive's own deadline.
        if (ChainManager.onCooldown(sp, "Dragon Dive", (int) Math.max(0, DIVE_READY_AT.getOrDefault(sp.m_20148_(), 0L) - now))) return;
        if (c.getCurrentEnergy() < Tuning.DIVE_COST) {
            sp.m_5661_(Component.m_237113_("\u00a7cNot enough energy"), true); return;
        }
        c.consumeEnergy(Tuning.DIVE_COST);
        DIVE_READY_AT.put(sp.m_20148_(), now + Tuning.DIVE_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Dragon Dive", Tuning.DIVE_COOLDOWN_TICKS);
        // A dive also sets Dragon Head's deadline to a fixed 170 ticks from now, replacing any
        // earlier READY_AT value.
        int headCd = 170;
        READY_AT.put(sp.m_20148_(), now + headCd);
        ChainManager.startCooldown(sp, "Dragon Head", headCd);
        // startDive throws off all riders and sets the synced dive counter. The dragon's tick then
        // moves it through the dive and removes it.
        dragon.startDive();
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        sp.m_5661_(Component.m_237113_("\u00a76Dragon Dive"), true);
    }

    public static boolean isCharging(Player p) { return p != null && CHARGING.containsKey(p.m_20148_()); }
    /**
     * A press (held true) does nothing here, since begin starts charges. A release with no charge
     * in progress is ignored.
     */
    public static void setZHeld(ServerPlayer sp, boolean held) { if (!held) { Charge g = CHARGING.get(sp.m_20148_()); if (g != null) g.release = true; } }

    public static void tick(ServerPlayer sp) {
        Charge g = CHARGING.get(sp.m_20148_());
        if (g == null) return;
        Combat c = Combat.get(sp);
        // The charge is dropped silently if the player is dead, loses the hatsu, is forced into
        // Zetsu, or is not in a ServerLevel. No energy has been spent at this point.
        if (c == null || !AuraBlast.canUse(c) || !sp.m_6084_() || ExtrasHooks.hatsuForced(sp)
                || !(sp.m_9236_() instanceof ServerLevel level)) { CHARGING.remove(sp.m_20148_()); return; }
        long elapsed = level.m_46467_() - g.start;
        // The release resolves on the tick after setZHeld, and the charge entry is removed before
        // summon runs.
        if (g.release) {
            CHARGING.remove(sp.m_20148_());
            if (elapsed >= Tuning.DRAGON_CHARGE_TICKS) summon(sp, c, level);
            else sp.m_5661_(Component.m_237113_("\u00a77Dragon Head: the aura scattered (hold Z for 3 seconds)"), true);
            return;
        }
        // p is the charge progress clamped to 0..1. The particle count is 2 + floor(4p), so 2 at
        // the start, 4 at p = 0.5 and 6 when full. The ring radius shrinks from 1.8 to 0.8.
        double p = Math.min(1.0, elapsed / (double) Tuning.DRAGON_CHARGE_TICKS);
        for (int i = 0; i < 2 + (int) (4 * p); i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2, r = 1.8 - 1.0 * p;
            level.m_8767_(ParticleTypes.f_175828_, sp.m_20185_() + Math.cos(a) * r,
                    sp.m_20186_() + level.f_46441_.m_188500_() * 2.0, sp.m_20189_() + Math.sin(a) * r,
                    1, 0, 0.05, 0, 0);
        }
        // Updates every 5 ticks. elapsed / 20.0 turns ticks into seconds, e.g. 30 ticks shows 1.5.
        // The 3.0 total is a fixed value, separate from DRAGON_CHARGE_TICKS.
        if (elapsed % 5 == 0) sp.m_5661_(Component.m_237113_(elapsed >= Tuning.DRAGON_CHARGE_TICKS
                ? "\u00a76Dragon Head: ready, release Z"
                : String.format(Locale.ROOT, "\u00a76Dragon Head: %.1f / %.1fs",
                elapsed / 20.0, 3.0)), true);
    }

    private static void summon(ServerPlayer sp, Combat c, ServerLevel level) {
        // If energy fell below the cost during the charge, nothing is spent and no dragon appears.
        if (c.getCurrentEnergy() < Tuning.DRAGON_COST) {
            sp.m_5661_(Component.m_237113_("\u00a7cNot enough energy"), true); return;
        }
        c.consumeEnergy(Tuning.DRAGON_COST);
        Prayer.attackOut(sp, ID);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        Vec3 at = sp.m_20182_();
        // The pillar effect packet goes to clients near the caster's position, with 200 as the
        // range argument.
        AddonNetwork.sendToNear(new PacketPillarFx(at, Tuning.DRAGON_PILLAR_TICKS), level, at, 200);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12090_, SoundSource.PLAYERS, 4f, 1.4f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11894_, SoundSource.PLAYERS, 3f, 0.8f);

        DragonHeadEntity d = new DragonHeadEntity(HxHEntities.DRAGON_HEAD.get(), level);
        d.setOwner(sp.m_20148_());
        // The dragon is placed half a block above the caster, with the caster's yaw and zero
        // pitch.
        d.m_7678_(at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, sp.m_146908_(), 0f);
        level.m_7967_(d);
        // The dragon is registered before the caster mounts it, so find can locate it from now on.
        DRAGONS.put(sp.m_20148_(), d.m_20148_());
        sp.m_7998_(d, true); // the caster mounts the new dragon right away
        sp.m_5661_(Component.m_237113_("\u00a76Dragon Head"), true);
        Vows.afterCharge(sp, ID);
    }

    /** Death / despawn / quit. */
    public static void clear(Player p) {
        // All four entries are removed. The dragon is dismissed only if it is found in the
        // player's current server level. A dragon left elsewhere removes itself on its next server
        // tick, because its owner is no longer in the same level.
        CHARGING.remove(p.m_20148_());
        READY_AT.remove(p.m_20148_());
        DIVE_READY_AT.remove(p.m_20148_());
        UUID id = DRAGONS.remove(p.m_20148_());
        if (id != null && p.m_9236_() instanceof ServerLevel level
                && level.m_8791_(id) instanceof DragonHeadEntity d) d.dismiss();
    }
}
