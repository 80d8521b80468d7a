// Stand-in for the host (Minecraft), not its code: a lightning bolt: on its first server tick it strikes
// the living entities around it (5 damage, set on fire) unless it is visual only; gone after a few ticks.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        f_19811_ = true;
    }

    /** setVisualOnly */
    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft's bolt, this one never sets blocks on fire.
        if (life == 2 && !m_9236_().f_46443_ && !visualOnly) {
            for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, new net.minecraft.world.phys.AABB(m_20185_() - 3, m_20186_() - 3, m_20189_() - 3, m_20185_() + 3, m_20186_() + 9, m_20189_() + 3))) {
                e.m_20254_(8);
                e.m_6469_(m_269291_().standinSource(DamageTypes.f_268450_, this, null), 5);
            }
        }
        if (--life < 0) m_146870_();
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
}
