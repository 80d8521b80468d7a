// Stand-in for the host (Minecraft), not its code: random positions around a mob for wandering.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    /** getPos: a random point within {@code horizontal} blocks around the mob, at its feet height (the ground is flat). */
    @Nullable
    public static Vec3 m_148403_(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.m_217043_();
        double dx = random.m_188503_(2 * horizontal + 1) - horizontal;
        double dz = random.m_188503_(2 * horizontal + 1) - horizontal;
        if (dx == 0 && dz == 0) return null;
        // The vertical range is ignored here, unlike Minecraft, which also varies the height.
        return new Vec3(mob.m_20185_() + dx, mob.m_20186_(), mob.m_20189_() + dz);
    }
}
