// Stand-in for the host (Minecraft), not its code: the tests a mob's candidate target must pass.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public class TargetingConditions {
    /** DEFAULT: combat conditions, no range, line of sight required. */
    public static final TargetingConditions f_26872_ = standinCombat();

    private final boolean combat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions standinCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions standinNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions standinRange(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions standinSelector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public TargetingConditions standinIgnoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    /** Does {@code target} pass, as seen from {@code source} (null: no source). */
    public boolean standinTest(@Nullable LivingEntity source, LivingEntity target) {
        if (source == target || !target.m_6084_() || target.m_5833_()) return false;
        if (this.selector != null && !this.selector.test(target)) return false;
        if (source == null) return true;
        if (this.combat && (!source.m_6779_(target) || source.m_7307_(target))) return false;
        // Plain squared range here; Minecraft scales the range by the target's visibility
        // (invisibility, worn mob heads), never below 2 blocks.
        if (this.range > 0 && source.m_20280_(target) > this.range * this.range) return false;
        return !this.checkLineOfSight || !(source instanceof Mob) || source.m_142582_(target);
    }

    /** The living entity of {@code type} in {@code area} nearest to {@code source} that passes, or null. */
    @Nullable
    public <T extends LivingEntity> T standinNearest(LivingEntity source, Class<T> type, AABB area) {
        T best = null;
        double bestDist = Double.MAX_VALUE;
        for (T e : source.m_9236_().m_6443_(type, area, e -> this.standinTest(source, e))) {
            double d = e.m_20275_(source.m_20185_(), source.m_20188_(), source.m_20189_());
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }
}
