// Stand-in for the host (Minecraft), not its code: finds the entity hit along a segment.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private static final double MARGIN = 0.3;

    private ProjectileUtil() {
    }

    /**
     * getEntityHitResult: among the entities in {@code box} (not {@code source}) that pass {@code filter}, the one whose
     * box, grown by 0.3, the segment {@code from}-{@code to} enters first; null when none.
     */
    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return standinNearest(level, source, from, to, box, filter, MARGIN, false, Double.MAX_VALUE);
    }

    /**
     * Among the entities in {@code box} (not {@code source}) that pass {@code filter}, the one whose box, grown by
     * {@code margin}, the segment {@code from}-{@code to} enters first, nearer (squared) than {@code bestSq}; with
     * {@code startInside} a box that holds {@code from} is entered at {@code from}. Null when none.
     */
    @Nullable
    public static EntityHitResult standinNearest(Level level, Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
                                                 double margin, boolean startInside, double bestSq) {
        Entity best = null;
        Vec3 bestAt = null;
        for (Entity e : level.m_6249_(source, box, filter)) {
            AABB grown = e.m_20191_().m_82400_(margin);
            Optional<Vec3> at = startInside && grown.m_82390_(from) ? Optional.of(from) : grown.m_82371_(from, to);
            if (at.isEmpty()) continue;
            double d = from.m_82557_(at.get());
            if (d < bestSq) {
                bestSq = d;
                best = e;
                bestAt = at.get();
            }
        }
        return best == null ? null : new EntityHitResult(best, bestAt);
    }
}
