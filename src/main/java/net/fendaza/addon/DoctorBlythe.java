/*
 * Runs a healing zone as per-player State kept in a weak map keyed by the player. toggle validates
 * kit, level, ground, energy and other conjurations, spends the summon cost and freezes the zone
 * geometry from her summon-time position and yaw. tick, called per player, then enforces the
 * withdrawal rules, charges upkeep every 20 ticks, and every 5 ticks recomputes who is inside,
 * syncing their ids and healing them on pulse ticks. Every change clients must see goes out as a
 * PacketBlytheFx through send or sendTo; dismiss starts the cooldown, while clear drops the state
 * without one.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketBlytheFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * "Doctor Blythe" (Kit 10, unlocked at Hatsu level 10).
 *
 * Summons a stationary healing zone where the user stands. While it is out it
 * drains energy every second and heals the user and her allies inside it,
 * spending a little energy per body healed. It is withdrawn when toggled off,
 * when energy runs out, when she walks too far from it, changes dimension,
 * dies, or is forced into Zetsu.
 */
public final class DoctorBlythe {

    private DoctorBlythe() {}

    public static final int KIT = 10;
    public static final String ID = "doctor_blythe";

    // ---- geometry -------------------------------------------------------------
    private static final double BEHIND = 1.3;   // anchor sits this far behind her feet
    private static final int MAX_TARGETS = 10;  // healing fans out across at most 10 bodies

    private static final double RANGE = 20.0;  // tail reaches this far from the anchor

    // ---- state ---------------------------------------------------------------
    private static final Map<Player, State> STATES = new WeakHashMap<>();

    /**
     * Kept after dismissal so the cooldown can keep counting down; only clear removes the entry.
     */
    private static final class State {
        boolean active;
        ResourceKey<Level> dim;
        Vec3 anchor = Vec3.f_82478_;   // tail root, just behind her at the moment of summon
        Vec3 forward = new Vec3(0, 0, 1); // her facing at the moment of summon
        float yaw;                 // her facing at the moment of summon (render-only)
        int cooldown;
        /**
         * Entity ids, nearest first; always replaced with a new array rather than edited, so
         * syncTargets can compare old and new with Arrays.equals.
         */
        int[] targets = new int[0]; // synced to the client
    }

    private static State state(Player p) {
        return STATES.computeIfAbsent(p, k -> new State());
    }

    /**
     * Null-safe and creates no state; a player with no entry counts as not out.
     */
    public static boolean isOut(Player p) {
        State s = p == null ? null : STATES.get(p);
        return s != null && s.active;
    }

    // ---- hook -----------------------------------------------------------------
    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    public static String[] extend(String[] base, Combat c) {
        // Returns base itself when the kit or level does not qualify; otherwise a copy one longer
        // with ID last, e.g. three names become four with ID at index 3.
        if (!canUse(c) || c.getHatsuLevel() < Tuning.BLYTHE_MIN_LEVEL) return base;
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[base.length] = ID;
        return out;
    }

    public static void toggle(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Doctor Blythe"), true);
            return;
        }
        if (c.getHatsuLevel() < Tuning.BLYTHE_MIN_LEVEL) {
            sp.m_5661_(Component.m_237113_("§cDoctor Blythe unlocks at Level 10"), true);
            return;
        }
        State s = state(sp);
        // An active zone is withdrawn before the forced-Zetsu, cooldown, ground and energy checks,
        // so she can always turn it off.
        if (s.active) {
            dismiss(sp, s, "§7Doctor Blythe withdrawn");
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: Doctor Blythe cannot be summoned"), true);
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        if (ChainManager.onCooldown(sp, "Doctor Blythe", s.cooldown)) return;
        if (!sp.m_20096_()) {
            sp.m_5661_(Component.m_237113_("§cDoctor Blythe needs solid ground"), true);
            return;
        }
        if (c.getCurrentEnergy() < Tuning.BLYTHE_SUMMON_COST) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return;
        }
        // Other conjurations are cleared first (see PitouSkills.clearOthers).
        if (!PitouSkills.clearOthers(sp, "blythe")) return;
        // Energy is spent only after clearOthers succeeds, so a refused summon costs nothing.
        c.consumeEnergy(Tuning.BLYTHE_SUMMON_COST);
        double rad = Math.toRadians(sp.m_146908_());
        // Yaw in degrees becomes a flat unit vector: yaw 0 gives (0,0,1), yaw 90 gives (-1,0,0).
        s.forward = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        // The anchor sits BEHIND blocks back along the facing; summoning at (10,64,10) with yaw 0
        // puts it at (10,64,8.7).
        s.anchor = sp.m_20182_().m_82546_(s.forward.m_82490_(BEHIND));
        s.yaw = sp.m_146908_();
        s.dim = level.m_46472_();
        s.active = true;
        s.targets = new int[0];
        playSound(sp, SoundEvents.f_12404_, 1.0f, 0.6f);
        sp.m_5661_(Component.m_237113_("§dDoctor Blythe"), true);
        send(sp, s);
        // The first packet carries no targets; the contact list follows, and syncTargets sends it
        // only if it differs from that empty array.
        syncTargets(sp, s, contacts(sp, level, s));
    }

    private static void dismiss(ServerPlayer sp, State s, String msg) {
        // Prevents restarting the cooldown or replaying the sound when already inactive.
        if (!s.active) return;
        s.active = false;
        // The cooldown is kept both locally, where tick counts it down, and in ChainManager, which
        // toggle consults together with s.cooldown.
        s.cooldown = Tuning.BLYTHE_COOLDOWN_TICKS;
        ChainManager.startCooldown(sp, "Doctor Blythe", Tuning.BLYTHE_COOLDOWN_TICKS);
        s.targets = new int[0];
        send(sp, s);
        playSound(sp, SoundEvents.f_11794_, 0.8f, 0.8f);
        // A null message dismisses silently, as tick does on death, kit change or dimension
        // change.
        if (msg != null) sp.m_5661_(Component.m_237113_(msg), true);
    }

    public static void withdraw(ServerPlayer sp) {
        State s = STATES.get(sp);
        if (s != null && s.active) dismiss(sp, s, "§7Doctor Blythe withdrawn");
    }

    public static void clear(Player p) {
        State s = STATES.get(p);
        if (s == null) return;
        // Unlike dismiss there is no cooldown, sound or message; an active zone only gets an
        // inactive packet so clients drop it.
        if (s.active && p instanceof ServerPlayer sp) {
            s.active = false;
            s.targets = new int[0];
            send(sp, s);
        }
        // Removing the entry also resets the cooldown, since the next state call builds a fresh
        // State.
        STATES.remove(p);
    }

    /** 20Hz per carrier: drain-to-stay-up, contact healing, and the target sync. */
    public static void tick(ServerPlayer sp) {
        State s = STATES.get(sp);
        if (s == null) return;
        // The cooldown counts down before the active check, so it elapses while the zone is not
        // out.
        if (s.cooldown > 0) s.cooldown--;
        if (!s.active) return;

        Combat c = Combat.get(sp);
        if (c == null || !canUse(c) || !sp.m_6084_()) {
            dismiss(sp, s, null);
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level) || level.m_46472_() != s.dim) {
            dismiss(sp, s, null);
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            dismiss(sp, s, "§5Forced Zetsu: Doctor Blythe vanishes");
            return;
        }
        // The tail is anchored just behind where she summoned it; beyond
        // RANGE from that anchor the zone is lost.
        if (sp.m_20182_().m_82557_(s.anchor) > RANGE * RANGE) {
            // Squared distances are compared, so the limit is 400 for a RANGE of 20; it is
            // measured from her current feet to the anchor, not to the zone centre.
            dismiss(sp, s, "§7The tail snaps: Doctor Blythe is lost");
            return;
        }

        // Sustained upkeep: one bite a second.
        if (sp.f_19797_ % 20 == 0) {
            // Upkeep is never charged partially: with less than BLYTHE_UPKEEP left, the zone is
            // withdrawn instead.
            if (c.getCurrentEnergy() < Tuning.BLYTHE_UPKEEP) {
                dismiss(sp, s, "§cEnergy depleted! Doctor Blythe withdrawn.");
                return;
            }
            c.consumeEnergy(Tuning.BLYTHE_UPKEEP);
        }

        if (sp.f_19797_ % 5 == 0) {
            List<LivingEntity> touched = contacts(sp, level, s);
            syncTargets(sp, s, touched);
            // A pulse needs a tick that is a multiple of both 5 and BLYTHE_PULSE_TICKS, so pulses
            // fall on their least common multiple; a value of 8 would heal every 40 ticks.
            if (sp.f_19797_ % Tuning.BLYTHE_PULSE_TICKS == 0) pulse(sp, c, level, touched);
        }
    }

    // ---- field logic ---------------------------------------------------------

    private static boolean eligible(ServerPlayer sp, LivingEntity e) {
        if (e == sp) return true;
        return AllianceUtils.isAlly(e, sp);
    }

    /** The ≤ MAX_TARGETS allied bodies (herself included) whose torso lies
     *  inside the zone sphere, nearest first. */
    private static List<LivingEntity> contacts(ServerPlayer sp, ServerLevel level, State s) {
        Vec3 center = zone(s);
        double radius = Tuning.BLYTHE_REACH;
        double sq = radius * radius;
        // The box spans the reach horizontally but only 3 blocks up and down; the sphere test
        // below trims it further.
        AABB box = new AABB(center, center).m_82377_(radius, 3, radius);
        List<LivingEntity> list = new ArrayList<>();
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (!e.m_6084_() || e instanceof ArmorStand) continue;
            if (SkillHunter.isFake(e)) continue;
            if (!eligible(sp, e)) continue;
            // Contact is measured at the torso, not the feet.
            Vec3 torso = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
            if (torso.m_82557_(center) <= sq) list.add(e);
        }
        // Sorting uses feet distance while inclusion uses the torso, so order and membership can
        // disagree slightly for tall bodies.
        list.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(center)));
        // Only the nearest MAX_TARGETS survive; the sublist is copied so the result does not
        // depend on the longer list.
        return list.size() > MAX_TARGETS ? new ArrayList<>(list.subList(0, MAX_TARGETS)) : list;
    }

    private static void pulse(ServerPlayer sp, Combat c, ServerLevel level, List<LivingEntity> touched) {
        float amount = Tuning.blytheHealPerPulse(c.getHatsuLevel());
        boolean healed = false;
        for (LivingEntity e : touched) {
            if (e.m_21223_() >= e.m_21233_()) continue;
            // Energy is charged per body actually healed; once it runs short the loop stops, so
            // the nearest bodies, first in the list, are served first.
            if (c.getCurrentEnergy() < Tuning.BLYTHE_HEAL_COST) break;
            c.consumeEnergy(Tuning.BLYTHE_HEAL_COST);
            e.m_5634_(amount);
            healed = true;
            level.m_8767_(ParticleTypes.f_123750_,
                    e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.2, e.m_20189_(), 1, 0.3, 0.1, 0.3, 0);
            level.m_8767_(ParticleTypes.f_123748_,
                    e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 3, 0.3, 0.4, 0.3, 0);
        }
        // The sound needs a heal on a tick that is also a multiple of 40, so many pulses play
        // none.
        if (healed && sp.f_19797_ % 40 == 0) {
            playSound(sp, SoundEvents.f_144243_, 0.5f, 0.7f);
        }
    }

    private static void syncTargets(ServerPlayer sp, State s, List<LivingEntity> touched) {
        int[] ids = touched.stream().mapToInt(Entity::m_19879_).toArray();
        // A change in order alone also counts as a change and is re-sent.
        if (Arrays.equals(ids, s.targets)) return;
        s.targets = ids;
        send(sp, s);
    }

    /** Zone centre from the stored summon-time position and facing. */
    private static Vec3 zone(State s) {
        // Adds the BEHIND offset back, so the centre is the summon position raised 1 block: anchor
        // (10,64,8.7) with facing (0,0,1) gives (10,65,10).
        return s.anchor.m_82549_(s.forward.m_82490_(BEHIND)).m_82520_(0, 1, 0);
    }

    // ---- outbound --------------------------------------------------------------

    private static void send(ServerPlayer sp, State s) {
        // Goes to tracking players and herself on summon, dismiss, clear and every change of
        // targets.
        AddonNetwork.sendToTrackingAndSelf(new PacketBlytheFx(sp.m_19879_(), s.active,
                s.anchor.f_82479_, s.anchor.f_82480_, s.anchor.f_82481_, s.yaw, s.targets), sp);
    }

    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        State s = STATES.get(owner);
        // Nothing is sent for an inactive zone, so a viewer only learns of zones that are out.
        if (s == null || !s.active) return;
        AddonNetwork.sendToPlayer(new PacketBlytheFx(owner.m_19879_(), true,
                s.anchor.f_82479_, s.anchor.f_82480_, s.anchor.f_82481_, s.yaw, s.targets), viewer);
    }

    private static void playSound(ServerPlayer sp, SoundEvent ev, float vol, float pitch) {
        sp.m_9236_().m_5594_(null, sp.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }
}
