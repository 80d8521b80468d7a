// Stand-in for the host (Minecraft), not its code: keeps a mob swimming up in water or lava.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return this.mob.m_20069_() || this.mob.m_20077_();
    }

    @Override
    public void m_8037_() {
        if (this.mob.m_217043_().m_188501_() < 0.8F) {
            Vec3 v = this.mob.m_20184_();
            // Minecraft jumps through the jump control instead.
            this.mob.m_20334_(v.f_82479_, v.f_82480_ + 0.04, v.f_82481_);
        }
    }
}
