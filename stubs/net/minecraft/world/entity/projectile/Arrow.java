// Stand-in for the host (Minecraft), not its code: an arrow: on the server it flies along its motion (drag, and
// gravity unless that is off), hurts the first entity it meets by its speed (the shooter only once it has left
// it) and sticks in the first block, where it stays until it despawns. The client copy is placed by the mirror.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Arrow extends Projectile {
    private static final double BASE_DAMAGE = 2.0;
    private boolean leftOwner, inGround;
    private int life;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow shot by a living entity: at its eyes, owned by it. */
    public Arrow(Level level, LivingEntity shooter) {
        this(EntityType.STANDIN_ARROW, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft, where the client also moves the arrow, the client copy here does
        // nothing on its own.
        if (m_9236_().f_46443_) return;
        // Unlike Minecraft, a stuck arrow never falls again when its block goes, and there is no
        // water drag, critical hit, knockback, piercing or pickup.
        if (inGround) {
            if (++life >= 1200) m_146870_();
            return;
        }
        Vec3 from = m_20182_(), motion = m_20184_();
        Entity owner = m_19749_();
        leftOwner = leftOwner || owner == null || !m_20191_().m_82369_(motion).m_82400_(1.0).m_82381_(owner.m_20191_());
        HitResult block = m_9236_().m_45547_(new ClipContext(from, from.m_82549_(motion), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 to = block.m_6662_() == HitResult.Type.MISS ? from.m_82549_(motion) : block.m_82450_();
        EntityHitResult hit = ProjectileUtil.m_37304_(m_9236_(), this, from, to, m_20191_().m_82369_(motion).m_82400_(1.0),
                e -> e.m_6084_() && e.m_6087_() && !e.m_5833_() && (leftOwner || e != owner));
        if (hit != null) {
            hurt(hit.m_82443_(), owner);
            if (m_213877_()) return;
        } else if (block.m_6662_() != HitResult.Type.MISS) {
            m_146884_(to);
            m_20256_(Vec3.f_82478_);
            inGround = true;
            return;
        }
        motion = m_20184_();
        m_146884_(from.m_82549_(motion));
        motion = motion.m_82490_(0.99);
        m_20256_(m_20068_() ? motion : motion.m_82520_(0, -0.05, 0));
    }

    /** onHitEntity: damage by speed; a hit that lands ends the arrow, one that does not bounces it back. */
    private void hurt(Entity target, Entity owner) {
        float damage = (float) Math.ceil(m_20184_().m_82553_() * BASE_DAMAGE);
        if (owner instanceof LivingEntity shooter) shooter.standinSetLastHurtMob(target);
        if (target.m_6469_(m_269291_().standinArrow(this, owner == null ? this : owner), damage)) {
            m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(-0.1));
            m_146922_(m_146908_() + 180.0F);
        }
    }
}
