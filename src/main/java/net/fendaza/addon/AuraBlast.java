package net.fendaza.addon;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketBlastFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon's Head level-15 skill "Aura Blast": a widening beam of aura fired from the player that
 * damages and throws back non-allied targets and tears up the ground along its lane.
 *
 * <p>The beam itself is exposed through {@link #beam} so other skills can reuse it with different
 * constants.
 */
public final class AuraBlast {
    private AuraBlast() {}

    /**
     * Kit id compared against Combat.getCurrentKit; only this kit passes canUse.
     */
    public static final int KIT = 12;
    public static final String ID = "aura_blast";

    /**
     * Game tick at which each caster may fire again, keyed by player UUID; entries live until
     * clear is called.
     */
    private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();
    private static final Random RND = new Random();

    /** Only the Dragon's Head kit can use the blast. */
    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    /** Adds the blast to the skill list once the Hatsu reaches level 15. */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c) || c.getHatsuLevel() < Tuning.BLAST_MIN_LEVEL) return base;
        // Returns a new array one longer than base; base itself is left unchanged, and when the
        // skill is locked the same array is returned.
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[base.length] = ID;
        return out;
    }

    /** Beam radius at distance {@code d}: 0.4 at the muzzle, growing by 0.16 per block. Shared so
     *  rendering and hit-testing agree about the shape. */
    public static double radiusAt(double d) {
        // Worked example: at 10 blocks the radius is 0.4 + 1.6 = 2.0, at the default 16-block
        // range it is 2.96.
        return 0.4 + d * 0.16;
    }

    /** Fire the blast from the caster. */
    public static void fire(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Dragon's Head"), true);
            return;
        }
        if (c.getHatsuLevel() < Tuning.BLAST_MIN_LEVEL) {
            sp.m_5661_(Component.m_237113_("§cAura Blast unlocks at Level 15"), true);
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: your aura will not answer"), true);
            return;
        }
        // The cooldown clock uses level game time, so it only exists on a server level.
        if (!(sp.m_9236_() instanceof ServerLevel sl)) return;
        long now = sl.m_46467_();
        long ready = READY_AT.getOrDefault(sp.m_20148_(), 0L);
        // Remaining ticks are clamped at zero so a stale or missing entry never reports a negative
        // cooldown.
        if (ChainManager.onCooldown(sp, "Aura Blast", (int) Math.max(0L, ready - now))) return;
        if (c.getCurrentEnergy() < Tuning.BLAST_COST) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return;
        }
        // Energy is taken and the cooldown set before the beam runs, so a beam that hits nothing
        // still costs the full 125 and 40 ticks.
        c.consumeEnergy(Tuning.BLAST_COST);
        READY_AT.put(sp.m_20148_(), now + Tuning.BLAST_COOLDOWN_TICKS); // 2 seconds
        ChainManager.startCooldown(sp, "Aura Blast", Tuning.BLAST_COOLDOWN_TICKS);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);

        Vec3 dir = sp.m_20154_().m_82541_();
        double rad = Math.toRadians(sp.m_146908_());
        // Unit vector to the player's right on the horizontal plane, derived from yaw alone so
        // looking up or down does not tilt the offset.
        Vec3 right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        // start slightly right of and below the eyes, a bit ahead of the player
        Vec3 origin = sp.m_146892_().m_82549_(right.m_82490_(0.3)).m_82520_(0, -0.3, 0)
                .m_82549_(dir.m_82490_(0.4));
        // At Hatsu level 15 this is 18 + 4.5 = 22.5 before affinity and vow multipliers.
        float base = Tuning.BLAST_BASE_DAMAGE + c.getHatsuLevel() * Tuning.BLAST_DAMAGE_PER_LEVEL;
        NenAddonData d = NenAddonData.peek(sp);
        if (d != null) base *= Affinity.projectile(d.effType(c));
        base *= Vows.power(sp, ID);
        beam(sp, origin, dir, Tuning.BLAST_RANGE, 0, base, Tuning.BLAST_RECOIL, 0.4, false);
    }

    /**
     * Clips the beam against blocks, sends the effect to nearby clients, then damages and knocks
     * back everything in the lane and breaks the ground along it.
     *
     * @param range      max lane length in blocks
     * @param extraRadius added to {@link #radiusAt}
     * @param base       max hit damage
     * @param recoil     how hard the caster is pushed back
     * @param falloffAtEnd 0 = full power the whole lane; 0.4 = 60% at max range
     * @param golden     golden beam colour and lower sound pitch
     */
    public static void beam(ServerPlayer sp, Vec3 origin, Vec3 dir, double range, double extraRadius,
                            float base, double recoil, double falloffAtEnd, boolean golden) {
        beam(sp, origin, dir, range, extraRadius, base, recoil, falloffAtEnd, golden, 1.0);
    }

    /** {@link #beam} with a knockback multiplier. */
    public static void beam(ServerPlayer sp, Vec3 origin, Vec3 dir, double range, double extraRadius,
                            float base, double recoil, double falloffAtEnd, boolean golden, double kb) {
        if (!(sp.m_9236_() instanceof ServerLevel sl)) return;
        HitResult wall = sl.m_45547_(new ClipContext(origin,
                origin.m_82549_(dir.m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // The lane stops at the first colliding block but is never shorter than 1 block, even when
        // the wall is right at the muzzle.
        double len = wall.m_6662_() == HitResult.Type.MISS
                ? range : Math.max(1, wall.m_82450_().m_82554_(origin));
        AddonNetwork.sendToTrackingAndSelf(
                new PacketBlastFx(sp.m_19879_(), origin, dir,
                        (float) len, (float) extraRadius, golden), sp);
        sl.m_5594_(null, sp.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.6f, golden ? 0.6f : 0.8f);
        sl.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1f, 1.5f);

        // Packed positions already broken by this beam; shared by the target patches and the lane
        // so no block is broken twice and the 500 cap spans both.
        Set<Long> broken = new HashSet<>();
        AABB box = new AABB(origin,
                origin.m_82549_(dir.m_82490_(len))).m_82400_(radiusAt(len) + extraRadius + 1);
        for (LivingEntity e : sl.m_45976_(LivingEntity.class, box)) {
            if (e == sp || !e.m_6084_() || e instanceof ArmorStand || AllianceUtils.isAlly(e, sp)) continue;
            Vec3 v = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(origin);
            double proj = v.m_82526_(dir);
            // Targets behind the muzzle or more than half a block past the lane end are skipped.
            if (proj < 0 || proj > len + 0.5) continue;
            double perp = v.m_82546_(dir.m_82490_(proj)).m_82553_();
            // Half the target's width is added so a body touching the cone edge still counts as
            // hit.
            if (perp > radiusAt(proj) + extraRadius + e.m_20205_() * 0.5) continue;
            // Falloff divides by range, not len: with falloffAtEnd 0.4 and range 16, a target at 8
            // blocks takes 80% even if a wall shortened the lane.
            float falloff = (float) (1 - falloffAtEnd * proj / range);
            Vows.hatsuHurt(e, sl.m_269111_().m_269075_(sp), base * falloff);
            // throw the target along the beam with a vertical lift; kb > 1 throws further
            Vec3 push = dir.m_82490_(Tuning.BLAST_KNOCKBACK * falloff * kb).m_82520_(0, 0.5 * Math.max(1, Math.sqrt(kb)), 0);
            e.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
            // Marks the velocity change so it is sent to clients.
            e.f_19864_ = true;
            sl.m_8767_(ParticleTypes.f_123813_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5,
                    e.m_20189_(), 1, 0, 0, 0, 0);

            // break a 3x3 patch of ground under the hit target
            BlockPos feet = e.m_20183_().m_7495_();
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    breakColumn(sl, feet.m_123341_() + x, feet.m_123342_() + 1, feet.m_123343_() + z, 3, broken);
        }

        // break the ground along the lane, skipping about a fifth of the columns at random
        for (int t = 1; t <= (int) len && broken.size() < Tuning.BLAST_MAX_BLOCKS; t++) {
            Vec3 p = origin.m_82549_(dir.m_82490_(t));
            // Half-width grows with the beam but is capped at 2, giving at most a 5x5 footprint.
            int w = (int) Math.min(2, Math.ceil((radiusAt(t) + extraRadius) * 0.7));
            for (int x = -w; x <= w; x++)
                for (int z = -w; z <= w; z++) {
                    // Trims the square corners into a rough disc; with w = 2 the four corner
                    // columns are dropped.
                    if (x * x + z * z > w * w + 1) continue;
                    if (RND.nextFloat() > 0.8f) continue;
                    breakColumn(sl, blockCoord(p.f_82479_) + x, blockCoord(p.f_82480_),
                            blockCoord(p.f_82481_) + z, 4, broken);
                }
        }

        if (recoil > 0) {
            Vec3 dm = sp.m_20184_();
            // Only horizontal motion is pushed back along the beam; vertical gets a small fixed
            // lift.
            sp.m_20334_(dm.f_82479_ - dir.f_82479_ * recoil, dm.f_82480_ + 0.1,
                    dm.f_82481_ - dir.f_82481_ * recoil);
            // Server-side motion changes on a player are not applied client-side without this
            // packet.
            sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(sp));
        }
    }

    private static int blockCoord(double v) {
        // Floors, so negative coordinates map to the correct block.
        return Mth.m_14107_(v);
    }

    /** Scans down the column for the first solid, non-fluid block and removes it and the block
     *  below it, unless they are unbreakable or very blast-resistant. At most 500 blocks are
     *  broken per beam. */
    private static void breakColumn(ServerLevel sl, int x, int topY, int z, int scan,
                                    Set<Long> broken) {
        if (broken.size() >= Tuning.BLAST_MAX_BLOCKS) return;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int y = topY; y > topY - scan; y--) {
            mp.m_122178_(x, y, z);
            // Stops at unloaded chunks instead of loading them.
            if (!sl.m_46739_(mp)) return;
            BlockState st = sl.m_8055_(mp);
            // Air and fluid blocks are skipped while scanning; scanning ends after scan blocks
            // downward without breaking anything.
            if (st.m_60795_() || !st.m_60819_().m_76178_()) continue;
            for (int depth = 0; depth < 2; depth++) {
                mp.m_122178_(x, y - depth, z);
                BlockState s2 = sl.m_8055_(mp);
                // The block under the surface can be air or fluid, in which case only the top
                // block goes.
                if (s2.m_60795_() || !s2.m_60819_().m_76178_()) continue;
                if (s2.m_60800_(sl, mp) < 0) continue;   // unbreakable
                if (s2.m_60734_().m_7325_() > Tuning.BLAST_BLOCK_POWER) continue; // very blast-resistant blocks survive
                // Duplicate positions are skipped so drops and particles happen once per block.
                if (!broken.add(mp.m_121878_())) continue;
                // a few of the broken blocks drop their items
                if (RND.nextFloat() < 0.05f)
                    Block.m_49950_(s2, sl, mp);
                if (RND.nextFloat() < 0.15f)
                    sl.m_8767_(new BlockParticleOption(
                                    ParticleTypes.f_123794_, s2), x + 0.5, y + 1, z + 0.5, 4,
                            0.3, 0.2, 0.3, 0.05);
                sl.m_7731_(mp, Blocks.f_50016_.m_49966_(), 3);
            }
            // Only the first solid block found in the column is handled.
            return;
        }
    }

    /** Forget the caster's cooldown. */
    public static void clear(Player p) {
        READY_AT.remove(p.m_20148_());
    }
}
