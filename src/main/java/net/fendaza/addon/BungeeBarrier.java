package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bungee Barrier (L20). Puts a sheet of gum in front of the caster that catches enemy
 * projectiles crossing it and holds them in place. Pressing Z again (or holding it for
 * 200 ticks) releases the sheet and fires every caught projectile back. If the caster
 * can no longer use the ability, the barrier dissolves and the caught projectiles drop.
 */
public final class BungeeBarrier {
    private BungeeBarrier() {}

    public static final String ID = "gum_barrier";
    private static final String NAME = "Bungee Barrier";

    /** Pink dust for the caught projectiles + firing-back motes. */
    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(0.92f, 0.42f, 0.84f), 1.3f);
    private static final DustParticleOptions PINK_DARK =
            new DustParticleOptions(new Vector3f(0.78f, 0.25f, 0.68f), 1.0f);

    /**
     * One captured projectile: its UUID plus its fixed position relative to the sheet, so it can
     * be re-placed each tick as the sheet turns with the caster.
     */
    private static final class Caught {
        UUID id;
        double du, dy, dn;   // offset along sideways, up, and along the sheet's normal
        /**
         * Speed at the moment of capture; fireBack scales it by 1.5 and clamps it to 2.2..4.0.
         */
        double speed;        // pre-catch speed
    }

    /** Per-player barrier state. */
    private static final class Shield {
        /**
         * Ticks since the barrier went up; tick() releases the barrier once this reaches 200.
         */
        int age;
        /** The projectiles it caught; all fired back on release. */
        final List<Caught> caught = new ArrayList<>();
        /** Outward (forward) direction of the sheet. */
        Vec3 normal = new Vec3(0, 0, 1);
        /** Center of the sheet. */
        Vec3 center = Vec3.f_82478_;
        /** The aura-hands spawned for the barrier; removed when it ends. */
        final List<AuraEntity> hands = new ArrayList<>();
    }

    /**
     * At most one live barrier per player UUID. The entry is removed before cleanup in release,
     * drop and clear, so a second Z after release starts a new cast.
     */
    private static final Map<UUID, Shield> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Game time at which the cooldown ends. A missing entry reads as 0, which means ready.
     */
    private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();

    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(ID, BungeeBarrier::use);
    }

    public static void use(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!BungeeGum.canUse(c)) { sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Bungee Gum"), true); return; }
        if (c.getHatsuLevel() < Tuning.BARRIER_MIN_LEVEL) { sp.m_5661_(Component.m_237113_("§cBungee Barrier unlocks at Level 20"), true); return; }
        if (ExtrasHooks.hatsuForced(sp)) { sp.m_5661_(Component.m_237113_("§5Forced Zetsu: your aura will not answer"), true); return; }
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        // An existing barrier turns this press into a release. The cooldown and energy checks
        // below only guard a new cast.
        Shield s = SHIELDS.get(sp.m_20148_());
        if (s != null) { // second Z — drop it and fire back what was caught
            release(sp, s, level, true);
            return;
        }

        long now = level.m_46467_();
        // Remaining cooldown ticks, floored at 0 so a past ready time never gives a negative
        // value.
        if (ChainManager.onCooldown(sp, NAME,
                (int) Math.max(0, READY_AT.getOrDefault(sp.m_20148_(), 0L) - now))) return;
        if (c.getCurrentEnergy() < Tuning.BARRIER_COST) { sp.m_5661_(Component.m_237113_("§cNot enough energy"), true); return; }
        c.consumeEnergy(Tuning.BARRIER_COST);

        Shield n = new Shield();
        // The sheet is placed before it is stored, so the first tick already has a real center and
        // normal and not the defaults.
        place(sp, n);
        spawnHandAuras(sp, level, n);
        SHIELDS.put(sp.m_20148_(), n);

        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12392_, SoundSource.PLAYERS, 1.5f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12393_, SoundSource.PLAYERS, 1.2f, 1.2f);
        sp.m_5661_(Component.m_237113_("§dBungee Barrier §7(Z again to let go and fire back what it caught)"),
                true);
    }

    /** Spawn the three aura-hands for the barrier. */
    private static void spawnHandAuras(ServerPlayer sp, ServerLevel level, Shield s) {
        for (int mode : new int[] { 1, 2, 3 }) {
            AuraEntity a = new AuraEntity(ModEntities.AURA_ENTITY.get(), level);
            a.m_6034_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
            a.setOwner(sp);
            a.setHand(mode);
            a.setAuraColorIndex(AbilityRegistry.getOrCreatePlayerAuraColor(sp) - 1);
            a.setAuraType(0);
            level.m_7967_(a);
            s.hands.add(a);
        }
    }

    private static void dropAura(Shield s) {
        for (AuraEntity a : s.hands) if (!a.m_213877_()) a.m_146870_();
        s.hands.clear();
    }

    private static void place(ServerPlayer sp, Shield s) {
        Vec3 look = sp.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves almost no horizontal part. In that case the
        // previous normal is kept, because normalizing a near-zero vector is unstable.
        s.normal = flat.m_82556_() < 1.0E-4 ? s.normal : flat.m_82541_();
        // The sheet's CENTER sits 2.4 blocks straight out in front of your body.
        s.center = new Vec3(sp.m_20185_(), sp.m_20186_() + sp.m_20206_() * 0.5, sp.m_20189_())
                .m_82549_(s.normal.m_82490_(Tuning.BARRIER_DISTANCE));
    }

    /** Horizontal vector along the sheet. */
    private static Vec3 sideways(Shield s) {
        // The normal turned 90 degrees about the vertical axis. Since the normal is flat and of
        // unit length, this is also a flat unit vector, so du offsets are in blocks.
        return new Vec3(-s.normal.f_82481_, 0, s.normal.f_82479_);
    }

    public static void tick(ServerPlayer sp) {
        Shield s = SHIELDS.get(sp.m_20148_());
        if (s == null) return;
        Combat c = Combat.get(sp);
        // These checks mirror the gates in use(). If any of them fails mid-hold, the barrier drops
        // without firing anything and without a cooldown.
        if (c == null || !BungeeGum.canUse(c) || !sp.m_6084_() || ExtrasHooks.hatsuForced(sp)
                || !(sp.m_9236_() instanceof ServerLevel level)) {
            // The caster can no longer hold it: the barrier dissolves and the caught projectiles drop.
            drop(sp, s);
            return;
        }
        s.age++;
        // The sheet is placed again every tick so that it follows the caster's current aim. Held
        // projectiles are then snapped to that new position.
        place(sp, s);
        holdCaught(s, level);
        catchNew(sp, s, level);
        if (s.age >= Tuning.BARRIER_MAX_TICKS) release(sp, s, level, true); // auto-release after 200 ticks
    }

    /** World-space point on the sheet at offsets (du along sideways, dy up, dn along forward). */
    private static Vec3 worldPoint(Shield s, double du, double dy, double dn) {
        return s.center.m_82549_(sideways(s).m_82490_(du))
                .m_82520_(0, dy, 0)
                .m_82549_(s.normal.m_82490_(dn));
    }

    /**
     * Keep every caught projectile on-sheet: snapped to its offset (so it follows the
     * player's aim), with its velocity cancelled and gravity off.
     */
    private static void holdCaught(Shield s, ServerLevel level) {
        Iterator<Caught> it = s.caught.iterator();
        while (it.hasNext()) {
            Caught k = it.next();
            Entity e = level.m_8791_(k.id);
            // Projectiles that have despawned or died are dropped from the list, which frees their
            // slot under the 32 cap.
            if (!(e instanceof Projectile p && p.m_6084_())) { it.remove(); continue; }
            p.m_146884_(worldPoint(s, k.du, k.dy, k.dn));
            p.m_20256_(Vec3.f_82478_);
            p.m_20242_(true);
            // Marks the entity as moved so that the teleport and the zeroed velocity reach
            // clients.
            p.f_19812_ = true;
        }
    }

    /** Catchable: any live enemy projectile, except fireball-type projectiles and fishing hooks. */
    private static boolean catchable(ServerPlayer sp, Entity e) {
        // Fireball-type projectiles and fishing hooks are never caught. Anything the caster owns,
        // or that an ally owns, is ignored. Ownerless projectiles count as enemies.
        if (!(e instanceof Projectile p)
                || e instanceof AbstractHurtingProjectile || e instanceof FishingHook) return false;
        if (!e.m_6084_() || e.m_213877_()) return false;
        Entity owner = p.m_19749_();
        return owner != sp && (owner == null || !AllianceUtils.isAlly(owner, sp));
    }

    /**
     * Catch projectiles crossing the sheet's plane within its area, freezing them on-sheet
     * (pink dust + sound).
     */
    private static void catchNew(ServerPlayer sp, Shield s, ServerLevel level) {
        // Hard cap of 32 held projectiles. It is checked again inside the loop because several can
        // be caught in one tick.
        if (s.caught.size() >= Tuning.BARRIER_MAX_CAUGHT) return;
        double reach = 8.5;
        // A cube that reaches 8.5 blocks out from the center. This is larger than the 2.5 by 1.8
        // half-size sheet, so fast projectiles about to cross are still scanned.
        AABB area = new AABB(s.center, s.center).m_82400_(reach);
        Vec3 side = sideways(s);
        for (Projectile p : level.m_6443_(Projectile.class, area, e -> catchable(sp, e))) {
            if (s.caught.size() >= Tuning.BARRIER_MAX_CAUGHT) break;
            if (isCaught(s, p)) continue;
            Vec3 pos = p.m_20182_();
            Vec3 vel = p.m_20184_();
            // Signed distance from the plane now and after one tick of motion.
            Vec3 rel0 = pos.m_82546_(s.center);
            Vec3 rel1 = pos.m_82549_(vel).m_82546_(s.center);
            double n0 = rel0.m_82526_(s.normal);
            double n1 = rel1.m_82526_(s.normal);
            double half = Tuning.BARRIER_THICKNESS;
            // A projectile counts as crossing if it jumps from one side of the 0.7 band to the
            // other within one tick, or if it is inside the band now or will be next tick.
            boolean through = (n0 > half && n1 < -half) || (n0 < -half && n1 > half)
                    || (Math.abs(n0) <= half) || (Math.abs(n1) <= half);
            if (!through) continue;
            // Where it crosses the plane; only hits inside the sheet's rectangle count.
            double t = Math.abs(n0) <= half ? 0 : Math.min(1, Math.max(0, n0 / (n0 - n1)));
            Vec3 hitPoint = pos.m_82549_(vel.m_82490_(t));
            Vec3 rel = hitPoint.m_82546_(s.center);
            double du = rel.m_82526_(side);
            double dy = rel.f_82480_;
            // The sheet is 5 blocks wide (plus or minus 2.5) and 3.6 blocks tall (plus or minus
            // 1.8) around its center.
            if (Math.abs(du) > Tuning.BARRIER_HALF_WIDTH || Math.abs(dy) > Tuning.BARRIER_HALF_HEIGHT) continue;
            Caught k = new Caught();
            k.id = p.m_20148_();
            k.du = du;
            k.dy = dy;
            k.dn = n0 >= 0 ? 0.25 : -0.25; // hang on the side it came from, just off the sheet
            k.speed = vel.m_82553_();
            s.caught.add(k);
            p.m_146884_(worldPoint(s, k.du, k.dy, k.dn));
            p.m_20256_(Vec3.f_82478_);
            p.m_20242_(true);
            p.f_19812_ = true;
            level.m_8767_(PINK, p.m_20185_(), p.m_20186_(), p.m_20189_(), 10, 0.25, 0.25, 0.25, 0.03);
            level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12391_, SoundSource.PLAYERS, 1.2f, 1.0f);
        }
    }

    private static boolean isCaught(Shield s, Entity e) {
        for (Caught k : s.caught) if (k.id.equals(e.m_20148_())) return true;
        return false;
    }

    /** Let go: fire every caught projectile back, and start the cooldown if asked. */
    private static void release(ServerPlayer sp, Shield s, ServerLevel level, boolean withCooldown) {
        // Removed from the map first, so a tick running during release finds no barrier.
        SHIELDS.remove(sp.m_20148_());
        dropAura(s);
        int n = 0;
        for (Caught k : s.caught) {
            Entity e = level.m_8791_(k.id);
            // Projectiles that are gone or dead are skipped and not counted in the "fired back"
            // total.
            if (!(e instanceof Projectile p) || !e.m_6084_()) continue;
            fireBack(sp, p, k, level);
            n++;
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12389_, SoundSource.PLAYERS, 1.5f, 0.9f);
        if (n > 0) level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11847_, SoundSource.PLAYERS, 1.0f, 0.8f);
        s.caught.clear();
        // 100 ticks. READY_AT and ChainManager are both set, because use() checks its cooldown
        // through both.
        if (withCooldown) { READY_AT.put(sp.m_20148_(), level.m_46467_() + Tuning.BARRIER_COOLDOWN_TICKS); ChainManager.startCooldown(sp, NAME, Tuning.BARRIER_COOLDOWN_TICKS); }
        sp.m_5661_(Component.m_237113_(n > 0
                ? "§dBungee Barrier: fired back " + n
                : "§7Bungee Barrier: released"), true);
    }

    /**
     * Fire a caught projectile at its original shooter, or else at the nearest foe, or straight
     * along the caster's look if there is none. The caster becomes the projectile's owner.
     */
    private static void fireBack(ServerPlayer sp, Projectile p, Caught k, ServerLevel level) {
        // The original shooter first; past 64 blocks (or dead/ally) it falls back to the nearest foe.
        LivingEntity target = null;
        if (p.m_19749_() instanceof LivingEntity shooter && shooter.m_6084_()
                && shooter != sp && !AllianceUtils.isAlly(shooter, sp) && shooter.m_20280_(p) <= Tuning.BARRIER_RETURN_RANGE * Tuning.BARRIER_RETURN_RANGE) {
            target = shooter;
        }
        if (target == null) target = nearestFoe(sp, p, level);
        Vec3 from = p.m_20182_();
        Vec3 dir = (target != null)
                ? BungeeGum.centerOf(target).m_82546_(from)
                : sp.m_20154_().m_82541_();
        // If the target's center sits on the projectile, it falls back to the look vector, because
        // normalizing a zero vector would fail.
        if (target != null) dir = dir.m_82556_() < 1.0E-4 ? sp.m_20154_() : dir.m_82541_();
        // Example: caught at 1.0 gives 1.5, raised to 2.2. Caught at 3.0 gives 4.5, capped to 4.0.
        double speed = Math.min(4.0, Math.max(Tuning.BARRIER_RETURN_SPEED, k.speed * 1.5));
        // Re-own it to the caster and send it flying.
        p.m_5602_(sp);
        // Gravity stays off, so the projectile flies straight along the aimed line.
        p.m_20242_(true);
        p.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, (float) speed, 0f);
        p.f_19812_ = true;
        p.f_19864_ = true;
        level.m_8767_(PINK, from.f_82479_, from.f_82480_, from.f_82481_, 6, 0.2, 0.2, 0.2, 0.02);
    }

    /**
     * The firing-back target: nearest living thing within 64 blocks of the projectile that isn't
     * the caster, an ally, an armor stand, or a creative/spectator player.
     */
    private static LivingEntity nearestFoe(ServerPlayer sp, Entity from, ServerLevel level) {
        LivingEntity best = null;
        // Starts at 64 squared, so only entities closer than 64 blocks can win, even though the
        // box corners reach further.
        double bestD = Tuning.BARRIER_RETURN_RANGE * Tuning.BARRIER_RETURN_RANGE;
        AABB box = from.m_20191_().m_82400_(Tuning.BARRIER_RETURN_RANGE);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == sp || !e.m_6084_() || e instanceof ArmorStand) continue;
            if (AllianceUtils.isAlly(e, sp)) continue;
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            double d = e.m_20280_(from);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** Dissolve without firing anything back — everything still on the net is lost. */
    private static void drop(ServerPlayer sp, Shield s) {
        SHIELDS.remove(sp.m_20148_());
        dropAura(s);
        if (sp.m_9236_() instanceof ServerLevel level) {
            for (Caught k : s.caught) {
                // Only gravity is restored. Velocity was zeroed while held, so the projectile
                // drops straight down.
                if (level.m_8791_(k.id) instanceof Projectile p) p.m_20242_(false); // let it fall again
            }
        }
        s.caught.clear();
    }

    public static void clear(Player p) {
        Shield s = SHIELDS.remove(p.m_20148_());
        READY_AT.remove(p.m_20148_());
        // Unlike drop(), this also forgets the cooldown and works from any Player. It only touches
        // projectiles if the player's level is a ServerLevel.
        if (s != null) dropAura(s);
        // Things the barrier was holding must not float forever if it never got released.
        if (s != null && p.m_9236_() instanceof ServerLevel level) {
            for (Caught k : s.caught) {
                if (level.m_8791_(k.id) instanceof Projectile pr) pr.m_20242_(false);
            }
        }
    }
}
