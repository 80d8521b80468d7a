/*
 * Runs a charge-then-throw ability for players whose current kit is 11. toggle pays the up-front
 * energy and moves the player's State into CHARGING. From then on, tick hovers the player toward a
 * point above and ahead of the start, drains energy every 20 ticks and counts charge up to 80.
 * setZHeld only flags a release; the next tick either disperses the orbs or calls hurl. hurl adds
 * two Orb records to one shared list, and tickGlobal advances them each server tick, exploding
 * each one on block or entity contact or when its lifetime runs out. After ending or throwing,
 * State stays in FALLING until the player lands, then returns to IDLE while the cooldown counts
 * down.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketOrbFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Explosive Orbs Hatsu (kit id 11): the player hovers while charging, then hurls two
 *  orbs from the palms that explode on impact, dealing falloff damage and knockback
 *  and leaving a crater. Releasing Z below 30 % charge disperses the orbs instead. */
public final class ExplosiveOrbs {
    private ExplosiveOrbs() {}

    /** Kit id. */
    public static final int KIT = 11;
    /** Hatsu menu entry id. */
    public static final String ID = "explosive_orbs";

    /** Charge length and cooldowns. */
    private static final int MAX_CHARGE = 80;
    /**
     * Cooldowns count down by one per tick() call and are also handed to
     * ChainManager.startCooldown: 300 after a throw or a forced collapse, 150 after a dispersal.
     */
    private static final int COOLDOWN_AFTER_THROW = 300;
    private static final int COOLDOWN_AFTER_CANCEL = 150;
    private static final int COOLDOWN_FORCED = 300;
    /**
     * Paid once in toggle and never refunded, even when end cancels the charge.
     */
    private static final float ENERGY_CHARGE = 300.0F;
    /**
     * Compared against the player's own tick count modulo this value, so the first drain can fall
     * anywhere in the first 20 ticks of a charge.
     */
    private static final int ENERGY_HOLD_EVERY = 20;
    /** Energy drained every {@code ENERGY_HOLD_EVERY} ticks while charging. */
    private static final float ENERGY_HOLD_COST = 20.0F;

    /** Orb tuning. */
    private static final double ORB_SPEED = 1.6;
    /**
     * One life is spent per tickGlobal pass; at 1.6 blocks per tick an orb can travel up to 128
     * blocks before it explodes where it is.
     */
    private static final int ORB_LIFETIME_TICKS = 80;
    /**
     * With BOOM_RAY at six times this value, a full-size orb has a blast radius of 9 blocks.
     */
    private static final float ORB_MAX_RADIUS = 1.50F;
    /**
     * Added to 0.6 × orb radius to size the entity search box in advance; for a full orb that is
     * 0.9 + 0.3 = 1.2.
     */
    private static final float ORB_HITBOX = 0.30F;

    /** Explosion radius at full size, damage and knockback. */
    private static final float BOOM_RAY = ORB_MAX_RADIUS * 6.0F;
    /**
     * Before the level bonus and multipliers; at the blast edge it is further scaled by 0.25
     * through the falloff.
     */
    private static final float DMG_MAX = 45.0F;
    private static final float KNOCKBACK = 2.5F;

    /** Players currently holding Z. */
    private static final Set<UUID> Z_HELD = new HashSet<>();

    /**
     * Cycle is IDLE to CHARGING in toggle, CHARGING to FALLING in end or hurl, and FALLING to IDLE
     * in tick once the player lands, enters water or 200 ticks pass.
     */
    private enum Phase {
        IDLE, CHARGING, FALLING
    }

    private static final class State {
        Phase phase = Phase.IDLE;
        /**
         * Hover anchor, captured once in toggle; the player is pulled back toward it every
         * charging tick.
         */
        double startX;
        double startY;
        double startZ;
        /**
         * Horizontal unit facing taken from yaw at toggle and kept fixed, so turning while
         * charging does not move the hover target.
         */
        double fwdX;
        double fwdZ;
        /** Z was released while charging; handled on the next tick. */
        boolean releaseRequested;
        /**
         * Ranges from 0 to MAX_CHARGE, rising by one per charging tick.
         */
        int charge;
        int fallTicks;
        /**
         * Only decremented inside tick(), so it stops running for a player whose State has been
         * cleared.
         */
        int cooldown;
        /**
         * Dimension at toggle; tick ends the charge if the player's level key differs.
         */
        ResourceKey<Level> dim;
    }

    /** A flying orb, simulated on the server in sub-steps. */
    private static final class Orb {
        /**
         * Unique per server run through nextOrbId and sent in every effect packet, so clients can
         * match launch, boom and remove messages to the same orb.
         */
        final int id;
        final UUID owner;
        final ResourceKey<Level> dim;
        Vec3 pos;
        /**
         * Fixed at launch, so orbs fly in a straight line at constant speed.
         */
        final Vec3 vel;
        final float radius;
        int life;
        /**
         * Counts ticks since launch; advance lets an orb hit its owner only once this exceeds 8,
         * which keeps it from exploding on the thrower's own body.
         */
        int age;

        Orb(int id, UUID owner, ResourceKey<Level> dim, Vec3 pos, Vec3 vel, float radius,
                int life) {
            this.id = id;
            this.owner = owner;
            this.dim = dim;
            this.pos = pos;
            this.vel = vel;
            this.radius = radius;
            this.life = life;
        }
    }

    /**
     * Keyed by the player object; entries leave through clear or when the player object is no
     * longer referenced.
     */
    private static final Map<Player, State> STATES = new WeakHashMap<>();
    /**
     * Shared by all players and dimensions; only tickGlobal removes entries.
     */
    private static final List<Orb> ORBS = new ArrayList<>();
    private static int nextOrbId = 1;
    /**
     * Used only by crater for rim jitter and item drops.
     */
    private static final Random RND = new Random();

    /**
     * Tracks the Z key; releasing it while charging requests the throw.
     */
    public static void setZHeld(ServerPlayer sp, boolean held) {
        if (held) {
            Z_HELD.add(sp.m_20148_());
            return;
        }

        // A release outside CHARGING is ignored; during charging it only sets a flag, so tick
        // still runs the forced-Zetsu and energy checks before any throw.
        Z_HELD.remove(sp.m_20148_());
        State s = STATES.get(sp);
        if (s != null && s.phase == Phase.CHARGING)
            s.releaseRequested = true;
    }

    /**
     * Only toggle creates a State, so tick() does nothing for players who never started a charge.
     */
    private static State state(Player p) {
        return STATES.computeIfAbsent(p, k -> new State());
    }

    /** True when this Combat belongs to an Explosive Orbs user. */
    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    /** Add the orbs entry to a Hatsu menu set once Explosive Orbs is unlocked (level 20). */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c) || c.getHatsuLevel() < Tuning.ORBS_MIN_LEVEL)
            return base;
        // The input array is left as is; for example ["a","b"] becomes a new
        // ["a","b","explosive_orbs"].
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[base.length] = ID;
        return out;
    }

    // ==================================================================
    // Geometry
    // ==================================================================

    /**
     * World position of the orb center while charged. {@code bbHeight} is the
     * bounding-box height at the current pose.
     */
    public static Vec3 handCenter(Vec3 feet, float bbHeight, float bodyYawDeg, boolean left, double orbRadius) {
        // Yaw 0 gives right = (-1,0,0). A 1.5 orb gets side 0.98 + 0.375 = 1.355, negated for the
        // left hand, at 0.77 × box height (1.386 for a 1.8-tall box).
        double rad = Math.toRadians(bodyYawDeg);
        Vec3 right = new Vec3(-Math.cos(rad), 0.0, -Math.sin(rad)); // forward rotated +90°
        double side = (0.98 + 0.25 * orbRadius) * (left ? -1 : 1);
        return feet.m_82520_(0.0, bbHeight * 0.77, 0.0).m_82549_(right.m_82490_(side));
    }

    /** Charge fraction 0..1. */
    private static float fraction(State s) {
        // At 40 of 80 ticks this gives 0.5; the cap only guards the division, since charge stops
        // at 80.
        return Math.min(1f, s.charge / (float) MAX_CHARGE);
    }

    // ==================================================================
    // Z-binding
    // ==================================================================

    /** Starts charging the orbs; costs 300 energy up front. */
    public static void toggle(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null)
            return;

        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Explosive Orbs"), true);
            return;
        }

        if (c.getHatsuLevel() < Tuning.ORBS_MIN_LEVEL) {
            sp.m_5661_(Component.m_237113_("§cExplosive Orbs unlocks at Level 20"), true);
            return;
        }

        State s = state(sp);
        // Pressing again while charging or falling has no effect.
        if (s.phase != Phase.IDLE)
            return;

        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: Explosive Orbs cannot be formed"), true);
            return;
        }

        if (!(sp.m_9236_() instanceof ServerLevel level))
            return;

        // Checked before energy, so a press during cooldown costs nothing.
        if (ChainManager.onCooldown(sp, "Explosive Orbs", s.cooldown))
            return;

        if (c.getCurrentEnergy() < ENERGY_CHARGE) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return;
        }

        c.consumeEnergy(ENERGY_CHARGE);
        s.phase = Phase.CHARGING;
        s.startX = sp.m_20185_();
        s.startY = sp.m_20186_();
        s.startZ = sp.m_20189_();
        // Yaw 0 gives forward (0, 1), that is +Z; yaw 90 gives (-1, 0).
        double rad = Math.toRadians(sp.m_146908_());
        s.fwdX = -Math.sin(rad);
        s.fwdZ = Math.cos(rad); // unit vector "forward" before pitch
        s.charge = 0;
        s.releaseRequested = false;
        s.dim = level.m_46472_();
        sp.m_20242_(true); // float in the air while gathering
        playSound(sp, SoundEvents.f_11736_, 1.2F, 0.5F);
        // The initial fraction is 0 because charge was just reset.
        send(sp, PacketOrbFx.charge(sp.m_19879_(), MAX_CHARGE, fraction(s)));
    }

    /**
     * Cancel the Build. Energy spent for the build is gone.
     */
    private static void end(ServerPlayer sp, State s, String msg, int cooldown) {
        // Goes to FALLING rather than IDLE so fall damage stays suppressed until landing, and it
        // starts both the local and the ChainManager cooldown.
        s.phase = Phase.FALLING;
        s.fallTicks = 0;
        s.cooldown = cooldown;
        ChainManager.startCooldown(sp, "Explosive Orbs", cooldown);
        sp.m_20242_(false);
        send(sp, PacketOrbFx.end(sp.m_19879_()));
        if (msg != null)
            sp.m_5661_(Component.m_237113_(msg), true);
    }

    /**
     * Throws two orbs from the palms toward the aimed point.
     */
    private static void hurl(ServerPlayer sp, Combat c, State s, float f) {
        if (!(sp.m_9236_() instanceof ServerLevel level))
            return;

        Vec3 eye = sp.m_146892_();
        // Aim along the look vector, stopping at a block.
        Vec3 aim = eye.m_82549_(sp.m_20154_().m_82490_(80.0));
        // Aim is the first collidable block within 80 blocks, or the point 80 blocks out if none
        // is hit.
        HitResult block = level.m_45547_(new ClipContext(eye, aim, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp));
        if (block.m_6662_() != HitResult.Type.MISS)
            aim = block.m_82450_();
        Entity looked = ChainManager
                .rayEntity(sp, 80.0, e -> e instanceof LivingEntity le && le != sp && !AllianceUtils.isAlly(le, sp));
        // A non-allied living target found by the ray replaces the block point, and the orbs aim
        // at its mid-height.
        if (looked != null)
            aim = looked.m_20182_().m_82520_(0.0, looked.m_20206_() * 0.5, 0.0);

        // Smoothstep maps charge to size: f = 0.5 gives 0.75 blocks and f = 1 gives 1.5.
        float radius = ORB_MAX_RADIUS * ease(f);
        // 2 palm orbs toward `aim`.
        send(sp, PacketOrbFx.end(sp.m_19879_()));
        for (int i = 0; i < 2; i++) {
            // i == 0 is the left palm. Each orb is aimed from its own palm, so the two paths meet
            // at the aim point.
            Vec3 from = handCenter(sp.m_20182_(), sp.m_20206_(), sp.f_20883_, i == 0, radius);
            Vec3 vel = aim.m_82546_(from).m_82541_().m_82490_(ORB_SPEED);
            Orb o = new Orb(nextOrbId++, sp.m_20148_(), level.m_46472_(), from, vel, radius, ORB_LIFETIME_TICKS);
            ORBS.add(o);
            AddonNetwork.sendToNear(PacketOrbFx.launch(o.id, from, vel, radius, o.life), level, from,
                    160.0);
        }

        // Same transition as end, plus the throw cooldown and a main-hand swing.
        s.phase = Phase.FALLING;
        s.fallTicks = 0;
        s.cooldown = COOLDOWN_AFTER_THROW;
        ChainManager.startCooldown(sp, "Explosive Orbs", COOLDOWN_AFTER_THROW);
        sp.m_20242_(false);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        playSound(sp, SoundEvents.f_11874_, 2.0F, 0.5F);
    }

    /** Smoothstep easing of a 0..1 fraction. */
    public static float ease(float f) {
        // For example 0.3 becomes 0.09 × 2.4 = 0.216; values outside 0..1 are clamped first.
        f = Mth.m_14036_(f, 0.0F, 1.0F);
        return f * f * (3.0F - 2.0F * f);
    }

    // ==================================================================
    // Per-player tick: hover, charge, recovery.
    // ==================================================================

    public static void tick(ServerPlayer sp) {
        State s = STATES.get(sp);
        if (s == null)
            return;

        if (s.cooldown > 0)
            s.cooldown--;

        if (s.phase == Phase.IDLE)
            return;

        if (s.phase == Phase.FALLING) {
            // Fall distance is zeroed each falling tick, so the drop after the hover deals no
            // damage.
            sp.f_19789_ = 0.0F; // no fall damage until landing
            // Thanks to short-circuit evaluation, fallTicks only counts ticks spent airborne and
            // out of water.
            if (sp.m_20096_() || sp.m_20069_() || ++s.fallTicks > 200)
                s.phase = Phase.IDLE;

            return;
        }

        Combat c = Combat.get(sp);

        // Losing the kit, dying, or changing level or dimension collapses the orbs silently with
        // the forced cooldown.
        if (c == null || !canUse(c) || !sp.m_6084_() || !(sp.m_9236_() instanceof ServerLevel level)
                || level.m_46472_() != s.dim) {
            end(sp, s, null, COOLDOWN_FORCED);
            return;
        }

        if (ExtrasHooks.hatsuForced(sp)) {
            end(sp, s, "§5Forced Zetsu: the orbs collapse", COOLDOWN_FORCED);
            return;
        }

        if (sp.f_19797_ % ENERGY_HOLD_EVERY == 0) { // drain energy once per second while charging
            if (c.getCurrentEnergy() < ENERGY_HOLD_COST) {
                end(sp, s, "§cEnergy depleted! The orbs collapse.", COOLDOWN_FORCED);
                return;
            }
            c.consumeEnergy(ENERGY_HOLD_COST);
        }

        // Release is handled after the drain, so the release tick can still cost energy.
        if (s.releaseRequested) {
            float f = fraction(s);
            if (f < Tuning.ORBS_MIN_THROW)
                end(sp, s, "§7Explosive Orbs dispersed", COOLDOWN_AFTER_CANCEL);
            else
                hurl(sp, c, s, f);
            return;
        }

        // Hover: drive vertical motion toward start + 5, lateral drift toward start + 2 * forward.
        double vx = Mth.m_14008_((s.startX + s.fwdX * Tuning.ORBS_FORWARD - sp.m_20185_()) * 0.30, -0.35, 0.35);
        double vz = Mth.m_14008_((s.startZ + s.fwdZ * Tuning.ORBS_FORWARD - sp.m_20189_()) * 0.30, -0.35, 0.35);
        double vy = Mth.m_14008_((s.startY + Tuning.ORBS_RISE - sp.m_20186_()) * 0.30, -0.4, 0.4);
        sp.m_20334_(vx, vy, vz);

        sp.f_19789_ = 0.0F; // no fall damage from the hover
        // Sent to the player's own client because player movement is driven client-side; without
        // it the server-set velocity would not show.
        sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(sp));

        // Increments stop at 80, so the ready sound and message fire exactly once per charge.
        if (s.charge < MAX_CHARGE && ++s.charge == MAX_CHARGE) {
            playSound(sp, SoundEvents.f_11739_, 1.5F, 0.6F);
            sp.m_5661_(Component.m_237113_("§5Explosive Orbs: ready, release Z to throw"), true);
        }
    }

    // ==================================================================
    // Global tick: fly, collide, detonate.
    // ==================================================================

    public static void tickGlobal(MinecraftServer server) {
        if (ORBS.isEmpty())
            return;
        Iterator<Orb> it = ORBS.iterator();
        while (it.hasNext()) {
            Orb o = it.next();
            ServerLevel level = server.m_129880_(o.dim);
            ServerPlayer owner = server.m_6846_().m_11259_(o.owner);
            // An orb whose owner is offline, or whose level is gone, is dropped without exploding;
            // the remove packet is only sent when the level still exists.
            if (level == null || owner == null) {
                if (level != null)
                    AddonNetwork.sendToNear(PacketOrbFx.remove(o.id), level, o.pos, 160.0);
                it.remove();
                continue;
            }
            // Age is raised before advance, so the owner check sees 1 on the first tick.
            o.age++;
            Vec3 hit = advance(level, owner, o);
            // Life is only decremented when nothing was hit; a miss on the last tick explodes at
            // the current position.
            if (hit != null || --o.life <= 0) {
                it.remove();
                explode(level, owner, o, hit != null ? hit : o.pos);
            }
        }
    }

    /**
     * Moves the orb in three sub-steps; returns the impact point or {@code null}.
     */
    private static Vec3 advance(ServerLevel level, ServerPlayer owner, Orb o) {
        // Three sub-steps of about 0.53 blocks each, so a 1.6-block move cannot skip past a thin
        // entity. A block hit returns the hit point without advancing pos.
        Vec3 step = o.vel.m_82490_(1.0 / 3.0);
        for (int i = 0; i < 3; i++) {
            Vec3 from = o.pos;
            Vec3 to = from.m_82549_(step);
            HitResult block = level.m_45547_(
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (block.m_6662_() != HitResult.Type.MISS)
                return block.m_82450_();
            o.pos = to;

            // Broad search box; the final test needs the point inside the entity's box grown by
            // half the orb radius (0.75 for a full orb).
            double r = o.radius * 0.6 + ORB_HITBOX;
            for (LivingEntity e : level.m_45976_(LivingEntity.class, new AABB(to, to).m_82400_(r)))
                if ((e != owner || o.age > 8) && e.m_6084_() && !(e instanceof ArmorStand)
                        && e.m_20191_().m_82400_(o.radius * 0.5).m_82390_(to))
                    return to; // entity hit: detonate here
        }
        return null;
    }

    private static void explode(ServerLevel level, ServerPlayer owner, Orb o, Vec3 at) {
        // Size relative to a full orb, at least 0.05; a 0.75 orb gives 0.5 and a blast of 4.5.
        float size = Mth.m_14036_(o.radius / ORB_MAX_RADIUS, 0.05F, 1.0F);
        float blast = BOOM_RAY * size;

        // Base damage grows with Hatsu level, then scales by affinity and vows.
        Combat c = Combat.get(owner);
        float base = DMG_MAX + (c == null ? 0.0F : c.getHatsuLevel() * Tuning.ORBS_DAMAGE_PER_LEVEL);
        NenAddonData d = c == null ? null : NenAddonData.peek(owner);
        // Affinity only applies when both Combat and addon data exist; vows always apply.
        if (c != null && d != null)
            base *= Affinity.projectile(d.effType(c)); // projectile affinity of the effective type
        base *= Vows.hatsuDamageMult(owner);

        AddonNetwork.sendToNear(PacketOrbFx.boom(o.id, at, blast), level, at, 160.0);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 6.0F, 0.55F);

        // The cube search is narrowed to a sphere around each body's centre by the distance check.
        for (LivingEntity e : level.m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(blast))) {
            if (!e.m_6084_() || e instanceof ArmorStand)
                continue;
            Vec3 mid = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
            double dist = mid.m_82554_(at);
            if (dist > blast)
                continue;
            // Linear from 1 at the centre to 0.25 at the rim; full size, base 45, at 4.5 of 9
            // blocks gives 0.625, so 28.125 damage.
            float falloff = (float) (1.0 - 0.75 * dist / blast);
            // The owner and allies are still hurt, but through a different damage source built
            // with the owner as both arguments.
            boolean friendly = e == owner || AllianceUtils.isAlly(e, owner);
            Vows.hatsuHurt(e,
                    friendly ? level.m_269111_().m_269036_(owner, owner) : level.m_269111_().m_269075_(owner),
                    base * size * falloff);

            // Pushes away from the blast centre with strength 2.5 × size × falloff, plus 0.4 ×
            // falloff upward.
            Vec3 push = mid.m_82546_(at).m_82541_().m_82490_(KNOCKBACK * size * falloff)
                    .m_82520_(0.0, 0.4 * falloff, 0.0);
            e.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
            e.f_19864_ = true;
        }

        // Runs after damage, so the loop only sees entities present before the blocks are removed.
        crater(level, at, blast);
    }

    /**
     * Turns breakable blocks within a ragged sphere to air; weaker blocks go farther out,
     * and a few drop as items.
     */
    private static void crater(ServerLevel level, Vec3 at, float radius) {
        // Scans a cube of side 2r + 1 (19 for a 9-block blast, 6859 positions). Distance is
        // jittered by 0.9 to 1.1, which makes the edge ragged.
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.m_274446_(at);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    double dist = Math.sqrt(x * x + y * y + z * z) * (0.9 + 0.2 * RND.nextDouble());
                    if (dist >= radius) // radially ragged rim
                        continue;
                    pos.m_122178_(centre.m_123341_() + x, centre.m_123342_() + y, centre.m_123343_() + z);
                    // Positions that are not loaded are skipped, so the crater never loads chunks.
                    if (!level.m_46739_(pos))
                        continue;
                    BlockState st = level.m_8055_(pos);
                    // Skips air and any block holding a fluid.
                    if (st.m_60795_() || !st.m_60819_().m_76178_())
                        continue;
                    if (st.m_60800_(level, pos) < 0) // unbreakable blocks
                        continue;
                    // Power falls linearly to 0 at the rim and is compared with each block's
                    // explosion resistance, so only weak blocks break near the edge.
                    float strength = Tuning.ORBS_BLOCK_POWER * (1.0F - (float) (dist / radius));
                    if (st.m_60734_().m_7325_() > strength) // too blast resistant at this distance
                        continue;
                    // Four percent of removed blocks drop their items before being replaced with
                    // air.
                    if (RND.nextFloat() < 0.04F)
                        Block.m_49950_(st, level, pos);
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
    }

    /** Forget all state for a player on death / disconnect. */
    public static void clear(Player p) {
        // The State is removed first; the captured value then decides which cleanup packets and
        // gravity reset are needed.
        State s = STATES.remove(p);
        Z_HELD.remove(p.m_20148_());
        if (p instanceof ServerPlayer sp) {
            if (s != null && s.phase == Phase.CHARGING)
                send(sp, PacketOrbFx.end(sp.m_19879_()));

            // Gravity is restored for charging or falling players, since both may still have it
            // turned off.
            if (s != null && s.phase != Phase.IDLE)
                sp.m_20242_(false);
        }
    }

    /** Late-join sync: the owner's current charge to one viewer. */
    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        // Only a charge in progress is synced; flying orbs are not resent.
        State s = STATES.get(owner);
        if (s != null && s.phase == Phase.CHARGING)
            AddonNetwork.sendToPlayer(PacketOrbFx.charge(owner.m_19879_(), MAX_CHARGE, fraction(s)), viewer);
    }

    private static void send(ServerPlayer sp, PacketOrbFx pkt) {
        AddonNetwork.sendToTrackingAndSelf(pkt, sp);
    }

    private static void playSound(ServerPlayer sp, SoundEvent ev, float vol, float pitch) {
        // A null player as source plays the sound for everyone nearby, including the caster.
        sp.m_9236_().m_5594_(null, sp.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }
}
