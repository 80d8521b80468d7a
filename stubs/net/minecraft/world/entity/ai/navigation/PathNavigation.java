// Stand-in for the host (Minecraft), not its code: plain navigation: turns the mob toward a point and walks it
// straight there (no path finding), at the speed modifier times its movement speed.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    /** The most the mob turns toward the point in one tick, in degrees. */
    private static final float MAX_TURN = 90.0F;

    protected final Mob mob;
    @Nullable
    private Vec3 goal;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** moveTo a point. */
    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        this.goal = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        // Always true here; Minecraft returns false when no path is found.
        return true;
    }

    /** moveTo where the entity stands now. */
    public boolean m_5624_(Entity entity, double speedModifier) {
        return this.m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speedModifier);
    }

    /** isDone: no point to walk to. */
    public boolean m_26571_() {
        return this.goal == null;
    }

    /** stop. */
    public void m_26573_() {
        if (this.goal != null) this.mob.f_20902_ = 0;
        this.goal = null;
    }

    /** One tick: done once the mob stands within half a block or so of the point, else turn and walk forward. */
    public void standinTick() {
        if (this.goal == null) return;
        double dx = this.goal.f_82479_ - this.mob.m_20185_();
        double dz = this.goal.f_82481_ - this.mob.m_20189_();
        float width = this.mob.m_20205_();
        double reached = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        if (dx * dx + dz * dz < reached * reached) {
            this.m_26573_();
            return;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float diff = ((yaw - this.mob.m_146908_()) % 360.0F + 540.0F) % 360.0F - 180.0F;
        this.mob.m_146922_(this.mob.m_146908_() + Math.max(-MAX_TURN, Math.min(MAX_TURN, diff)));
        float speed = (float) (this.speedModifier * this.mob.m_21133_(Attributes.f_22279_));
        this.mob.standinSetSpeed(speed);
        this.mob.f_20902_ = speed;
    }
}
