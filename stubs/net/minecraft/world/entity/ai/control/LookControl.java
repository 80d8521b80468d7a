// Stand-in for the host (Minecraft), not its code: turns a mob's head toward a point, at most so many degrees a tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private boolean looking;
    private double wantedX, wantedY, wantedZ;
    private float yMaxRot, xMaxRot;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt an entity (its eyes when living, else the middle of its box). */
    public void m_24960_(Entity entity, float yMaxRot, float xMaxRot) {
        double y = entity instanceof LivingEntity ? entity.m_20188_()
                : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0;
        this.standinLookAt(entity.m_20185_(), y, entity.m_20189_(), yMaxRot, xMaxRot);
    }

    public void standinLookAt(double x, double y, double z, float yMaxRot, float xMaxRot) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRot = yMaxRot;
        this.xMaxRot = xMaxRot;
        this.looking = true;
    }

    /** One tick: the head turns toward the wanted point (else back toward the body); an idle mob faces where it looks. */
    public void standinTick() {
        if (this.looking) {
            this.looking = false;
            double dx = this.wantedX - this.mob.m_20185_();
            double dy = this.wantedY - this.mob.m_20188_();
            double dz = this.wantedZ - this.mob.m_20189_();
            double flat = Math.sqrt(dx * dx + dz * dz);
            if (flat > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, flat));
                this.mob.f_20885_ = turn(this.mob.f_20885_, yaw, this.yMaxRot);
                this.mob.m_146926_(turn(this.mob.m_146909_(), pitch, this.xMaxRot));
            }
        } else {
            this.mob.f_20885_ = turn(this.mob.f_20885_, this.mob.f_20883_, 10.0F);
            this.mob.m_146926_(turn(this.mob.m_146909_(), 0.0F, 10.0F));
        }
        // Minecraft never sets the body yaw here; while the mob moves, it instead keeps the head
        // within its max turn of the body.
        if (this.mob.m_21573_().m_26571_()) this.mob.m_146922_(this.mob.f_20885_);
    }

    private static float turn(float from, float to, float max) {
        float diff = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, diff));
    }
}
