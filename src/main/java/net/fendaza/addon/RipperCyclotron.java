package net.fendaza.addon;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketCyclotronFx;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Ripper Cyclotron: hold Z to spin an aura that builds damage per rotation,
 * then release Z to unload it as a punch (swing animation, full-charge
 * Jajanken damage scaled by rotations). The energy cost is paid ONLY on
 * release: the release is skipped (the aura just fades) if energy dropped
 * below the cost while spinning, and the spin ends without a punch if the
 * player loses the kit, dies or is forced into Zetsu.
 */
public final class RipperCyclotron {
    /** Kit id that owns this ability. */
    public static final int KIT = 22;
    /** Ability id, also the key for charge, vow and fx hooks. */
    public static final String ID = "riper_cyclotron";
    private static final String NAME = "Ripper Cyclotron";

    private RipperCyclotron() {
    }

    /** Per-player spin state; tick() resolves the release off it (the key
     * handler only sets flags, it never touches the world). */
    private static final class Spin {
        long start;
        boolean release;
    }

    /**
     * Keyed by player UUID and written from the key handler and the tick alike, so concurrent maps
     * are used; a player has at most one spin.
     */
    private static final Map<UUID, Spin> SPINNING = new ConcurrentHashMap<>();
    /**
     * Game time at which the cooldown ends; it survives end() and is dropped only by clear(), so a
     * fizzled spin keeps the earlier cooldown.
     */
    private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();
    /** Players currently holding Z (reported by the key handler). */
    private static final Set<UUID> Z_DOWN = ConcurrentHashMap.newKeySet();

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    public static boolean isSpinning(Player p) {
        return p != null && SPINNING.containsKey(p.m_20148_());
    }

    /** Append the ability id iff the kit is owned and unlocked (level 5). */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c) || c.getHatsuLevel() < RipperCyclotronTuning.MIN_LEVEL) {
            return base;
        }
        // Copy one slot longer so the caller's array is never changed; when the gate fails the
        // same array is returned, not a copy.
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[out.length - 1] = ID;
        return out;
    }

    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(ID, RipperCyclotron::begin);
    }

    public static String displayName(String id) {
        return ID.equals(id) ? "\u00a76 " + NAME : null;
    }

    /** Damage multiplier for a given number of completed rotations. Linear 5%
     * per rotation. */
    public static double multiplier(int rotations) {
        return 1.0 + RipperCyclotronTuning.DAMAGE_PER_ROTATION * rotations;
    }

    /** Aura diameter (world units) for a continuous rotation estimate, smoothly
     * easing from the minimum toward the maximum. The impact snapshots it, so
     * the hit matches the aura's size at release. */
    public static double auraDiameter(double rotations) {
        // Normalised hold progress, clamped so a spin past ROTATIONS_TO_MAX_SIZE stays at the
        // maximum.
        double t = Mth.m_14008_(rotations / RipperCyclotronTuning.ROTATIONS_TO_MAX_SIZE, 0.0, 1.0);
        // Smoothstep 3t^2 - 2t^3: zero slope at both ends. Four rotations gives t = 0.5, so the
        // diameter is 0.5 + 0.5 * 2.5 = 1.75.
        t = t * t * (3.0 - 2.0 * t);
        return Mth.m_14139_(t, RipperCyclotronTuning.AURA_MIN_DIAMETER, RipperCyclotronTuning.AURA_MAX_DIAMETER);
    }

    /** Start spinning. Fails on the kit, the level gate, an existing spin,
     * forced Zetsu, cooldown, or too little energy for the cost up front.
     * Energy is checked again at release (the real cap). */
    public static void begin(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) {
            return;
        }
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("\u00a7cYour Hatsu is not " + NAME), true);
            return;
        }
        if (c.getHatsuLevel() < RipperCyclotronTuning.MIN_LEVEL) {
            sp.m_5661_(Component.m_237113_("\u00a7c" + NAME + " unlocks at Level "
                    + RipperCyclotronTuning.MIN_LEVEL), true);
            return;
        }
        // A second begin while spinning is ignored silently, so a repeated key press can't reset
        // the start tick.
        if (SPINNING.containsKey(sp.m_20148_())) {
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("\u00a75Forced Zetsu: your aura will not answer"), true);
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        // Remaining cooldown in ticks, floored at 0; with no entry the default of 0 gives a
        // negative value, clamped to 0.
        if (ChainManager.onCooldown(sp, NAME, (int) Math.max(0, READY_AT.getOrDefault(sp.m_20148_(), 0L) - now))) {
            return;
        }
        // Checked only so a spin isn't started hopeless; nothing is consumed until punch().
        if (c.getCurrentEnergy() < RipperCyclotronTuning.COST) {
            sp.m_5661_(Component.m_237113_("\u00a7cNot enough energy"), true);
            return;
        }
        Spin s = new Spin();
        s.start = now;
        SPINNING.put(sp.m_20148_(), s);
        Prayer.chargeBegan(sp, ID, null);
        AddonNetwork.sendToTrackingAndSelf(PacketCyclotronFx.spin(sp.m_19879_(), 0), sp);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1f, 0.6f);
    }

    /** Key state report: releasing Z flags the spin for release. */
    public static void setZHeld(ServerPlayer sp, boolean held) {
        if (held) {
            Z_DOWN.add(sp.m_20148_());
        } else {
            Z_DOWN.remove(sp.m_20148_());
            Spin s = SPINNING.get(sp.m_20148_());
            if (s != null) {
                s.release = true;
            }
        }
    }

    /** Per player tick: either hold the aura (with actionbar ramp feedback and
     * escalating sounds) or resolve a pending release into the punch. */
    public static void tick(ServerPlayer sp) {
        Spin s = SPINNING.get(sp.m_20148_());
        if (s == null) {
            return;
        }
        Combat c = Combat.get(sp);
        // Losing the kit, dying, forced Zetsu or leaving a server level ends
        // the spin without a punch.
        if (c == null || !canUse(c) || !sp.m_6084_()
                || ExtrasHooks.hatsuForced(sp)
                || !(sp.m_9236_() instanceof ServerLevel level)) {
            end(sp);
            return;
        }
        // Ticks since begin(); this drives rotations, the sound ramp and the actionbar cadence.
        long elapsed = level.m_46467_() - s.start;
        // Z not reported held after the first few ticks counts as a release.
        if (!s.release && elapsed >= 4 && !Z_DOWN.contains(sp.m_20148_())) {
            s.release = true;
        }
        if (s.release) {
            // The spin is removed before punch(), so a failed energy check still ends it; end() is
            // skipped because punch sends its own fx packet.
            SPINNING.remove(sp.m_20148_());
            punch(sp, c, level, elapsed);
            return;
        }
        // Whole rotations only: 25 ticks with 10-tick rotations is 2.
        int rotations = (int) (elapsed / RipperCyclotronTuning.ROTATION_TICKS);
        if (elapsed > 0 && elapsed % RipperCyclotronTuning.ROTATION_TICKS == 0) {
            // Sound ramp: pitch climbs with each completed rotation, with a
            // second tone joining every 4th rotation.
            float pitch = Math.min(2.0f, 0.7f + 0.04f * rotations);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 0.8f, pitch);
            if (rotations % 4 == 0) {
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_,
                        SoundSource.PLAYERS, 0.6f, Math.min(2.0f, 0.6f + 0.03f * rotations));
            }
        }
        // Actionbar refresh every 5 ticks instead of every tick.
        if (elapsed % 5 == 0) {
            sp.m_5661_(Component.m_237113_(String.format(Locale.ROOT,
                    "\u00a76%s: %d rotations, x%.2f damage \u00a77(release Z)", NAME, rotations, multiplier(rotations))), true);
        }
    }

    private static void punch(ServerPlayer sp, Combat c, ServerLevel level, long elapsed) {
        if (c.getCurrentEnergy() < RipperCyclotronTuning.COST) {
            // The aura fully dispels -- no hit, no swing.
            AddonNetwork.sendToTrackingAndSelf(PacketCyclotronFx.gone(sp.m_19879_()), sp);
            sp.m_5661_(Component.m_237113_("\u00a7cNot enough energy"), true);
            return;
        }
        // Energy is consumed and the cooldown starts only after the check passes, so a fizzle
        // costs nothing and leaves the earlier cooldown in place.
        c.consumeEnergy(RipperCyclotronTuning.COST);
        // Kept locally as well as in ChainManager, because begin() reads the remaining time from
        // this map.
        READY_AT.put(sp.m_20148_(), level.m_46467_() + RipperCyclotronTuning.COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, NAME, RipperCyclotronTuning.COOLDOWN_TICKS);
        // The release is the attack swing.
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        int rotations = (int) (elapsed / RipperCyclotronTuning.ROTATION_TICKS);
        // Snapshot the aura's diameter at the instant of release so the impact
        // matches the size of the aura just unloaded.
        double diameter = auraDiameter(elapsed / (double) RipperCyclotronTuning.ROTATION_TICKS);
        // A 0-rotation release deals base damage times 1.0; 20 rotations gives x2.0.
        float dmg = Jajanken.fullChargeDamage(c) * (float) multiplier(rotations) * Vows.power(sp, ID);
        Prayer.attackOut(sp, ID);
        Vec3 impact = Jajanken.strike(sp, level, dmg, false, 1.0, false);
        AddonNetwork.sendToTrackingAndSelf(PacketCyclotronFx.punch(sp.m_19879_(), impact, diameter), sp);
        sp.m_5661_(Component.m_237113_(String.format(Locale.ROOT,
                "\u00a76%s: %d rotations, %.0f damage", NAME, rotations, dmg)), true);
        Vows.afterCharge(sp, ID);
    }

    /** Drop any spin state for this player, ending the aura's fx too. */
    public static void end(Player p) {
        Z_DOWN.remove(p.m_20148_());
        // Z_DOWN is cleared even with no spin; the gone packet is sent only when a spin actually
        // existed.
        if (SPINNING.remove(p.m_20148_()) == null) {
            return;
        }
        if (p instanceof ServerPlayer sp) {
            AddonNetwork.sendToTrackingAndSelf(PacketCyclotronFx.gone(sp.m_19879_()), sp);
        }
    }

    /** Death/logout reset: also forgets the cooldown. */
    public static void clear(Player p) {
        end(p);
        READY_AT.remove(p.m_20148_());
    }

    /** Viewer just entered the owner's tracking range mid-spin: show them the
     * aura in progress instead of waiting for the punch result. */
    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        Spin s = SPINNING.get(owner.m_20148_());
        if (s == null) {
            return;
        }
        AddonNetwork.sendToPlayer(PacketCyclotronFx.spin(owner.m_19879_(),
                owner.m_9236_().m_46467_() - s.start), viewer);
    }
}
