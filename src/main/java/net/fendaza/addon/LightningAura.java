package net.fendaza.addon;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketSyncAnimation;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The "Lightning Aura" hatsu kit.
 *
 * Lv10: Lightning Palm - a short windup, then a strike on the closest enemy in front.
 * Lv25: Thunderbolt - leap up, then a bolt lands on the aim point at the apex.
 * Lv45: Godspeed - a toggled transformation with upkeep: extra movement speed,
 *       1.5x damage, Ren sealed, a Whirlwind dodge chance that drops 10% per
 *       dodge, and the Godspeed Lightning Palm dash.
 * Players of this kit and entities tagged "lightning_aura" are immune to lightning.
 */
public final class LightningAura {
    public static final int KIT = 16;
    public static final String PALM_ID = "lightning_palm";
    public static final String BOLT_ID = "thunderbolt";
    public static final String TAG = "lightning_aura";

    private static final UUID SPEED_ID = UUID.fromString("a1000000-0000-4000-8000-000000000016");
    private static final DustParticleOptions BLUE =
        new DustParticleOptions(new Vector3f(0.45f, 0.75f, 1.0f), 1.0f);
    private static final Random RND = new Random();

    private static final Map<UUID, Long> PALM_READY = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> BOLT_READY = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> GPALM_READY = new ConcurrentHashMap<>();

    private static final Set<UUID> GODSPEED = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Double> DODGE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> WINDUP = new ConcurrentHashMap<>();

    /** Ticks since the Godspeed Lightning Palm dash; fall distance is reset while present. */
    private static final Map<UUID, Integer> RUSH_AIR = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LEAP = new ConcurrentHashMap<>();
    /**
     * Godspeed hit-stop: the player is held at {@code anchor} for {@code ticks}
     * after the hit and then launched with {@code dash}. Zero motion is sent every
     * tick so the client cannot walk ahead of the hold.
     */
    private static final class Stop {
        int ticks; final Vec3 dash, anchor;
        Stop(int ticks, Vec3 dash, Vec3 anchor) {
            this.ticks = ticks; this.dash = dash; this.anchor = anchor;
        }
    }
    private static final Map<UUID, Stop> HIT_STOP = new ConcurrentHashMap<>();
    /** Lingering hit sparks: hitter -> victim -> ticks left. */
    private static final Map<UUID, Map<UUID, Integer>> HIT_FX = new ConcurrentHashMap<>();
    /** No fall damage until the player touches ground again after a leap or dash. */
    private static final Set<UUID> NO_FALL = ConcurrentHashMap.newKeySet();

    private LightningAura() {}

    // ----------------------------------------------------------------- gating

    public static boolean canUse(Combat c) { return c != null && c.getCurrentKit() == KIT; }

    public static boolean isGodspeed(Player p) {
        return p != null && GODSPEED.contains(p.m_20148_());
    }

    /** Lightning cannot hurt its own element. */
    public static boolean isImmune(LivingEntity e) {
        if (e == null) return false;
        if (e.m_19880_().contains(TAG)) return true;
        if (e instanceof Player p) return canUse(Combat.get(p));
        return false;
    }

    /** Godspeed: +50% damage while it is on. */
    public static float damageMult(Player p) { return isGodspeed(p) ? Tuning.GODSPEED_DAMAGE_MULT : 1.0f; }

    /** Appends the unlocked Lightning Aura abilities to the base ability list. */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c)) return base;
        int lvl = c.getHatsuLevel();
        String[] out = base;
        if (lvl >= Tuning.LIGHTNING_PALM_MIN_LEVEL) {
            out = Arrays.copyOf(out, out.length + 1);
            out[out.length - 1] = PALM_ID;
        }
        if (lvl >= Tuning.LIGHTNING_BOLT_MIN_LEVEL) {
            out = Arrays.copyOf(out, out.length + 1);
            out[out.length - 1] = BOLT_ID;
        }
        return out;
    }

    // --------------------------------------------------------------- helpers

    private static Combat gate(ServerPlayer sp, int minLevel, String name) {
        Combat c = Combat.get(sp);
        if (c == null) return null;
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Lightning Aura"), true);
            return null;
        }
        if (c.getHatsuLevel() < minLevel) {
            sp.m_5661_(Component.m_237113_("§c" + name + " unlocks at Level " + minLevel), true);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: your aura will not answer"), true);
            return null;
        }
        if (HatsuEffects.isStunned(sp)) return null;
        // A running windup or leap blocks every other ability, so one cast cannot overlap another.
        if (WINDUP.containsKey(sp.m_20148_()) || LEAP.containsKey(sp.m_20148_())) return null;
        return c;
    }

    private static boolean ready(ServerPlayer sp, Map<UUID, Long> map, String name, long now) {
        long at = map.getOrDefault(sp.m_20148_(), 0L);
        // The later of two clocks decides: the game-time stamp in the map, turned into remaining
        // ticks and clamped at 0, and the cooldown ChainManager keeps itself.
        return !ChainManager.onCooldown(sp, name, (int) Math.max(0L, at - now));
    }

    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    private static void anim(ServerPlayer sp, String name) {
        ModMessages.sendToPlayersTrackingEntityAndSelf(
            new PacketSyncAnimation(sp.m_20148_(), name, false), sp);
    }

    private static boolean hostile(ServerPlayer sp, Entity e) {
        return e instanceof LivingEntity le && le != sp && le.m_6084_()
            && !(e instanceof ArmorStand) && !net.fendaza.utils.AllianceUtils.isAlly(e, sp);
    }

    /**
     * Base damage plus a per-hatsu-level bonus, scaled by the projectile affinity
     * of the player's Nen type and by the vow power for this ability.
     */
    private static float damage(ServerPlayer sp, Combat c, float base, float perLevel, String id) {
        float amount = base + c.getHatsuLevel() * perLevel;
        NenAddonData d = NenAddonData.peek(sp);
        if (d != null) amount *= Affinity.projectile(d.effType(c));
        return amount * Vows.power(sp, id);
    }

    // ----------------------------------------------------------------- Lv 10

    public static void palm(ServerPlayer sp) {
        if (isGodspeed(sp)) { godspeedPalm(sp); return; }
        Combat c = gate(sp, Tuning.LIGHTNING_PALM_MIN_LEVEL, "Lightning Palm");
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        if (!ready(sp, PALM_READY, "Lightning Palm", level.m_46467_())) return;
        if (!pay(sp, c, Tuning.LPALM_COST)) return;
        // The ready time is stamped when the cast is paid, not when the windup strikes, so the
        // 50-tick cooldown covers the 14-tick windup.
        PALM_READY.put(sp.m_20148_(), level.m_46467_() + Tuning.LPALM_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Lightning Palm", Tuning.LPALM_COOLDOWN_TICKS);
        WINDUP.put(sp.m_20148_(), 0);
        anim(sp, "lightning_charge");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11737_,
            SoundSource.PLAYERS, 1.2f, 2.0f);
    }

    /** Charges sparks behind the player for 14 ticks, then strikes. */
    private static void tickWindup(ServerPlayer sp, ServerLevel level) {
        Integer t = WINDUP.get(sp.m_20148_());
        if (t == null) return;
        if (!sp.m_6084_() || HatsuEffects.isStunned(sp)) {
            // A broken windup snaps back to idle instead of freezing on charge.
            WINDUP.remove(sp.m_20148_());
            anim(sp, "stop_anim");
            return;
        }
        WINDUP.put(sp.m_20148_(), ++t);
        Vec3 look = Vec3.m_82498_(0, sp.m_146908_());
        Vec3 behind = sp.m_20182_().m_82549_(look.m_82490_(-0.45)).m_82520_(0, 0.95, 0);
        // The spark count rises with the windup, from 1 at t=1 up to 5 at t=14.
        int n = 1 + t / 3;
        level.m_8767_(ParticleTypes.f_175830_, behind.f_82479_, behind.f_82480_, behind.f_82481_, n, 0.25, 0.2, 0.25, 0.25);
        level.m_8767_(BLUE, behind.f_82479_, behind.f_82480_, behind.f_82481_, n, 0.2, 0.2, 0.2, 0);
        // The swell: static gets louder and higher right up to the strike frame.
        if (t % 4 == 0) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12089_,
                SoundSource.PLAYERS, 0.15f + t * 0.02f, 1.6f + t * 0.03f);
        }
        if (t >= Tuning.LPALM_WINDUP_TICKS) {
            WINDUP.remove(sp.m_20148_());
            strike(sp, level);
        }
    }

    /** Runs at the end of the windup: a forward nudge and a hit on the closest enemy ahead. */
    private static void strike(ServerPlayer sp, ServerLevel level) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        anim(sp, "lightning_strike");
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        Vec3 eye = sp.m_146892_();
        Vec3 dir = sp.m_20154_().m_82541_();
        // The spear tip, at the hand, past the body.
        Vec3 tip = eye.m_82549_(dir.m_82490_(1.2)).m_82520_(0, -0.35, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_,
            SoundSource.PLAYERS, 0.5f, 2.0f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12316_,
            SoundSource.PLAYERS, 1.0f, 1.5f);
        level.m_8767_(ParticleTypes.f_175830_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 18, 0.3, 0.3, 0.3, 0.35);

        // A small horizontal push forward on top of the current motion.
        Vec3 dm = sp.m_20184_();
        sp.m_20334_(dm.f_82479_ + dir.f_82479_ * 0.45, dm.f_82480_, dm.f_82481_ + dir.f_82481_ * 0.45);
        sp.f_19864_ = true;

        float amount = damage(sp, c, Tuning.LPALM_BASE_DAMAGE, Tuning.LPALM_DAMAGE_PER_LEVEL, PALM_ID);
        // The search box runs 3.6 blocks along the look direction and is grown by 1.2 on every
        // side. The distance and cone checks below then narrow the hits.
        AABB box = new AABB(eye, eye.m_82549_(dir.m_82490_(Tuning.LPALM_RANGE))).m_82400_(1.2);
        LivingEntity best = null; double bestDist = Double.MAX_VALUE;
        for (Entity e : level.m_6249_(sp, box, x -> hostile(sp, x))) {
            // Distance is measured from the eye to the target's middle height, not to its feet.
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eye);
            double d = to.m_82553_();
            // Half the target's width is added to the reach, so wide mobs whose centre sits just
            // past 3.6 blocks can still be hit.
            if (d > Tuning.LPALM_RANGE + e.m_20205_() * 0.5) continue;
            // A dot product of 0.55 with the unit look vector is a cone of roughly 57 degrees on
            // each side.
            if (to.m_82541_().m_82526_(dir) < 0.55) continue; // must be roughly in front
            if (d < bestDist) { bestDist = d; best = (LivingEntity) e; }
        }
        if (best == null) return;
        Vows.hatsuHurt(best, level.m_269111_().m_269075_(sp), amount);
        HatsuEffects.stun(best, Tuning.LPALM_STUN_TICKS);
        Vec3 at = best.m_20182_().m_82520_(0, best.m_20206_() * 0.5, 0);
        level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, 30, 0.35, 0.5, 0.35, 0.4);
        level.m_8767_(BLUE, at.f_82479_, at.f_82480_, at.f_82481_, 14, 0.3, 0.5, 0.3, 0);
    }

    // -------------------------------------------------------------- Godspeed

    /**
     * Godspeed Lightning Palm: a 4.8-block dash that hits every enemy along the run.
     *
     * No hit: the player is launched along the whole dash at once.
     * Hit:    the player is held in place for a short hit-stop, then launched.
     */
    private static void godspeedPalm(ServerPlayer sp) {
        Combat c = gate(sp, Tuning.GODSPEED_MIN_LEVEL, "Godspeed");
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        if (!ready(sp, GPALM_READY, "Godspeed Lightning Palm", level.m_46467_())) return;
        if (!pay(sp, c, Tuning.GPALM_COST)) return;
        GPALM_READY.put(sp.m_20148_(), level.m_46467_() + Tuning.GPALM_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Godspeed Lightning Palm", Tuning.GPALM_COOLDOWN_TICKS);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);

        Vec3 look = sp.m_20154_().m_82541_();
        Vec3 dash = look.m_82490_(Tuning.GPALM_DASH_SPEED);
        // This is the horizontal perpendicular of the look vector, scaled to 0.45, so the two
        // streaks run 0.9 blocks apart. A look straight up or down gives a zero vector here.
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_().m_82490_(0.45);
        Vec3 from = sp.m_20182_();
        // Two streaks of lightning drawn along the run.
        for (double t = 0; t <= Tuning.GPALM_DASH_SPEED; t += 0.3) {
            Vec3 p = from.m_82549_(look.m_82490_(t));
            level.m_8767_(HxHParticles.KILLUA_LIGHTNING.get(), p.f_82479_ + side.f_82479_, p.f_82480_ + 0.9, p.f_82481_ + side.f_82481_,
                1, 0.05, 0.05, 0.05, 0.01);
            level.m_8767_(HxHParticles.KILLUA_LIGHTNING.get(), p.f_82479_ - side.f_82479_, p.f_82480_ + 0.9, p.f_82481_ - side.f_82481_,
                1, 0.05, 0.05, 0.05, 0.01);
        }

        float amount = damage(sp, c, Tuning.GPALM_BASE_DAMAGE, Tuning.GPALM_DAMAGE_PER_LEVEL, PALM_ID);
        // The player's box swept along the dash, widened by 2.5 blocks.
        AABB box = sp.m_20191_().m_82369_(dash).m_82400_(Tuning.GPALM_HIT_RADIUS);
        List<LivingEntity> hits = level.m_6443_(LivingEntity.class, box, e -> hostile(sp, e));
        // Every enemy in the run is hit and stunned.
        for (LivingEntity target : hits) godspeedStrike(sp, amount, target, level);
        // Fall protection and the reset counter start before the hit-stop or launch, so the held
        // ticks count toward the 6-tick floor.
        NO_FALL.add(sp.m_20148_());
        RUSH_AIR.put(sp.m_20148_(), 0);
        if (hits.isEmpty()) {
            launch(sp, dash);
        } else {
            // Hit-stop: the player hangs at the strike point before the dash.
            sp.m_20256_(Vec3.f_82478_);
            sp.f_19864_ = true;
            // Setting the motion only on the server does not stop the client's own prediction, so
            // the zero motion is also sent to the player directly.
            sp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(sp));
            HIT_STOP.put(sp.m_20148_(), new Stop(Tuning.GPALM_HITSTOP_TICKS, dash, sp.m_20182_()));
        }
        // The flash: centred on the first body hit, or ahead of the player on a miss.
        Vec3 centre = hits.isEmpty() ? from.m_82549_(look.m_82490_(3.0)) : hits.get(0).m_20182_();
        // On a hit, godspeedStrike has already drawn a sphere on each target, so only a miss draws
        // one here.
        if (hits.isEmpty()) lightningSphere(level, centre.f_82479_, centre.f_82480_ + 1.0, centre.f_82481_, 25, 1.0, 2.2);
        level.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, SoundEvents.f_12521_,
            SoundSource.PLAYERS, 1.3f, 1.5f);
        anim(sp, "punch1");
    }

    /** The godspeed hit: damage, a 3-second stun and a visible flash. */
    private static void godspeedStrike(ServerPlayer sp, float amount, LivingEntity target, ServerLevel level) {
        // Clear the invulnerability window so this hit always lands.
        target.f_19802_ = 0;
        Vows.hatsuHurt(target, level.m_269111_().m_269075_(sp), amount);
        HatsuEffects.stun(target, Tuning.GPALM_STUN_TICKS); // 3 s
        // A stunned target stands where it is instead of flying off.
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;
        if (target instanceof ServerPlayer tp)
            tp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(tp));
        // Full stop for mobs: drop the target, stop moving, defuse creepers.
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            // A swell direction of -1 makes a charging creeper start to calm down instead of
            // exploding while stunned.
            if (mob instanceof net.minecraft.world.entity.monster.Creeper creeper) creeper.m_32283_(-1);
        }
        Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        auraBurst(level, target, 5);
        // Keep sparking on the victim for the next 12 ticks.
        HIT_FX.computeIfAbsent(sp.m_20148_(), k -> new ConcurrentHashMap<>()).put(target.m_20148_(), Tuning.GPALM_HIT_FX_TICKS);
        lightningSphere(level, at.f_82479_, at.f_82480_, at.f_82481_, 25, 1.0, 2.2);
        level.m_8767_(HxHParticles.KILLUA_LIGHTNING.get(), target.m_20185_(), target.m_20186_() + 0.8, target.m_20189_(),
            6, 0.2, 0.3, 0.2, 0.02);
        // Flash frame.
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
    }

    /** One burst of sparks around a body; follows it as it moves. */
    private static void auraBurst(ServerLevel level, LivingEntity e, int scale) {
        double w = e.m_20205_() * 0.6, h = e.m_20206_();
        double y = e.m_20186_() + h * 0.5;
        level.m_8767_(HxHParticles.KILLUA_LIGHTNING.get(), e.m_20185_(), y, e.m_20189_(),
            3 * scale, w, h * 0.45, w, 0.01);
        level.m_8767_(ParticleTypes.f_175830_, e.m_20185_(), y, e.m_20189_(),
            2 * scale, w, h * 0.45, w, 0.25);
        level.m_8767_(BLUE, e.m_20185_(), y, e.m_20189_(), 2 * scale, w, h * 0.45, w, 0);
    }

    /** Sparks on each victim until its window runs out or it dies. */
    private static void tickHitFx(ServerPlayer sp, ServerLevel level) {
        Map<UUID, Integer> m = HIT_FX.get(sp.m_20148_());
        if (m == null) return;
        java.util.Iterator<Map.Entry<UUID, Integer>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            int left = en.getValue();
            // Entries are removed once their ticks are used up, or when the victim is no longer a
            // living entity in this level. A victim in another dimension or out of loaded chunks
            // is dropped as well.
            if (left <= 0 || !(level.m_8791_(en.getKey()) instanceof LivingEntity le) || !le.m_6084_()) {
                it.remove(); continue;
            }
            auraBurst(level, le, 2);
            // Putting a new value for the current key does not upset the entry-set iterator of a
            // ConcurrentHashMap.
            m.put(en.getKey(), left - 1);
        }
        // The hitter's empty map is removed so HIT_FX does not keep per-player entries with
        // nothing in them.
        if (m.isEmpty()) HIT_FX.remove(sp.m_20148_());
    }

    /** Random points in a spherical shell between minR and minR + spread. */
    private static void lightningSphere(ServerLevel level, double x, double y, double z,
                                        int count, double minR, double spread) {
        for (int i = 0; i < count; i++) {
            // phi is taken as acos of a uniform value in [-1,1], which spreads the points evenly
            // over the sphere instead of bunching them at the poles.
            double theta = RND.nextDouble() * Math.PI * 2, phi = Math.acos(2 * RND.nextDouble() - 1);
            double r = minR + RND.nextDouble() * spread;
            level.m_8767_(HxHParticles.KILLUA_LIGHTNING.get(),
                x + r * Math.sin(phi) * Math.cos(theta), y + r * Math.cos(phi),
                z + r * Math.sin(phi) * Math.sin(theta), 1, 0, 0, 0, 0.01);
        }
    }

    private static void launch(ServerPlayer sp, Vec3 v) {
        sp.m_20256_(v);
        sp.f_19864_ = true;
        sp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(sp));
    }

    private static void tickHitStop(ServerPlayer sp) {
        Stop st = HIT_STOP.get(sp.m_20148_());
        if (st == null) return;
        if (!sp.m_6084_()) { HIT_STOP.remove(sp.m_20148_()); return; }
        // Decrement before the check: a Stop built with 2 ticks holds the player for one tick, and
        // the dash is launched on the next tick.
        if (--st.ticks > 0) {
            sp.m_20256_(Vec3.f_82478_);
            sp.f_19864_ = true;
            sp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(sp));
            // Snap back to the anchor if the player drifted more than 0.2 blocks.
            if (sp.m_20182_().m_82557_(st.anchor) > 0.04)
                sp.f_8906_.m_9774_(st.anchor.f_82479_, st.anchor.f_82480_, st.anchor.f_82481_, sp.m_146908_(), sp.m_146909_());
            return;
        }
        HIT_STOP.remove(sp.m_20148_());
        launch(sp, st.dash);
    }

    /** Resets fall distance after the dash until the player lands (at least 6 ticks). */
    private static void tickRush(ServerPlayer sp) {
        Integer t = RUSH_AIR.get(sp.m_20148_());
        if (t == null) return;
        sp.f_19789_ = 0;
        // Held for several ticks even on ground, so a dash that starts grounded
        // still keeps the window open.
        if (!sp.m_6084_() || (t >= 6 && sp.m_20096_())) { RUSH_AIR.remove(sp.m_20148_()); return; }
        RUSH_AIR.put(sp.m_20148_(), t + 1);
    }

    // ---------------------------------------------------------------- Lv 25

    public static void thunderbolt(ServerPlayer sp) {
        Combat c = gate(sp, Tuning.LIGHTNING_BOLT_MIN_LEVEL, "Thunderbolt");
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        if (!ready(sp, BOLT_READY, "Thunderbolt", level.m_46467_())) return;
        if (!pay(sp, c, Tuning.BOLT_COST)) return;
        BOLT_READY.put(sp.m_20148_(), level.m_46467_() + Tuning.BOLT_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Thunderbolt", Tuning.BOLT_COOLDOWN_TICKS);
        // A small forward push plus a strong upward velocity; the bolt fires at the apex.
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        Vec3 flat = Vec3.m_82498_(0, sp.m_146908_());
        // The leap sets the velocity outright and replaces the current motion, unlike the nudge in
        // strike, which adds to it.
        sp.m_20334_(flat.f_82479_ * Tuning.BOLT_LEAP_FORWARD, Tuning.BOLT_LEAP_SPEED, flat.f_82481_ * Tuning.BOLT_LEAP_FORWARD);
        sp.f_19864_ = true;
        sp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(sp));
        LEAP.put(sp.m_20148_(), 0);
        NO_FALL.add(sp.m_20148_());
        level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 0.2, sp.m_20189_(),
            25, 0.4, 0.1, 0.4, 0.3);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12089_,
            SoundSource.PLAYERS, 0.6f, 1.8f);
    }

    private static void tickLeap(ServerPlayer sp, ServerLevel level) {
        Integer t = LEAP.get(sp.m_20148_());
        if (t == null) return;
        if (!sp.m_6084_()) { LEAP.remove(sp.m_20148_()); return; }
        LEAP.put(sp.m_20148_(), ++t);
        sp.f_19789_ = 0;
        level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(),
            3, 0.3, 0.4, 0.3, 0.15);
        // The bolt strikes at the APEX, with a floor of a few ticks and a 16-tick cap.
        boolean apex = sp.m_20184_().f_82480_ <= 0.05 && t >= 4;
        if (apex || t >= Tuning.BOLT_MAX_AIR_TICKS) { LEAP.remove(sp.m_20148_()); callBolt(sp, level); }
    }

    /** Where the bolt lands: enemy on the crosshair, else a block, else down 30. */
    private static Vec3 aimPoint(ServerPlayer sp, ServerLevel level) {
        Vec3 eye = sp.m_146892_();
        Vec3 dir = sp.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(dir.m_82490_(Tuning.BOLT_RANGE));
        BlockHitResult block = level.m_45547_(new ClipContext(eye, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // The entity search is cut at the first solid block, so enemies behind walls are never
        // picked.
        double limit = block.m_6662_() == HitResult.Type.MISS ? Tuning.BOLT_RANGE : block.m_82450_().m_82554_(eye);
        EntityHitResult ent = ProjectileUtil.m_37304_(level, sp, eye, eye.m_82549_(dir.m_82490_(limit)),
            sp.m_20191_().m_82369_(dir.m_82490_(limit)).m_82400_(1),
            e -> hostile(sp, e) && e.m_6087_());
        if (ent != null) return ent.m_82450_();
        if (block.m_6662_() != HitResult.Type.MISS) return block.m_82450_();
        BlockHitResult down = level.m_45547_(new ClipContext(end, end.m_82520_(0, -30, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // If the downward trace also misses, the bolt lands in mid-air at the 40-block point.
        return down.m_6662_() == HitResult.Type.MISS ? end : down.m_82450_();
    }

    private static void callBolt(ServerPlayer sp, ServerLevel level) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        Vec3 p = aimPoint(sp, level);
        visualBolt(level, p.f_82479_, p.f_82480_, p.f_82481_);
        level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_, 40, 0.8, 0.5, 0.8, 0.5);
        level.m_8767_(BLUE, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_, 20, 0.7, 0.4, 0.7, 0);
        float amount = damage(sp, c, Tuning.BOLT_BASE_DAMAGE, Tuning.BOLT_DAMAGE_PER_LEVEL, BOLT_ID);
        // The box is 5.2 wide and 7.2 tall around the impact point. The radius check below,
        // measured to the feet, is what finally decides a hit.
        AABB box = new AABB(p, p).m_82377_(Tuning.BOLT_RADIUS, 3.6, Tuning.BOLT_RADIUS);
        for (Entity e : level.m_6249_(sp, box, x -> hostile(sp, x))) {
            double d = e.m_20182_().m_82554_(p);
            if (d > Tuning.BOLT_RADIUS + e.m_20205_() * 0.5 + 0.5) continue;
            LivingEntity le = (LivingEntity) e;
            Vows.hatsuHurt(le, level.m_269111_().m_269075_(sp), amount);
            HatsuEffects.stun(le, Tuning.BOLT_STUN_TICKS);
        }
    }

    private static void visualBolt(ServerLevel level, double x, double y, double z) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) return;
        bolt.m_6027_(x, y, z);
        // The bolt is only for show; the damage comes from callBolt alone.
        bolt.m_20874_(true); // visual only: the damage is dealt by callBolt
        level.m_7967_(bolt);
    }

    // --------------------------------------------------------------- Lv 45

    public static void toggleGodspeed(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !canUse(c)) return;
        if (isGodspeed(sp)) { godspeedOff(sp, true); return; }
        if (c.getHatsuLevel() < Tuning.GODSPEED_MIN_LEVEL) {
            sp.m_5661_(Component.m_237113_("§cGodspeed unlocks at Level 45"), true);
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: your aura will not answer"), true);
            return;
        }
        if (!pay(sp, c, Tuning.GODSPEED_START_COST)) return;
        // Godspeed seals Ren.
        if (c.isAuraActive()) net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
        GODSPEED.add(sp.m_20148_());
        DODGE.put(sp.m_20148_(), Tuning.WHIRLWIND_CHANCE);
        applySpeed(sp, true);
        sp.m_5661_(Component.m_237113_("§b⚡ Godspeed: On §7(Ren is sealed, Whirlwind is active)"), true);
        if (sp.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 1.0f, 1.6f);
            level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                50, 0.5, 0.9, 0.5, 0.5);
            // A spread of 0 puts all 300 points on a thin shell of radius 3.
            lightningSphere(level, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 300, 3.0, 0.0);
            level.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 1, 0, 0, 0, 0);
        }
    }

    /** Public toggle-off; shows the "Godspeed: Off" message. */
    public static void endGodspeed(ServerPlayer sp) { godspeedOff(sp, true); }

    private static void godspeedOff(ServerPlayer sp, boolean message) {
        // Nothing happens if Godspeed was already off, so calling this twice does not send the
        // message twice or touch the attribute.
        if (!GODSPEED.remove(sp.m_20148_())) return;
        DODGE.remove(sp.m_20148_());
        applySpeed(sp, false);
        if (message) sp.m_5661_(Component.m_237113_("§7Godspeed: Off"), true);
    }

    private static void applySpeed(Player p, boolean on) {
        AttributeInstance inst = p.m_21051_(Attributes.f_22279_);
        if (inst == null) return;
        // The old modifier is always removed first, so adding it again never stacks two copies
        // under the same UUID.
        inst.m_22120_(SPEED_ID);
        if (on) inst.m_22118_(new AttributeModifier(SPEED_ID,
            "Godspeed", Tuning.GODSPEED_SPEED, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void tickGodspeed(ServerPlayer sp, ServerLevel level) {
        Combat c = Combat.get(sp);
        if (c == null || !canUse(c) || ExtrasHooks.hatsuForced(sp)) {
            godspeedOff(sp, true);
            return;
        }
        // Upkeep per tick; Godspeed ends when the aura cannot pay it.
        float upkeep = Tuning.GODSPEED_UPKEEP / 20f;
        if (c.getCurrentEnergy() < upkeep) {
            sp.m_5661_(Component.m_237113_("§cGodspeed ends: your aura is spent"), true);
            godspeedOff(sp, false);
            return;
        }
        c.consumeEnergy(upkeep);
        // Ren is forced off every tick, so turning it back on during Godspeed lasts at most one
        // tick.
        if (c.isAuraActive()) net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
        // Whole-body sparks while Godspeed is on.
        double w = sp.m_20205_() * 0.6, h = sp.m_20206_();
        level.m_8767_(HxHParticles.KILLUA_LIGHTNING.get(), sp.m_20185_(), sp.m_20186_() + h * 0.5, sp.m_20189_(),
            3, w, h * 0.45, w, 0.01);
        level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + h * 0.5, sp.m_20189_(),
            2, w, h * 0.45, w, 0.25);
        level.m_8767_(BLUE, sp.m_20185_(), sp.m_20186_() + h * 0.5, sp.m_20189_(), 2, w, h * 0.45, w, 0);
        // f_19797_ is the entity tick count, so the hum plays once every 100 ticks.
        if (sp.f_19797_ % 100 == 0)
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12089_,
                SoundSource.PLAYERS, 0.1f, 2.0f);
        if (RND.nextInt(30) == 0) {
            Vec3 a = sp.m_20182_().m_82520_((RND.nextDouble() - 0.5) * 2, RND.nextDouble() * h,
                (RND.nextDouble() - 0.5) * 2);
            level.m_8767_(ParticleTypes.f_123810_, a.f_82479_, a.f_82480_, a.f_82481_, 3, 0.1, 0.1, 0.1, 0.05);
        }
    }

    /**
     * @return true if Whirlwind dodged the incoming hit. Rolls the current chance,
     *         notifies on a success, and lowers the chance for next time.
     */
    public static boolean whirlwindDodges(ServerPlayer sp) {
        if (!isGodspeed(sp)) return false;
        double chance = DODGE.getOrDefault(sp.m_20148_(), Tuning.WHIRLWIND_CHANCE);
        if (RND.nextDouble() < chance) {
            // Each dodge lowers the chance by 10 points: 80%, 70% and so on down to 0. Any failed
            // roll puts it back to 80%.
            double next = Math.max(0.0, chance - Tuning.WHIRLWIND_STEP);
            DODGE.put(sp.m_20148_(), next);
            sp.m_5661_(Component.m_237113_(
                "§b⚡ Whirlwind §7(next dodge " + Math.round(next * 100) + "%)"), true);
            if (sp.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                    14, 0.4, 0.6, 0.4, 0.4);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_,
                    SoundSource.PLAYERS, 0.5f, 2.0f);
            }
            return true;
        }
        DODGE.put(sp.m_20148_(), Tuning.WHIRLWIND_CHANCE); // a failed dodge resets the chance to 80%
        return false;
    }

    // ------------------------------------------------------------------ tick

    public static void tick(ServerPlayer sp) {
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        UUID id = sp.m_20148_();
        // With the kit gone, every per-player state is dropped so Godspeed speed, hit-stop holds
        // and fall protection do not outlive the kit.
        if (!canUse(Combat.get(sp))) {
            // Never leave an ability active on a player whose kit just changed.
            if (isGodspeed(sp) || WINDUP.containsKey(id) || LEAP.containsKey(id)
                    || RUSH_AIR.containsKey(id) || HIT_STOP.containsKey(id)) clear(sp);
            return;
        }
        // Godspeed upkeep runs before the other ticks, so when the aura is spent it turns off on
        // the same tick.
        if (isGodspeed(sp)) tickGodspeed(sp, level);
        tickWindup(sp, level);
        tickHitStop(sp);
        tickRush(sp);
        tickHitFx(sp, level);
        tickLeap(sp, level);
        // NO_FALL is only cleared on ground once neither the leap nor the dash window is still
        // running; clearing it earlier would bring back fall damage from a takeoff tick that was
        // still grounded.
        if (NO_FALL.contains(id) && sp.m_20096_() && !LEAP.containsKey(id) && !RUSH_AIR.containsKey(id))
            NO_FALL.remove(id);
    }

    /** True while a Thunderbolt leap or Godspeed dash protects the player from fall damage. */
    public static boolean noFall(Player p) { return NO_FALL.contains(p.m_20148_()); }

    public static void clear(Player p) {
        UUID id = p.m_20148_();
        GODSPEED.remove(id);
        DODGE.remove(id);
        WINDUP.remove(id);
        RUSH_AIR.remove(id);
        HIT_FX.remove(id);
        HIT_STOP.remove(id);
        LEAP.remove(id);
        NO_FALL.remove(id);
        PALM_READY.remove(id);
        BOLT_READY.remove(id);
        GPALM_READY.remove(id);
        // The speed modifier is removed even when Godspeed was not on. Cooldown stamps are cleared
        // too, so a cleared player can cast again at once.
        applySpeed(p, false);
    }
}
