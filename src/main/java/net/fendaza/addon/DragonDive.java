package net.fendaza.addon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketDiveArrowsFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Dive: a rain of arrows launched over a few seconds across a wide
 * disc around a centre point. Part of the arrows aim near living non-allies
 * in the area, the rest scatter. Each arrow lands after a short flight,
 * hurting non-allies around the impact and carving a small crater.
 * Client arrows are a cosmetic volley sent alongside each launch.
 */
public final class DragonDive {

    /**
     * Goal = 700*(age+1)/100, which gives 7 arrows on tick 0 and all 700 by age 99.
     */
    private static final int DURATION_TICKS = 100;   // launches ramp up over 5 s
    private static final double RADIUS = 100.0;      // storm spreads across a 100-block radius
    private static final int ARROWS = 700;           // arrows per rain

    private final static class Rain {
        ResourceKey<Level> dim;
        Vec3 centre;
        UUID owner;
        int age;
        int spawned;                                  // arrows launched so far
        List<LivingEntity> targets = new ArrayList<>(); // non-allies near the centre, refreshed at 2 Hz
        final List<Impact> pending = new ArrayList<>(); // scheduled impacts
    }

    private final static class Impact {
        final int x, y, z, tick;
        Impact(int x, int y, int z, int tick) { this.x = x; this.y = y; this.z = z; this.tick = tick; }
    }

    private DragonDive() {}

    private static final List<Rain> RAINS = new ArrayList<>();

    public static void start(ServerLevel level, Vec3 centre, UUID owner) {
        Rain r = new Rain();
        r.dim = level.m_46472_();
        r.centre = centre;
        r.owner = owner;
        RAINS.add(r);
        level.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                SoundEvents.f_12090_, SoundSource.PLAYERS, 6.0f, 0.7f);
    }

    public static void clearAll() { RAINS.clear(); }

    public static void tickAll(MinecraftServer server) {
        if (RAINS.isEmpty()) return;
        for (int i = RAINS.size() - 1; i >= 0; i--) {
            Rain r = RAINS.get(i);
            ServerLevel level = server.m_129880_(r.dim);
            if (level == null || !tick(server, level, r)) RAINS.remove(i);
        }
    }

    private static boolean tick(MinecraftServer server, ServerLevel level, Rain r) {
        ServerPlayer owner = server.m_6846_().m_11259_(r.owner);
        // Launches ramp up linearly until all ARROWS are out after DURATION_TICKS.
        int goal = Math.min(ARROWS,
                (int) ((long) ARROWS * (r.age + 1) / DURATION_TICKS));
        // Targets are pre-filtered to the storm area, so the per-arrow pick
        // below draws from a short list.
        if (r.age % 10 == 0 && r.spawned < ARROWS) refreshTargets(level, r, owner);
        List<float[]> fx = new ArrayList<>();
        while (r.spawned < goal) {
            r.spawned++;
            // ~30% of arrows aim near a random target; the rest scatter
            // uniformly over the disc.
            double x, z;
            if (!r.targets.isEmpty() && level.f_46441_.m_188500_() < Tuning.DIVE_TARGETED) {
                LivingEntity t = r.targets.get(level.f_46441_.m_188503_(r.targets.size()));
                x = t.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * 5.0;
                z = t.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * 5.0;
            } else {
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                // The sqrt of a uniform draw spreads the points evenly by area across the disc
                // rather than bunching them at the centre.
                double d = RADIUS * Math.sqrt(level.f_46441_.m_188500_());
                x = r.centre.f_82479_ + Math.cos(a) * d;
                z = r.centre.f_82481_ + Math.sin(a) * d;
            }
            int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
            // An arrow that lands in an unloaded chunk still counts as spawned but schedules no
            // impact and sends no visual.
            if (!level.m_7232_(bx >> 4, bz >> 4)) continue;
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            double topY = ground + Tuning.DIVE_ARROW_HEIGHT;
            // Flight time from launch to impact.
            int delay = Math.max(1, (int) Math.ceil(Tuning.DIVE_ARROW_HEIGHT / Tuning.DIVE_ARROW_SPEED));
            r.pending.add(new Impact(bx, ground, bz, r.age + delay));
            // Cosmetic arrow for the client: launch point and ground height.
            fx.add(new float[]{(float) (bx + 0.5), (float) topY,
                    (float) (bz + 0.5), ground});
        }
        if (!fx.isEmpty()) AddonNetwork.sendToNear(
                new PacketDiveArrowsFx((float) Tuning.DIVE_ARROW_SPEED, fx), level, r.centre, 260);
        // Land due impacts: area damage + a small crater per arrow.
        int[] blockBudget = {Tuning.DIVE_MAX_BLOCKS_PER_TICK};
        // Iterating backwards lets entries be removed without skipping the one that moves into
        // their slot.
        for (int i = r.pending.size() - 1; i >= 0; i--) {
            Impact im = r.pending.get(i);
            if (im.tick <= r.age) {
                r.pending.remove(i);
                land(level, owner, r.owner, im, blockBudget);
            }
        }
        r.age++;
        // A rain lives on after its last launch until every pending impact has landed.
        return r.spawned < ARROWS
                || !r.pending.isEmpty();
    }

    private static void refreshTargets(ServerLevel level, Rain r, ServerPlayer owner) {
        r.targets.clear();
        AABB box = new AABB(r.centre, r.centre).m_82377_(RADIUS, 256, RADIUS);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (!e.m_6084_() || e instanceof ArmorStand || e.m_20148_().equals(r.owner)) continue;
            if (owner != null && AllianceUtils.isAlly(e, owner)) continue;
            double dx = e.m_20185_() - r.centre.f_82479_, dz = e.m_20189_() - r.centre.f_82481_;
            if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
            r.targets.add(e);
            // At most 64 targets are kept, in the order the level query returns them.
            if (r.targets.size() >= 64) break; // enough to pick from
        }
    }

    private static void land(ServerLevel level, ServerPlayer owner, UUID ownerId,
                              Impact im, int[] blockBudget) {
        if (!level.m_7232_(im.x >> 4, im.z >> 4)) return;
        double cx = im.x + 0.5, cy = im.y, cz = im.z + 0.5;
        level.m_8767_(ParticleTypes.f_123810_, cx, cy + 0.5, cz, 8, 0.4, 0.3, 0.4, 0.18);
        level.m_8767_(ParticleTypes.f_123813_, cx, cy + 0.3, cz, 1, 0, 0, 0, 0);
        if (level.f_46441_.m_188503_(4) == 0) {
            level.m_6263_(null, cx, cy, cz, SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.4f, 1.3f + level.f_46441_.m_188501_() * 0.4f);
        }
        // Hatsu damage through Vows.hatsuHurt, then a small upward push.
        DamageSource src = owner != null ? level.m_269111_().m_269075_(owner)
                : level.m_269111_().m_269425_();
        float dmg = Tuning.DIVE_ARROW_DAMAGE
                * (owner != null ? Vows.hatsuDamageMult(owner) : 1.0f);
        double r = Tuning.DIVE_HIT_RADIUS;
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(cx - r, cy - 1.0, cz - r, cx + r, cy + 4.0, cz + r))) {
            // The owner is excluded by UUID, so they are spared even while offline.
            if (!e.m_6084_() || e instanceof ArmorStand || e.m_20148_().equals(ownerId)) continue;
            if (owner != null && AllianceUtils.isAlly(e, owner)) continue;
            Vows.hatsuHurt(e, src, dmg);
            e.m_5997_(0, 0.35, 0);
            e.f_19864_ = true; // sync the push to clients
        }
        // Carve a shallow crater, limited by the per-tick block budget.
        int R = Tuning.DIVE_CRATER_RADIUS;
        var mp = new BlockPos.MutableBlockPos();
        for (int dx = -R; dx <= R; dx++) for (int dy = -R; dy <= R; dy++) for (int dz = -R; dz <= R; dz++) {
            if (blockBudget[0] <= 0) return;
            // Squared distance up to 5 gives a rounded ball of radius 2, centred one block under
            // the impact.
            if (dx * dx + dy * dy + dz * dz > R * R + 1) continue;
            mp.m_122178_(im.x + dx, im.y - 1 + dy, im.z + dz);
            if (!level.m_46739_(mp)) continue;
            if (!level.m_46805_(mp)) continue;
            BlockState st = level.m_8055_(mp);
            // Air and blocks holding fluid are skipped, which keeps water and lava in place.
            if (st.m_60795_() || !st.m_60819_().m_76178_()) continue;
            // Unbreakable blocks (negative hardness) and blocks with blast resistance above 30 are
            // left standing.
            if (st.m_60800_(level, mp) < 0f || st.m_60734_().m_7325_() > Tuning.DIVE_BLOCK_POWER) continue;
            if (level.f_46441_.m_188503_(12) == 0) {
                level.m_8767_(new BlockParticleOption(
                        ParticleTypes.f_123794_, st), mp.m_123341_() + 0.5, mp.m_123342_() + 0.8, mp.m_123343_() + 0.5,
                        3, 0.3, 0.2, 0.3, 0.05);
            }
            level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 3);
            blockBudget[0]--;
        }
    }

}
